/*
 * Connects a connection editor to one metadata node: the constructor loads a ConnectionBean from
 * the node, and the editor then reads and edits that bean. validate checks that the chosen module
 * can load the driver class, connect opens a JDBC connection from the bean and notifies listeners,
 * and applyChanges writes the bean back to the node. At most one connection is held at a time;
 * connect closes any earlier open one, and dispose closes it.
 */
package com.zenriza.jdbc.editor.connection;

import com.zenriza.addons.Messages;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.core.module.classloader.StambiaClassLoaderRegistry;
import com.zenriza.jdbc.editor.JDBCHelper;
import com.zenriza.libraries.management.util.ModuleJDBCHelper;
import com.semarchy.xdi.designer.core.services.IBaseModuleProvider;
import com.semarchy.xdi.designer.core.services.IModuleClassLoaderProvider;
import com.stambia.md.MdNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.ui.PlatformUI;

public class ConnectionController {

	private final Logger logger = LogManager.getLogger(this.getClass());

	private ConnectionBean bean = new ConnectionBean();
	private MdNode mdNode;
	private Connection connection;
	private ModuleJDBCHelper jdbcHelper;
	private List<ConnectionListener> listeners = new ArrayList<>();

	public static interface ConnectionListener {
		void handleConnectionChanged();
	}

	/**
	 * Loading happens here, so the bean is filled as soon as the controller exists.
	 */
	public ConnectionController(MdNode node) {
		jdbcHelper = new ModuleJDBCHelper(PlatformUI.getWorkbench().getService(IBaseModuleProvider.class),
				PlatformUI.getWorkbench().getService(IModuleService.class));

		mdNode = node;
		bean.load(node, jdbcHelper);
	}

	public void addListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	public ConnectionBean getBean() {
		return bean;
	}

	/**
	 * The field is cleared in finally, so after dispose the controller holds no connection even
	 * when close throws.
	 */
	public void dispose() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.warn("unexpected", e);
			} finally {
				connection = null;
			}
		}
	}

	/**
	 * Checks, in order, a non-empty module, then a non-empty driver, then that the module's class
	 * loader can load the driver class; each failure throws with its own message. When no class
	 * loader is returned, the driver check is skipped and validate passes.
	 */
	public void validate() throws Exception {
		if (getBean().getModule() != null && !getBean().getModule().isEmpty()) {
			if (getBean().getDriver() != null && !getBean().getDriver().isEmpty()) {
				IModuleClassLoaderProvider moduleProvider = PlatformUI.getWorkbench()
						.getService(IModuleClassLoaderProvider.class);
				ClassLoader cl = moduleProvider.getClassLoader(StambiaClassLoaderRegistry.INSTANCE.getClassLoader("core"), getBean().getModule(), new IModuleClassLoaderProvider.ClassLoaderValidator() {

					@Override
					public void checkClassLoader(ClassLoader toValidate) throws Exception {
						toValidate.loadClass(getBean().getDriver());
					}
				});
				if (cl != null) {
					try {
						cl.loadClass(getBean().getDriver());
					} catch (ClassNotFoundException ex) {
						throw new Exception(Messages.ConnectionController_2 + getBean().getDriver());
					}
				}
			} else {
				throw new Exception(Messages.ConnectionController_1);
			}
		} else
			throw new Exception(Messages.ConnectionController_0);
	}

	public Connection connect() throws Exception {
		// An earlier open connection is closed before a new one is made, so only one is held.
		if (connection != null && !connection.isClosed()) {
			connection.close();
		}
		connection = null;
		try {
			connection = JDBCHelper.INSTANCE.createJDBCConnection(bean);
			// Listeners are told only after a successful create; on failure the field stays null
			// and nothing is notified.
			notifyListeners();
		} catch (ClassNotFoundException ex) {
			throw new Exception(Messages.ConnectionController_4, ex);
		} catch (Exception ex) {
			throw new Exception(Messages.ConnectionController_5, ex);
		}
		return connection;
	}

	public Connection getConnection() {
		return this.connection;
	}

	/**
	 * Refreshes the helper with the bean's module filters before listing, so the names reflect the
	 * current filter set.
	 */
	public List<String> getModuleNames() {
		jdbcHelper.refreshModules(getBean().getModuleFilters());
		List<String> modules = new ArrayList<>();
		for (ModuleJDBCHelper.ModuleDescription m : jdbcHelper.getModules()) {
			modules.add(m.getName());
		}
		return modules;
	}

	/**
	 * Reads the helper's modules without refreshing them, unlike getModuleNames. Names are
	 * de-duplicated and sorted; for example, providers with driver classes b.D, a.D and b.D give
	 * [a.D, b.D].
	 */
	public List<String> getDriverNames() {
		Set<String> driverNames = new HashSet<>();
		for (ModuleJDBCHelper.ModuleDescription m : jdbcHelper.getModules()) {
			if (m.getName().equals(bean.getModule())) {
				m.getJDBCProviders().forEach(j -> driverNames.add(j.getDriverClassName()));
				break;
			}
		}
		List<String> sortedNames = new ArrayList<String>(driverNames);
		Collections.sort(sortedNames);
		return sortedNames;
	}

	/**
	 * Collects the sample URLs of every provider whose driver class equals driverName, across all
	 * modules with that name, de-duplicated and sorted.
	 */
	public List<String> getSampleURL(String moduleName, String driverName) {
		Set<String> urls = new HashSet<>();
		for (ModuleJDBCHelper.ModuleDescription m : jdbcHelper.getModules()) {
			if (m.getName().equals(moduleName)) {
				for (IModuleService.IJDBCDriverDescriptor d : m.getJDBCProviders()) {
					if (driverName.equals(d.getDriverClassName()))
						urls.addAll(d.getSamplesURLs());
				}
			}
		}
		List<String> sortedUrls = new ArrayList<String>(urls);
		Collections.sort(sortedUrls);
		return sortedUrls;
	}

	public void applyChanges() {
		bean.apply(mdNode);
	}

	private void notifyListeners() {
		listeners.forEach(l -> l.handleConnectionChanged());
	}

}
