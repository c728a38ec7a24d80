// Example resolver plug-in of the sample runtime home (module sample-resolver, built by run.sh).
package samples.resolver;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import com.zenriza.engine.core.externalvalueresolver.IExternalValueResolverPlugin;
import com.zenriza.engine.shared.plugin.IPluginFactory;

/** The values of a properties file: parameter "file", a path relative to the runtime home or absolute. */
public class PropertiesFileResolver implements IExternalValueResolverPlugin {

	private final Properties values = new Properties();

	@Override
	public void init(Map<String, String> parameters, IPluginFactory.IRelativePathResolver pathResolver)
			throws ExternalValueResolverException {
		String file = pathResolver.resolve(parameters.get("file"));
		try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
			values.load(reader);
		} catch (IOException | RuntimeException e) {
			throw new ExternalValueResolverException("Cannot read the values file " + file, e);
		}
	}

	@Override
	public String getValue(String key) throws ExternalValueResolverException {
		String value = values.getProperty(key);
		if (value == null) {
			throw new ExternalValueResolverException("No value for " + key);
		}
		return value;
	}
}
