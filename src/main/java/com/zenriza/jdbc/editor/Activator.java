/*
 * The OSGi framework calls start and stop. start stores the instance in the static field and
 * registers a ConnectionProvider as IConnectionProvider and a ModuleService as IModuleService,
 * both without properties; stop clears the field. The static logging methods write to the plug-in
 * log while the bundle is started, and otherwise to a log4j logger named by PLUGIN_ID.
 */
package com.zenriza.jdbc.editor;

import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.core.module.ModuleService;
import com.zenriza.ui.sql.ConnectionProvider;
import com.zenriza.ui.sql.IConnectionProvider;

import org.apache.logging.log4j.LogManager;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator: keeps the started instance for getDefault(), logs under the plug-in id
 * and registers the bundle's IConnectionProvider service.
 */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.zenriza.jdbc.editor"; //$NON-NLS-1$

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		context.registerService(IConnectionProvider.class, new ConnectionProvider(), null);
		context.registerService(IModuleService.class, new ModuleService(), null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static void error(String message, Throwable t) {
		log(IStatus.ERROR, message, t);
	}

	public static void warning(String message, Throwable t) {
		log(IStatus.WARNING, message, t);
	}

	private static void log(int severity, String message, Throwable t) {
		// Before start and after stop the field is null, so messages go to log4j at the matching
		// level instead of being lost.
		if (plugin != null) {
			plugin.getLog().log(new Status(severity, PLUGIN_ID, message, t));
		} else if (severity == IStatus.ERROR) {
			LogManager.getLogger(PLUGIN_ID).error(message, t);
		} else {
			LogManager.getLogger(PLUGIN_ID).warn(message, t);
		}
	}
}
