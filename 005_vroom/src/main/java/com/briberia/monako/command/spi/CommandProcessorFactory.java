package com.briberia.monako.command.spi;

import java.util.Iterator;
import java.util.ServiceLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives the processor of the frame's command bus. The driver of the bus is the
 * first {@link CommandProcessor} provider found on the class path
 * (<code>META-INF/services/com.briberia.monako.command.spi.CommandProcessor</code>).
 * Without one, every command fails with a {@link CommandExecutorException}.
 */
public class CommandProcessorFactory {

	private static final Log log = LogFactory.getLog(CommandProcessorFactory.class);

	private static CommandProcessor processor;

	private CommandProcessorFactory() {
	}

	public static synchronized CommandProcessor getCommandProcessor() {
		if (processor == null) {
			Iterator<CommandProcessor> providers = ServiceLoader.load(CommandProcessor.class).iterator();
			if (providers.hasNext()) {
				processor = providers.next();
				log.info("Command bus: " + processor.getClass().getName());
			} else {
				log.warn("No command bus on this machine; commands to the cards cannot be sent.");
				processor = new CommandProcessor() {
					public void execute(PCode pcode) throws CommandExecutorException {
						throw new CommandExecutorException("No command bus to send " + pcode);
					}
				};
			}
		}
		return processor;
	}
}
