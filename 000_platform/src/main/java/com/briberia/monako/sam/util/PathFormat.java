package com.briberia.monako.sam.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The arguments of the model's path formats: {n} in a path format is replaced by argument n, or
 * by nothing when that argument is not set.
 */
public final class PathFormat
{
	private static final PathFormat instance = new PathFormat();
	private static final Pattern ARGUMENT = Pattern.compile("\\{(\\d+)\\}");

	private Object[] arguments = new Object[0];

	private PathFormat()
	{
	}

	public static PathFormat getInstance()
	{
		return instance;
	}

	/**
	 * Sets the arguments; a copy is kept, so later changes to the array need another call.
	 */
	public synchronized void setArguments(Object[] arguments)
	{
		this.arguments = arguments.clone();
	}

	/**
	 * @return the pattern with each {n} replaced, e.g. "Input 1{1}@1/" with argument 1 " - STB"
	 *         gives "Input 1 - STB@1/".
	 */
	public synchronized String format(String pattern)
	{
		Matcher m = ARGUMENT.matcher(pattern);
		StringBuffer result = new StringBuffer();
		while (m.find())
		{
			int index = Integer.parseInt(m.group(1));
			Object argument = index < arguments.length ? arguments[index] : null;
			m.appendReplacement(result, Matcher.quoteReplacement(argument == null ? "" : argument.toString()));
		}
		m.appendTail(result);
		return result.toString();
	}
}
