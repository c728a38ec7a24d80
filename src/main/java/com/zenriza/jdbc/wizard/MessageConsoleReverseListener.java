/*
 * Base reverse listener that reports progress to an optional monitor and echoes each object's
 * message to a console. Subclasses supply only getMessage, whose text becomes both the monitor's
 * subtask name and the console line. reverseStart sizes the task from the length of the array in
 * event.data, and each objectReverseEnd advances it by one unit.
 */
package com.zenriza.jdbc.wizard;

import com.stambia.md.custom.ReverseEvent;
import com.stambia.md.custom.ReverseListener;
import com.stambia.md.custom.exception.ReverseException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Reverse listener that reports progress to a monitor and writes each
 * message to a console.
 */
public abstract class MessageConsoleReverseListener
		implements
			ReverseListener {

	private final MessageConsole	messageConsole;
	private final Logger			logger	= LogManager
			.getLogger(this.getClass());

	/**
	 * Package-private, so only subclasses declared in this package can be created.
	 */
	MessageConsoleReverseListener(final MessageConsole messageConsole) {
		this.messageConsole = messageConsole;
	}

	public abstract String getMessage(final ReverseEvent event);

	@Override
	public void objectReverseStart(ReverseEvent event) throws ReverseException {
		final String title = getMessage(event);
		if (event.monitor != null) {
			event.monitor.subTask(title);
		}
		// A fresh stream per message, closed after printing; a close failure is only logged.
		try (final MessageConsoleStream out = messageConsole.newMessageStream()) {
			out.println(title);
		} catch (IOException e) {
			logger.warn("Exception while closing stream", e); //$NON-NLS-1$
		}
	}

	@Override
	public void reverseStart(ReverseEvent event) {
		if (event.monitor != null) {
			// event.data must be an Object array here, or the cast fails.
			event.monitor.beginTask(event.objectType, ((Object[]) event.data).length);
		}

	}

	@Override
	public void objectReverseEnd(ReverseEvent event) {
		if (event.monitor != null) {
			event.monitor.worked(1);
		}
	}
}
