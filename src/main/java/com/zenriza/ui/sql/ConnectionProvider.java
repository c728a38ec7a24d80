/*
 * Builds connection descriptors from a server node's attributes and opens JDBC connections from
 * any descriptor. getConnectionDescriptor fills a private Descriptor and falls back to the
 * product's driver entry for an empty URL or driver class. createJDBCConnection then loads and
 * instantiates the driver class itself instead of going through DriverManager, and hands it the
 * descriptor's properties, user and password.
 */
package com.zenriza.ui.sql;

import com.semarchy.xdi.designer.core.services.IModuleClassLoaderProvider;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdNode;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import javax.xml.xpath.XPathExpressionException;

/**
 * Opens connections with the driver class loaded from the descriptor's module (the class path
 * when no module class loader service is there), the URL, user, plain password, properties and
 * auto-commit of the descriptor. Registered as an OSGi service by the bundle's Activator.
 */
public class ConnectionProvider implements IConnectionProvider {

	@Override
	public IConnectionDescriptor getConnectionDescriptor(MdNode server) {
		Descriptor d = new Descriptor();
		d.name = server.getName();
		d.url = server.getAttributeValueByShortCode("url"); //$NON-NLS-1$
		d.user = server.getAttributeValueByShortCode("user"); //$NON-NLS-1$
		d.password = server.getAttributeValueByShortCode("password"); //$NON-NLS-1$
		d.driver = server.getAttributeValueByShortCode("driver"); //$NON-NLS-1$
		d.module = server.getAttributeValueByShortCode("module"); //$NON-NLS-1$
		String autoCommit = server.getAttributeValueByShortCode("designerAutoCommit"); //$NON-NLS-1$
		// A missing or empty setting means auto-commit on; any other text goes through
		// Boolean.parseBoolean, so "TRUE" gives true but "yes" gives false.
		d.autoCommit = autoCommit == null || autoCommit.isEmpty() || Boolean.parseBoolean(autoCommit);
		d.url = orProductDefault(server, d.url, "url"); //$NON-NLS-1$
		d.driver = orProductDefault(server, d.driver, "class"); //$NON-NLS-1$
		for (MdNode property : server.getNodeByCode("com.stambia.rdbms.property")) { //$NON-NLS-1$
			String value = property.getAttributeValueByShortCode("value"); //$NON-NLS-1$
			// Properties with an empty value are skipped; two properties with the same name keep
			// the later value.
			if (value != null && !value.isEmpty()) {
				d.properties.put(property.getName(), value);
			}
		}
		return d;
	}

	private static String orProductDefault(MdNode server, String value, String attribute) {
		if (value != null && !value.isEmpty()) {
			return value;
		}
		try {
			// Takes the first product at or above the server, then its driver marked
			// default='true' if there is one, else its first driver, and reads the requested
			// attribute of it, e.g. @class for the driver class.
			String s = server.evaluate("(ancestor-or-self::product[1]/driver[@default='true'], ancestor-or-self::product[1]/driver)[1]/@" + attribute); //$NON-NLS-1$
			// An empty result or an XPath error keeps the original value, which may itself be null
			// or empty.
			return s != null && !s.isEmpty() ? s : value;
		} catch (XPathExpressionException e) {
			return value;
		}
	}

	@Override
	public Connection createJDBCConnection(IConnectionDescriptor descriptor) throws Exception {
		ClassLoader own = ConnectionProvider.class.getClassLoader();
		IModuleClassLoaderProvider modules = E4InjectorHelper.getService(IModuleClassLoaderProvider.class);
		ClassLoader loader = modules != null ? modules.getClassLoader(own, descriptor.getModule(), null) : own;
		// The class is instantiated directly, so the driver need not be registered with
		// DriverManager.
		Driver driver = (Driver) Class.forName(descriptor.getDriverClassName(), true, loader).getDeclaredConstructor().newInstance();
		Properties info = new Properties();
		// Connection properties are copied first so that the user and password set below replace
		// any entries with the same key.
		info.putAll(descriptor.getConnectionProperties());
		if (descriptor.getUsername() != null) {
			info.setProperty("user", descriptor.getUsername()); //$NON-NLS-1$
		}
		// The descriptor's password goes through setSemaphore(false, ...) before it reaches the
		// driver; a null result leaves the password property unset.
		String password = new SemaphoreManagerI().setSemaphore(false, descriptor.getPassword());
		if (password != null) {
			info.setProperty("password", password); //$NON-NLS-1$
		}
		Connection connection = driver.connect(descriptor.getUrl(), info);
		// Driver.connect returns null, not an exception, for a URL it does not handle, so that
		// case is turned into an SQLException here.
		if (connection == null) {
			throw new SQLException("The driver " + descriptor.getDriverClassName() + " does not accept the URL " + descriptor.getUrl()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		connection.setAutoCommit(descriptor.isAutoCommit());
		return connection;
	}

	private static final class Descriptor implements IConnectionDescriptor {
		String name, url, user, password, driver, module;
		boolean autoCommit;
		final Properties properties = new Properties();

		@Override public String getName() { return name; }
		@Override public String getUrl() { return url; }
		@Override public String getUsername() { return user; }
		@Override public String getPassword() { return password; }
		@Override public String getDriverClassName() { return driver; }
		@Override public String getModule() { return module; }
		/**
		 * No module filters are ever given, and both property getters below return the same
		 * Properties instance.
		 */
		@Override public Collection<String> getModuleFilters() { return Collections.emptySet(); }
		@Override public Properties getConnectionProperties() { return properties; }
		@Override public Properties getProperties() { return properties; }
		@Override public boolean isAutoCommit() { return autoCommit; }
	}
}
