package com.zenriza.ui.custom.out;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/** The shared UI plug-in: framework properties and a colour cache. */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.zenriza.ui.custom.out"; //$NON-NLS-1$

	private static Activator plugin;

	private final Map<RGB, Color> colors = new HashMap<RGB, Color>();

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/** The started plug-in, or one made on first use when none was started. */
	public static synchronized Activator getDefault() {
		if (plugin == null) {
			plugin = new Activator();
		}
		return plugin;
	}

	/** A property of the framework running this bundle, else a system property. */
	public String readProperty(String key) {
		Bundle bundle = FrameworkUtil.getBundle(Activator.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		return context != null ? context.getProperty(key) : System.getProperty(key);
	}

	/** The colour of that RGB: always the same instance for the same RGB. */
	public synchronized Color getColor(RGB rgb) {
		return colors.computeIfAbsent(rgb, Color::new);
	}
}
