/*
 * Checks how ConnectionBean reads a server node into its fields and writes them back, and in what
 * order ConnectionController.validate rejects a bad module or driver. Each test gets its server
 * from the PostgreSQL sample through server(), and gets a new ModuleJDBCHelper for load from
 * helper(). Tests that change state outliving them, the server level's expressions and the
 * designer.modules system property, put it back in a finally block, so later tests see it
 * unchanged even when an assertion fails.
 */
package com.zenriza.jdbc.editor.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.semarchy.xdi.designer.core.services.IBaseModuleProvider;
import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;
import com.stambia.tech.XpathExpression;
import com.zenriza.addons.Messages;
import com.zenriza.engine.core.module.ModuleService;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.zenriza.jdbc.wizard.Screens;
import com.zenriza.libraries.management.util.ModuleJDBCHelper;

/** ConnectionBean: load and apply of a server's attributes; ConnectionController.validate. */
class ConnectionRulesTest {

	/**
	 * Runs once, after every test of the class, so what server() opened through Screens is closed
	 * a single time at the end.
	 */
	@AfterAll
	static void close() throws Exception {
		Screens.close();
	}

	/**
	 * A new helper on each call, built from the standard base module provider and a new
	 * ModuleService; load takes it to resolve the server's module.
	 */
	private static ModuleJDBCHelper helper() {
		return new ModuleJDBCHelper(IBaseModuleProvider.STANDARD, new ModuleService());
	}

	/**
	 * The first server node of the PostgreSQL sample, found by the XPath //server.
	 */
	private static MdNode server() throws Exception {
		return (MdNode) Screens.open("postgresql").evaluateMdNode("//server");
	}

	/** The server's attributes, auto-commit true when absent, properties from the property nodes with a value. */
	@Test
	void loadReadsTheServer() throws Exception {
		MdNode server = server();
		// A property node with a name and no value, added after the sample's own property; the
		// expected map holds only ApplicationName, so load must pass over it.
		MdNode empty = MdFactoryHelper.createMdNode("com.stambia.rdbms.property");
		empty.setName("unset");
		server.getNode().add(empty);
		ConnectionBean bean = new ConnectionBean();
		bean.load(server, helper());
		assertEquals("local", bean.getName());
		assertEquals("demo", bean.getLogin());
		// The bean keeps the password in stored form; setSemaphore(false, ...) turns that back
		// into the sample's text for the comparison.
		assertEquals("secret", new SemaphoreManagerI().setSemaphore(false, bean.getPassword()));
		assertEquals("postgresql", bean.getModule());
		assertEquals("org.postgresql.Driver", bean.getDriver());
		// Only the scheme and host are fixed here; the rest of the URL is not checked.
		assertTrue(bean.getUrl().startsWith("jdbc:postgresql://127.0.0.1:"));
		assertTrue(bean.isAutoCommit());
		assertEquals(Map.of("ApplicationName", "designer"), bean.getConnectionProperties());
	}

	/** Properties from the level's INTERNAL_PROPERTIES_REF: one without a value is passed over. */
	@Test
	void loadReadsThePropertiesOfTheExpression() throws Exception {
		MdNode server = server();
		MdNode empty = MdFactoryHelper.createMdNode("com.stambia.rdbms.property");
		empty.setName("unset");
		// Inserted at index 0, so the valueless property is the first node the expression
		// "property" meets, before the one that carries ApplicationName.
		server.getNode().add(0, empty);
		// Registers INTERNAL_PROPERTIES_REF on the server's level, so load takes the properties
		// from that expression's nodes.
		XpathExpression expression = new XpathExpression(server.getLevel(), "INTERNAL_PROPERTIES_REF", "property");
		server.getLevel().getExpressions().add(expression);
		try {
			ConnectionBean bean = new ConnectionBean();
			bean.load(server, helper());
			assertEquals(Map.of("ApplicationName", "designer"), bean.getConnectionProperties());
		} finally {
			// The level outlives this test; without the removal, later loads would also go through
			// this expression.
			server.getLevel().getExpressions().remove(expression);
		}
	}

	/** Without driver and URL, the module's first driver and its first sample URL. */
	@Test
	void loadTakesTheModulesDriver(@TempDir Path modules) throws Exception {
		Files.createDirectories(modules.resolve("pg"));
		// A jar whose java.sql.Driver service entry names the PostgreSQL driver class, placed in
		// the pg folder, so module pg has that one driver.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(modules.resolve("pg/driver.jar").toFile()))) {
			jar.putNextEntry(new ZipEntry("META-INF/services/java.sql.Driver"));
			jar.write("org.postgresql.Driver\n".getBytes(StandardCharsets.UTF_8));
		}
		// setProperty returns the value it replaces, or null when there was none; the finally
		// block uses it to clear or restore the property.
		String before = System.setProperty("designer.modules", modules.toString());
		try {
			// A server with only a module set, no driver and no URL, added beside the sample's
			// server in its container, so load has to fill both from the module.
			MdNode server = MdFactoryHelper.createMdNode("com.stambia.rdbms.server");
			((MdNode) server().eContainer()).getNode().add(server);
			server.setAttribute("module", "pg", false);
			ConnectionBean bean = new ConnectionBean();
			bean.load(server, helper());
			assertEquals("org.postgresql.Driver", bean.getDriver());
			assertEquals("jdbc:postgresql://localhost:5432/<database>", bean.getUrl());
		} finally {
			if (before == null) {
				System.clearProperty("designer.modules");
			} else {
				System.setProperty("designer.modules", before);
			}
		}
	}

	/** Apply writes the attributes, the password in stored form, and the name. */
	@Test
	void applyWritesTheServer() throws Exception {
		MdNode server = server();
		// load comes first, so apply writes the loaded values back for every field the test does
		// not set.
		ConnectionBean bean = new ConnectionBean();
		bean.load(server, helper());
		bean.setName("renamed");
		bean.setLogin("other");
		bean.setPassword("pw");
		bean.setAutoCommit(false);
		bean.apply(server);
		assertEquals("renamed", server.getName());
		assertEquals("other", server.getAttributeValueByShortCode("user"));
		assertEquals("false", server.getAttributeValueByShortCode("designerAutoCommit"));
		String stored = server.getAttributeValueByShortCode("password");
		// The stored password must not be the typed text; the next line shows the stored form
		// still turns back into it.
		assertFalse(stored.equals("pw"));
		assertEquals("pw", new SemaphoreManagerI().setSemaphore(false, stored));
	}

	/** A module, then a driver, then a driver class the module's class loader has. */
	@Test
	void validateChecksModuleAndDriver() throws Exception {
		ConnectionController controller = new ConnectionController(server());
		// The sample's server passes as it is; each later step then clears a field that an earlier
		// check looks at. With both module and driver empty, the message is
		// ConnectionController_0, so the module is checked first, then the driver, then whether
		// the driver class loads.
		controller.validate();
		controller.getBean().setDriver("org.example.NoDriver");
		assertEquals(Messages.ConnectionController_2 + "org.example.NoDriver", assertThrows(Exception.class, controller::validate).getMessage());
		controller.getBean().setDriver("");
		assertEquals(Messages.ConnectionController_1, assertThrows(Exception.class, controller::validate).getMessage());
		controller.getBean().setModule("");
		assertEquals(Messages.ConnectionController_0, assertThrows(Exception.class, controller::validate).getMessage());
	}
}
