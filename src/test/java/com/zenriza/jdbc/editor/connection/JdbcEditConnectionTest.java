/*
 * Opens the connection dialog on the MariaDB sample's server and fills it from a timer, because
 * run returns only once the dialog is closed. The timer types a new name and login and presses OK;
 * the assertions then read the server node.
 */
package com.zenriza.jdbc.editor.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.stambia.md.MdNode;
import com.zenriza.jdbc.editor.JdbcEditConnection;
import com.zenriza.jdbc.wizard.Screens;

/** D2: the connection dialog on a server; OK writes what was typed into the server. */
class JdbcEditConnectionTest {

	@AfterAll
	static void close() throws Exception {
		Screens.close();
	}

	@Test
	void okWritesTheServer() throws Exception {
		MdNode server = (MdNode) Screens.open("mariadb").evaluateMdNode("//server");
		// Fires on the UI thread after 500 ms, while run is showing the dialog; the first two text
		// fields are taken as the name and the login.
		Display.getDefault().timerExec(500, () -> {
			Shell dialog = Display.getDefault().getActiveShell();
			Screens.all(dialog, Text.class, new ArrayList<>()).get(0).setText("edited");
			Screens.all(dialog, Text.class, new ArrayList<>()).get(1).setText("someone");
			Screens.click(Screens.find(dialog, Button.class, "OK"), SWT.Selection);
		});
		new JdbcEditConnection().run(server, null, null);
		assertEquals("edited", server.getName());
		assertEquals("someone", server.getAttributeValueByShortCode("user"));
		// The driver is not typed; it must still be written with the value the dialog loaded, so
		// OK writes back the fields it did not touch too.
		assertEquals("org.mariadb.jdbc.Driver", server.getAttributeValueByShortCode("driver"));
	}
}
