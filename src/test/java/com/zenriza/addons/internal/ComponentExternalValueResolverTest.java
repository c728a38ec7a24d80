/*
 * Runs the external value resolver against a temporary copy of a sample runtime home, with a
 * resolver plug-in compiled at test time and served as a module. The one-time setup starts the
 * test platform and compiles the plug-in; each test then calls start(), which builds a fresh home
 * and activates a new service, and stop() deactivates it afterwards. The tests cover resolving
 * references, reporting a broken configuration file and picking up a changed configuration.
 */
package com.zenriza.addons.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.semarchy.xdi.designer.core.services.IModuleClassLoaderProvider;
import com.semarchy.xdi.designer.core.services.ModuleClassLoaderProvider;
import com.zenriza.addons.udf.Platform4Tests;
import com.zenriza.osgihook.utils.JavaProps;

/**
 * The service on a copy of the sample runtime home (stubs/samples/runtime), its plug-in compiled from
 * the sample's source as the module sample-resolver; the platform holds the bundle com.zenriza.engine.core.
 */
class ComponentExternalValueResolverTest {

	private static final Path SAMPLE = Paths.get("stubs/samples/runtime");

	private static ClassLoader module;

	private ComponentExternalValueResolver service;

	@BeforeAll
	static void platformAndModule() throws Exception {
		Path tmp = Files.createTempDirectory("evr");
		Platform4Tests.start(); // holds workbench/com.zenriza.engine.core
		Path classes = tmp.resolve("module");
		Path source = SAMPLE.resolve("plugins/sample-resolver/samples/resolver/PropertiesFileResolver.java");
		// The compiler gets the test class path so the plug-in source can see the resolver types;
		// Surefire's class path property is preferred, with java.class.path as the fallback.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// A non-zero compiler exit fails the setup before any test runs.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp", cp,
				source.toString()));
		// The test class loader is the parent, so the compiled plug-in sees the same interfaces as
		// the service.
		module = new URLClassLoader(new URL[] { classes.toUri().toURL() }, ComponentExternalValueResolverTest.class.getClassLoader());
	}

	/** The service as SCR starts it, on a fresh copy of the sample runtime home. */
	private Path start() throws Exception {
		Path home = Files.createTempDirectory("runtime");
		// Only the engine parameters and the vault file are copied, so each test may edit them
		// without touching the sample.
		for (String f : new String[] { "properties/engineParameters.xml", "vault/secrets.properties" }) {
			Files.createDirectories(home.resolve(f).getParent());
			Files.copy(SAMPLE.resolve(f), home.resolve(f));
		}
		// The service finds its home through this system property, so it must be set before
		// activate.
		System.setProperty(JavaProps.RUNTIME_HOME, home.toString());
		service = new ComponentExternalValueResolver();
		// Sets the module class loader provider field by reflection, as the component runtime
		// would inject it, and before activate uses it.
		Field field = ComponentExternalValueResolver.class.getDeclaredField("moduleClProvider");
		field.setAccessible(true);
		field.set(service, new ModuleClassLoaderProvider() {
			@Override
			public ClassLoader getClassLoader(ClassLoader parent, String name, IModuleClassLoaderProvider.ClassLoaderValidator v) {
				// Only the module named sample-resolver gets the compiled plug-in; any other name
				// falls back to the parent loader.
				return name.equals("sample-resolver") ? module : parent;
			}
		});
		service.activate();
		return home;
	}

	@AfterEach
	void stop() {
		service.deactivate();
	}

	@Test
	void referenceResolvedByTheConfiguredPluginPlainValueLeftAsIs() throws Exception {
		start();
		String value = "user=%ext{vault:db.user};password=%ext{vault:db.password}";
		// needResolution is true as soon as one argument holds a %ext{...} reference.
		assertTrue(service.needResolution("plain", value));
		assertEquals("user=demo;password=secret", service.resolve(value));
		// A null argument is accepted and counts as no reference.
		assertFalse(service.needResolution("user=demo", null));
		// Text without %ext references, ${x} included, comes back unchanged.
		assertEquals("user=demo ${x}", service.resolve("user=demo ${x}"));
	}

	@Test
	void brokenConfigurationGivesTheMessageWithThePath() throws Exception {
		Path conf = start().resolve("properties/engineParameters.xml");
		// Truncated XML makes the configuration unreadable; the next resolve reports it with
		// Messages.ComponentExternalValueResolver_11 filled with the file's absolute path and the
		// cause's message.
		Files.writeString(conf, "<engineParameters><externalValueResolver name=");
		Exception e = assertThrows(Exception.class, () -> service.resolve("%ext{vault:db.user}"));
		assertEquals(String.format(Messages.ComponentExternalValueResolver_11, conf.toFile().getAbsolutePath(),
				e.getCause().getMessage()), e.getMessage());
	}

	@Test
	void changedConfigurationIsReadAgain() throws Exception {
		Path home = start();
		assertEquals("secret", service.resolve("%ext{vault:db.password}"));
		Files.writeString(home.resolve("vault/rotated.properties"), "db.password=rotated\n");
		Path conf = home.resolve("properties/engineParameters.xml");
		Files.writeString(conf, Files.readString(conf).replace("vault/secrets.properties", "vault/rotated.properties"));
		String resolved = null;
		// The new configuration is picked up asynchronously, so the test polls up to 100 times,
		// 100 ms apart (about 10 seconds), stopping at the first "rotated".
		for (int i = 0; i < 100 && !"rotated".equals(resolved); i++) {
			Thread.sleep(100);
			resolved = service.resolve("%ext{vault:db.password}");
		}
		assertEquals("rotated", resolved);
	}
}
