// Stands in for the host designer: a module is a folder of driver jars under the modules folder.
package com.semarchy.xdi.designer.core.services;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Module "m" is the folder &lt;modules folder&gt;/m (system property designer.modules); its jars
 * make one class loader per module and parent. A module without a folder (and every module when no
 * modules folder is set, as outside OSGi and in tests) is the parent loader: the class path.
 */
public class ModuleClassLoaderProvider implements IModuleClassLoaderProvider {

	public static final String MODULES_PROPERTY = "designer.modules";

	private final Map<String, ClassLoader> loaders = new HashMap<>();

	@Override
	public synchronized ClassLoader getClassLoader(ClassLoader parent, String module, ClassLoaderValidator validator)
			throws Exception {
		ClassLoader base = parent != null ? parent : ModuleClassLoaderProvider.class.getClassLoader();
		String root = System.getProperty(MODULES_PROPERTY);
		File folder = root != null && module != null && !module.isEmpty() ? new File(root, module) : null;
		ClassLoader result = base;
		File[] jars = folder != null ? folder.listFiles((dir, name) -> name.endsWith(".jar")) : null;
		if (jars != null && jars.length > 0) {
			String key = module + "@" + System.identityHashCode(base);
			result = loaders.get(key);
			if (result != null && validator != null && !passes(validator, result)) {
				result = null; // made before the module's jars changed: made again
			}
			if (result == null) {
				List<URL> urls = new ArrayList<>();
				for (File jar : jars) {
					urls.add(jar.toURI().toURL());
				}
				result = new URLClassLoader(urls.toArray(new URL[0]), base);
				loaders.put(key, result);
			}
		}
		return result;
	}

	private static boolean passes(ClassLoaderValidator validator, ClassLoader loader) {
		try {
			validator.checkClassLoader(loader);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public File getModulesFolder() {
		String root = System.getProperty(MODULES_PROPERTY);
		return root == null ? null : new File(root);
	}
}
