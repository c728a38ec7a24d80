package com.zenriza.engine.core.externalvalueresolver;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.engine.shared.plugin.IPluginFactory;

/**
 * Replaces the external value references {@code %ext{<resolver>:<key>}} of a string by the values
 * the resolver plug-ins give. The plug-ins are those of the configuration file (engineParameters.xml):
 *
 * <pre>
 * &lt;engineParameters&gt;
 *   &lt;externalValueResolver name="vault" module="sample-resolver" class="samples.resolver.PropertiesFileResolver"&gt;
 *     &lt;parameter name="file" value="vault/secrets.properties"/&gt;
 *   &lt;/externalValueResolver&gt;
 * &lt;/engineParameters&gt;
 * </pre>
 *
 * A plug-in's class is loaded through its module's class loader (through the configuration class
 * loader when it names no module). While plug-ins load, the configuration class loader is the
 * thread's context class loader, so module class loaders made from it see the engine's classes.
 */
public abstract class ExternalValueResolverManager {

	private static final Pattern REFERENCE = Pattern.compile("%ext\\{([^:{}]+):([^{}]*)\\}");

	private final Map<String, IExternalValueResolverPlugin> plugins = new HashMap<>();

	/** A string with its external value references replaced. */
	public static final class Replacement {

		private final String resolved;

		Replacement(String resolved) {
			this.resolved = resolved;
		}

		public String resolved() {
			return resolved;
		}
	}

	protected abstract ClassLoader getConfigurationClassLoader() throws Exception;

	protected abstract ClassLoader getModuleClassLoader(String moduleName)
			throws ClassLoaderServiceProvider.ClassLoaderServiceException, Exception;

	protected abstract IPluginFactory.IRelativePathResolver getRelativePathResolver();

	/** Reads the configuration file and starts the plug-ins it names. */
	public void init(String configurationFile) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configurationFile))
				.getDocumentElement();
		if (!root.getTagName().equals("engineParameters")) {
			throw new Exception("The root element is " + root.getTagName() + ", not engineParameters");
		}
		NodeList entries = root.getElementsByTagName("externalValueResolver");
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		ClassLoader configurationClassLoader = getConfigurationClassLoader();
		thread.setContextClassLoader(configurationClassLoader);
		try {
			for (int i = 0; i < entries.getLength(); i++) {
				Element entry = (Element) entries.item(i);
				String name = entry.getAttribute("name");
				String className = entry.getAttribute("class");
				String module = entry.getAttribute("module");
				if (name.isEmpty() || className.isEmpty()) {
					throw new Exception("An externalValueResolver needs a name and a class");
				}
				ClassLoader loader = module.isEmpty() ? configurationClassLoader : getModuleClassLoader(module);
				IExternalValueResolverPlugin plugin = (IExternalValueResolverPlugin) Class.forName(className, true, loader)
						.getDeclaredConstructor().newInstance();
				Map<String, String> parameters = new LinkedHashMap<>();
				NodeList params = entry.getElementsByTagName("parameter");
				for (int j = 0; j < params.getLength(); j++) {
					Element param = (Element) params.item(j);
					parameters.put(param.getAttribute("name"), param.getAttribute("value"));
				}
				plugin.init(parameters, getRelativePathResolver());
				plugins.put(name, plugin);
			}
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	/** The value with each reference replaced by the value its plug-in gives. */
	public Replacement replace(String value) throws IExternalValueResolverPlugin.ExternalValueResolverException {
		Matcher m = REFERENCE.matcher(value);
		StringBuilder result = new StringBuilder();
		while (m.find()) {
			IExternalValueResolverPlugin plugin = plugins.get(m.group(1));
			if (plugin == null) {
				throw new IExternalValueResolverPlugin.ExternalValueResolverException(
						"No external value resolver named " + m.group(1));
			}
			m.appendReplacement(result, Matcher.quoteReplacement(plugin.getValue(m.group(2))));
		}
		m.appendTail(result);
		return new Replacement(result.toString());
	}

	/** Whether one of the values holds an external value reference. */
	public static boolean needResolution(String... values) {
		for (String value : values) {
			if (value != null && REFERENCE.matcher(value).find()) {
				return true;
			}
		}
		return false;
	}
}
