/*
 * Every call reads the file system afresh: getModules, getModule and createModule look up the
 * modules folder through the injector each time and wrap a folder in a Module. A Module holds only
 * its folder and serves as its own descriptor, so its jars, base module and drivers are read from
 * disk on each call. Each Driver takes its sample URLs from the static table loaded once when the
 * class is initialised.
 */
package com.zenriza.engine.core.module;

import com.semarchy.xdi.designer.core.services.IModuleClassLoaderProvider;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Modules are the folders of the designer's modules folder (IModuleClassLoaderProvider); a
 * module.properties file there may name its base module (default com.zenriza.baseModule.default).
 * Sample URLs come from jdbc-urls.properties (driver class = URLs separated by |).
 */
public class ModuleService implements IModuleService {

	public static final String DEFAULT_BASE_MODULE = "com.zenriza.baseModule.default"; //$NON-NLS-1$
	private static final String MODULE_PROPERTIES = "module.properties"; //$NON-NLS-1$
	private static final String DRIVER_SERVICE = "META-INF/services/java.sql.Driver"; //$NON-NLS-1$

	/**
	 * Loaded once at class initialisation and shared by all Driver instances; an IOException while
	 * reading leaves it empty, so drivers then have no sample URLs.
	 */
	private static final Properties SAMPLE_URLS = new Properties();
	static {
		try (InputStream in = ModuleService.class.getResourceAsStream("jdbc-urls.properties")) { //$NON-NLS-1$
			SAMPLE_URLS.load(in);
		} catch (IOException e) {
			// no sample URLs
		}
	}

	private File getModulesFolder() throws IOException {
		IModuleClassLoaderProvider provider = E4InjectorHelper.getService(IModuleClassLoaderProvider.class);
		File folder = provider == null ? null : provider.getModulesFolder();
		if (folder == null) {
			throw new IOException("The designer has no modules folder"); //$NON-NLS-1$
		}
		return folder;
	}

	@Override
	public List<IModule> getModules() {
		List<IModule> modules = new ArrayList<>();
		try {
			// Only subfolders count as modules, so loose files in the modules folder are skipped.
			// Sorting these paths, which share one parent, orders them by name. A missing modules
			// folder gives an empty list rather than an exception.
			File[] folders = getModulesFolder().listFiles(File::isDirectory);
			if (folders != null) {
				Arrays.sort(folders);
				for (File f : folders) {
					modules.add(new Module(f));
				}
			}
		} catch (IOException e) {
			// no modules
		}
		return modules;
	}

	@Override
	public IModule getModule(String name) throws Exception {
		File folder = new File(getModulesFolder(), name);
		if (name == null || name.isEmpty() || !folder.isDirectory()) {
			throw new IOException("No module " + name); //$NON-NLS-1$
		}
		return new Module(folder);
	}

	@Override
	public IModule createModule(String name, String baseModule, List<File> jars) throws Exception {
		// Rejecting '/' and the platform separator keeps the module to a single folder level under
		// the modules folder. Surrounding blanks are trimmed before the folder is made, so " sales
		// " creates sales.
		if (name == null || name.trim().isEmpty() || name.contains("/") || name.contains(File.separator)) { //$NON-NLS-1$
			throw new IOException("Not a module name: " + name); //$NON-NLS-1$
		}
		File folder = new File(getModulesFolder(), name.trim());
		// createDirectories also succeeds when the folder exists, which is how jars are added to
		// an existing module; a jar with the same file name replaces the one already there.
		Files.createDirectories(folder.toPath());
		for (File jar : jars) {
			Files.copy(jar.toPath(), new File(folder, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Without a base module no module.properties is written and an existing one is left as it
		// was, so getBaseModule keeps its earlier value or the default.
		if (baseModule != null && !baseModule.isEmpty()) {
			Properties p = new Properties();
			p.setProperty("baseModule", baseModule); //$NON-NLS-1$
			try (OutputStream out = Files.newOutputStream(new File(folder, MODULE_PROPERTIES).toPath())) {
				p.store(out, null);
			}
		}
		return new Module(folder);
	}

	private static final class Module implements IModule, IModuleDescriptor {
		private final File folder;

		Module(File folder) {
			this.folder = folder;
		}

		@Override
		public String getName() {
			return folder.getName();
		}

		@Override
		public IModuleDescriptor getDescriptor() {
			return this;
		}

		@Override
		public String getBaseModule() {
			Properties p = new Properties();
			File f = new File(folder, MODULE_PROPERTIES);
			if (f.isFile()) {
				try (InputStream in = Files.newInputStream(f.toPath())) {
					p.load(in);
				} catch (IOException e) {
					// the default
				}
			}
			return p.getProperty("baseModule", DEFAULT_BASE_MODULE); //$NON-NLS-1$
		}

		@Override
		public List<File> getJars() {
			File[] jars = folder.listFiles((d, n) -> n.endsWith(".jar")); //$NON-NLS-1$
			Arrays.sort(jars);
			return Arrays.asList(jars);
		}

		@Override
		public List<IJDBCDriverDescriptor> getJDBCDrivers() {
			List<IJDBCDriverDescriptor> drivers = new ArrayList<>();
			for (File jar : getJars()) {
				try (JarFile j = new JarFile(jar)) {
					ZipEntry e = j.getEntry(DRIVER_SERVICE);
					if (e == null) {
						continue;
					}
					// The service file is split on any line break, and a '#' starts a comment that
					// runs to the end of the line. For example, "a.b.Driver # note" yields
					// a.b.Driver, while blank or comment-only lines add nothing.
					for (String line : new String(j.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).split("\\R")) { //$NON-NLS-1$
						String c = line.replaceAll("#.*", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
						if (!c.isEmpty()) {
							drivers.add(new Driver(c));
						}
					}
				} catch (IOException ex) {
					// not a readable jar
				}
			}
			return drivers;
		}
	}

	private static final class Driver implements IJDBCDriverDescriptor {
		private final String className;

		Driver(String className) {
			this.className = className;
		}

		@Override
		public String getDriverClassName() {
			return className;
		}

		@Override
		public List<String> getSamplesURLs() {
			// Each call returns a new, modifiable list: "p|q" gives [p, q], and a class missing
			// from the table gives an empty list.
			String urls = SAMPLE_URLS.getProperty(className);
			return urls == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(urls.split("\\|"))); //$NON-NLS-1$
		}
	}
}
