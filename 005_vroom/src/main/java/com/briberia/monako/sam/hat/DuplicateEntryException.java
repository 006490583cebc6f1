package com.briberia.monako.sam.hat;

/**
 * A block with that URI is in the equipment already.
 */
public class DuplicateEntryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DuplicateEntryException(String message)
	{
		super(message);
	}
}
