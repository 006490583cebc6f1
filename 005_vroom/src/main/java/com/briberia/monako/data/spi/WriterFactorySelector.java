package com.briberia.monako.data.spi;

import com.briberia.monako.command.spi.CommandExecutorException;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.PCode;

/**
 * Gives the writer factory of this frame: its writers send each command on the frame's command
 * bus, {@link CommandProcessorFactory#getCommandProcessor()}.
 */
public final class WriterFactorySelector {

	private static final WriterFactorySelector INSTANCE = new WriterFactorySelector();

	private final WriterFactory factory = new WriterFactory() {

		public Writer newWriter() {
			return new Writer() {

				public void write(PCode pcode) throws WriterException {
					try {
						CommandProcessorFactory.getCommandProcessor().execute(pcode);
					} catch (CommandExecutorException e) {
						throw new WriterException("Cannot write " + pcode, e);
					}
				}
			};
		}
	};

	private WriterFactorySelector() {
	}

	public static WriterFactorySelector getInstance() {
		return INSTANCE;
	}

	public WriterFactory getWriterFactory() {
		return factory;
	}
}
