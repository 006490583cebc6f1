package com.briberia.monako.command.spi;

/**
 * Makes empty commands of the dictionary, to be filled in by the caller.
 */
public class PCodeFactory {

	private static final PCodeFactory instance = new PCodeFactory();

	private PCodeFactory() {
	}

	public static PCodeFactory getInstance() {
		return instance;
	}

	/**
	 * @param type a command class of the dictionary
	 * @return a new command of that class
	 * @throws IllegalArgumentException if the class cannot be instantiated
	 */
	public PCode newPCode(Class<? extends PCode> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create pcode " + type.getName(), e);
		}
	}
}
