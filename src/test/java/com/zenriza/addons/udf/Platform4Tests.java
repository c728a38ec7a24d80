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
import java.util.stream.Stream;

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
 * The project is a bundle of it too (its manifest, plugin.xml and OSGI-INF components; its classes
 * are the class path's, which its loader delegates to), started lazily as in the designer, with the
 * component runtime that serves its components and the engine bundle workbench/com.zenriza.engine.core.
 * Started once per JVM.
 */
public class Platform4Tests implements FrameworkUtilHelper {

	private static final String[] PROJECT = { "com.zenriza.", "com.stambia.", "com.semarchy." };
	private static Bundle framework, project;

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		if (framework == null) {
			return Optional.empty();
		}
		for (String p : PROJECT) {
			if (classFromBundle.getName().startsWith(p)) {
				return Optional.of(project);
			}
		}
		return classFromBundle.getName().startsWith("org.eclipse.") ? Optional.of(framework) : Optional.empty();
	}

	public static synchronized void start() throws Exception {
		if (framework != null) {
			return;
		}
		Path area = Files.createTempDirectory("platform");
		Framework f = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of("org.osgi.framework.storage", area.toString(), "osgi.configuration.area", area.toString(),
						// the bundles are only resolved, but for the component runtime and the project (no CSS engine is started)
						"org.osgi.framework.system.packages.extra", "org.w3c.css.sac;org.w3c.css.sac.helpers;version=1.3.0",
						// the project bundle's classes come from the class path, the same as the tests'
						"osgi.parentClassloader", "app", "org.osgi.framework.bootdelegation",
						String.join(",", Stream.of(PROJECT).map(p -> p + "*").toList())));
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
		Path classes = Path.of(Platform4Tests.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("classes");
		Path bundle = Files.createDirectories(area.resolve("project/META-INF"));
		Files.copy(Path.of("META-INF/MANIFEST.MF"), bundle.resolve("MANIFEST.MF"));
		Files.copy(classes.resolve("plugin.xml"), bundle.resolveSibling("plugin.xml"));
		Files.createDirectories(bundle.resolveSibling("OSGI-INF"));
		try (Stream<Path> components = Files.list(classes.resolve("OSGI-INF"))) {
			for (Path c : components.toList()) {
				Files.copy(c, bundle.resolveSibling("OSGI-INF").resolve(c.getFileName()));
			}
		}
		Bundle p = f.getBundleContext().installBundle("reference:" + bundle.getParent().toUri());
		f.getBundleContext().installBundle("reference:" + Path.of("workbench/com.zenriza.engine.core").toUri());
		f.adapt(FrameworkWiring.class).resolveBundles(null);
		framework = f.getBundleContext().getBundle(0);
		project = p;
		for (Bundle b : f.getBundleContext().getBundles()) {
			if (b.getSymbolicName().equals("org.apache.felix.scr")) {
				b.start();
			}
		}
		p.start(Bundle.START_ACTIVATION_POLICY);
		new org.eclipse.core.internal.runtime.Activator().start(f.getBundleContext());
		InternalPlatform.getDefault().start(f.getBundleContext());
	}
}
