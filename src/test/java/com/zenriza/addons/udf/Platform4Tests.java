package com.zenriza.addons.udf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * An OSGi framework holding the bundles of the test class path (resolved, not started), seen by the
 * class path's Eclipse classes as their bundle: Platform.getBundle and platform:/plugin URLs work,
 * as in the running designer (UDFCreationWizard loads its icons from the org.eclipse.ui bundle).
 * Started once per JVM.
 */
public class Platform4Tests implements FrameworkUtilHelper {

	private static Framework framework;

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		// only the platform's classes: the project's see no bundle, as in the other tests
		return framework == null || !classFromBundle.getName().startsWith("org.eclipse.") ? Optional.empty() : Optional.of(framework);
	}

	public static synchronized void start() throws Exception {
		if (framework != null) {
			return;
		}
		Path area = Files.createTempDirectory("platform");
		Framework f = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of("org.osgi.framework.storage", area.toString(), "osgi.configuration.area", area.toString(),
						// the bundles are only resolved (no component runtime, no CSS engine is started)
						"org.osgi.framework.system.capabilities.extra", "osgi.extender;osgi.extender=osgi.component;version:Version=1.5",
						"org.osgi.framework.system.packages.extra", "org.w3c.css.sac;org.w3c.css.sac.helpers;version=1.3.0"));
		f.start();
		for (String p : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
			if (p.endsWith(".jar")) {
				try (JarFile jar = new JarFile(p)) {
					if (jar.getManifest() != null && jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null) {
						f.getBundleContext().installBundle("reference:file:" + p);
					}
				} catch (Exception e) {
					// not installable beside the class path's framework
				}
			}
		}
		// the CSS engine's bundle is laid out by run.sh, not on the class path: its name alone, for the resolver
		Manifest m = new Manifest();
		m.getMainAttributes().putValue("Manifest-Version", "1.0");
		m.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		m.getMainAttributes().putValue("Bundle-SymbolicName", "org.apache.batik.css");
		m.getMainAttributes().putValue("Bundle-Version", "1.19.0");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, m).close();
		f.getBundleContext().installBundle("batik.css", new ByteArrayInputStream(jar.toByteArray()));
		f.adapt(FrameworkWiring.class).resolveBundles(null);
		framework = f;
		new org.eclipse.core.internal.runtime.Activator().start(f.getBundleContext());
		InternalPlatform.getDefault().start(f.getBundleContext());
	}
}
