package com.zenriza.ui.custom.out;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

/** UI helpers. */
public final class Util {

	/** Consoles made while no workbench console manager runs. */
	private static final Map<String, MessageConsole> DETACHED = new HashMap<String, MessageConsole>();

	private Util() {
	}

	/** The workbench console with that name, added to the console manager if it has none. */
	public static synchronized MessageConsole findConsole(String name) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		if (plugin == null) {
			return DETACHED.computeIfAbsent(name, n -> new MessageConsole(n, null));
		}
		IConsoleManager manager = plugin.getConsoleManager();
		for (IConsole console : manager.getConsoles()) {
			if (name.equals(console.getName()) && console instanceof MessageConsole) {
				return (MessageConsole) console;
			}
		}
		MessageConsole console = new MessageConsole(name, null);
		manager.addConsoles(new IConsole[] { console });
		return console;
	}

	/** The string padded with spaces to size characters. */
	public static String rightPad(String s, int size) {
		return String.format("%-" + size + "s", s); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
