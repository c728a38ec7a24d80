/*
 * Holds the settings of one JDBC connection (login, password, driver, URL, module, extra
 * properties, auto-commit) and moves them between a metadata node and the connection layer. load
 * fills the fields from the node, falling back in turn to the module's default JDBC provider and
 * to the node's internal xpath expressions. apply writes the edited values back as one compound
 * command on the node's editing domain, so the change is undone as a single step. The same
 * instance is handed to the connection layer through the IConnectionDescriptor getters.
 */
package com.zenriza.jdbc.editor.connection;

import com.zenriza.addons.Messages;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.zenriza.jdbc.editor.Activator;
import com.zenriza.libraries.management.util.ModuleJDBCHelper;
import com.zenriza.ui.sql.IConnectionProvider;
import com.stambia.md.Configuration;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.custom.Util;
import com.stambia.md.util.MdAttributeNativeEvaluator;
import com.stambia.md.util.MdAttributeReader;
import com.stambia.tech.XpathExpression;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

public class ConnectionBean implements IConnectionProvider.IConnectionDescriptor {

	String name = ""; //$NON-NLS-1$
	String login = "xxx"; //$NON-NLS-1$
	String password = ""; //$NON-NLS-1$
	String url = ""; //$NON-NLS-1$
	String defaultProductUrl = "";
	String driver = ""; //$NON-NLS-1$
	String defaultProductDriver = "";
	String module = "default"; //$NON-NLS-1$
	/**
	 * Built up by load and returned unchanged by getModuleFilters; being a set, a repeated load
	 * adds no duplicate entries.
	 */
	Set<String> baseModuleFilter = new HashSet<>();
	/**
	 * Rebuilt on each load: it is cleared first, then filled from property nodes and finally from
	 * the extra-properties text.
	 */
	Properties connectionProperties = new Properties();
	boolean autoCommit = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getDefaultProductUrl() {
		return defaultProductUrl;
	}

	public String getDefaultProductDriver() {
		return defaultProductDriver;
	}

	/**
	 * Evaluates the plain xpath first and ignores any failure there, so the named internal
	 * expression acts as the fallback for a missing or empty result; an empty string from either
	 * is returned as null, letting callers test only for null.
	 */
	private static String getValue(Configuration node, String internalXpath, String xpath) {
		try {
			String value = null;
			try {
				value = node.evaluate(xpath);
			} catch (Exception e) {

			}
			if (internalXpath != null && !internalXpath.isEmpty()) {
				if (value == null || value.isEmpty())
					value = node.evaluateXpathExpression(internalXpath);
			}
			if (value != null && value.isEmpty())
				value = null;
			return value;

		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void load(MdNode node, ModuleJDBCHelper helper) {
		try {
			// Each attribute is read in its own try block, so one failing read leaves that field
			// at its previous value and the rest still load.
			login = MdAttributeReader.readAttribute("user", node);
		} catch (Exception e) {

		}

		try {
			password = MdAttributeReader.readAttribute("password", node);
		} catch (Exception e) {

		}

		try {
			String moduleName = MdAttributeReader.readAttribute("module", node);
			// A null module attribute falls back to the internal module expression; if both give
			// nothing, the field keeps "default".
			if (moduleName == null)
				moduleName = getValue(node, "INTERNAL_MODULE", "@module");
			if (moduleName != null)
				module = moduleName;
		} catch (Exception e) {

		}

		// These two base modules are always in the filter; any modules from INTERNAL_BASE_MODULE
		// are added to them.
		baseModuleFilter.add("com.zenriza.baseModule.default");
		baseModuleFilter.add("com.zenriza.baseModule.generic");
		try {
			Collection<String> baseModules = (Collection<String>) node.evaluateXpathExpressionCached("INTERNAL_BASE_MODULE");
			if (baseModules != null && !baseModules.isEmpty()) {
				baseModuleFilter.addAll(baseModules);
			}
		} catch (Exception e) {

		}

		try {
			url = MdAttributeReader.readAttribute("url", node);
		} catch (Exception e) {

		}

		try {
			driver = MdAttributeReader.readAttribute("driver", node);
		} catch (Exception e) {

		}
		// Unlike the other fields, these two product defaults are never null:
		// getDefaultAttributeValueFromProduct returns an empty string when nothing is found.
		defaultProductDriver = getDefaultAttributeValueFromProduct(node, "class");
		defaultProductUrl = getDefaultAttributeValueFromProduct(node, "url");

		// The module list is refreshed only when driver or URL is missing; the module whose name
		// equals the loaded module supplies its default provider's driver class and its first
		// sample URL.
		if (driver == null || url == null) {
			IModuleService.IJDBCDriverDescriptor defaultJDBCDriverInfo = null;
			helper.refreshModules(baseModuleFilter);
			for (ModuleJDBCHelper.ModuleDescription description : helper.getModules()) {
				if (description.getName().equals(module)) {
					defaultJDBCDriverInfo = description.getDefaultJDBCProvider();
					break;
				}
			}
			if (defaultJDBCDriverInfo != null) {
				if (driver == null)
					driver = defaultJDBCDriverInfo.getDriverClassName();
				if (url == null && !defaultJDBCDriverInfo.getSamplesURLs().isEmpty())
					url = defaultJDBCDriverInfo.getSamplesURLs().get(0);
			}
		}

		// Last resort after the module default: the internal expressions, which may still leave
		// the value null.
		if (driver == null)
			driver = getValue(node, "INTERNAL_JDBC_DRIVER", "@driver");

		if (url == null)
			url = getValue(node, "INTERNAL_JDBC_URL_MASK", null);

		try {
			autoCommit = MdAttributeReader.readAttribute("designerAutoCommit", node, true);
		} catch (Exception e) {

		}

		name = node.getName();
		// Example: a resource URI ending in "conns/My%20Conn.rdbms#frag" loses its fragment and
		// extension, keeps the last segment and decodes it to "My Conn".
		if (name == null)
			name = URI.decode(node.eResource().getURI().trimFragment().trimFileExtension().lastSegment());

		connectionProperties.clear();
		// Set only once INTERNAL_PROPERTIES_REF has returned a collection; the finally block uses
		// it to decide whether to read child property nodes instead, which happens when the
		// expression is absent, returns a non-collection, or throws before that point.
		boolean propertiesHandledByXpath = false;
		try {
			XpathExpression expr = Util.findXpathExpressions(node, "INTERNAL_PROPERTIES_REF");
			if (expr != null) {
				Object propertyNodes = node.evaluateXpathExpressionMdSet("INTERNAL_PROPERTIES_REF");
				if (propertyNodes instanceof Collection) {
					propertiesHandledByXpath = true;
					for (Object propertyNode : (Collection<Object>) propertyNodes) {
						if (propertyNode instanceof MdNode) {
							// Properties whose value is null or empty are left out; each is keyed
							// by the property node's name.
							String value = MdAttributeNativeEvaluator.readAttribute("value", (MdNode) propertyNode, null);
							if (value != null && !value.isEmpty())
								connectionProperties.put(((MdNode) propertyNode).getName(), value);
						}
					}
				} else
					Activator.warning("xPathExpression INTERNAL_PROPERTIES_REF does not return a collection, the xPathExpression is ignored", null);
			}
		} catch (Throwable t) {
			Activator.warning(Messages.AliasI_17, t);
		} finally {

			if (!propertiesHandledByXpath) {
				for (MdNode propertyNode : node.getNodeByCode("com.stambia.rdbms.property")) {
					String value = null;
					try {
						value = MdAttributeNativeEvaluator.readAttribute("value", propertyNode, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (value != null && !value.isEmpty())
						connectionProperties.put(propertyNode.getName(), value);
				}
			}
		}
		try {
			// The extra text uses the java.util.Properties format and is applied last, so a key
			// there replaces the same key from the property nodes.
			XpathExpression expr = Util.findXpathExpressions(node, "INTERNAL_EXTRA_PROPERTIES");
			if (expr != null) {
				String extraText = node.evaluateXpathExpression("INTERNAL_EXTRA_PROPERTIES");
				if (extraText != null && !extraText.isEmpty()) {
					Properties extra = new Properties();
					extra.load(new StringReader(extraText));
					connectionProperties.putAll(extra);
				}
			}
		} catch (Throwable t) {
			Activator.warning("Failed to evaluate INTERNAL_EXTRA_PROPERTIES", t);
		}
	}
	/**
	 * Reads the attribute from the default driver of the nearest product ancestor, or from that
	 * product's first driver when no driver has default='true'. The results pass through a set and
	 * the first element of a list copied from it is returned; an empty string is returned on no
	 * match or on any evaluation error.
	 */
	private String getDefaultAttributeValueFromProduct(MdNode mdNode, String attributeName) {
		String attributeValue = "";

		Set<String> values = new HashSet<>();
		try {
			Object res = mdNode.evaluateMdSet("ancestor-or-self::product[1]/driver[@default='true']/@" + attributeName + "/string()");
			if (res instanceof Collection<?>) {
				Collection<String> collection = (Collection<String>) res;
				if (collection.isEmpty()) {
					collection = (Collection<String>) mdNode.evaluateMdSet("ancestor-or-self::product[1]/driver[1]/@" + attributeName + "/string()");
				}
				if (collection != null) {
					values.addAll(collection);
				}
			}
		} catch (Exception e) {
		}
		List<String> valueList = new ArrayList<String>(values);
		if (valueList.size() > 0) {
			attributeValue = valueList.get(0);
		}

		return attributeValue;
	}

	/**
	 * Only user, driver, module, designerAutoCommit, password, url and the name are written;
	 * connection properties are not. A command that is null or an empty compound is skipped, and
	 * all others are gathered into one compound command.
	 */
	public void apply(MdNode mdNode) {
		CompoundCommand cc = new CompoundCommand();
		Command cmd = mdNode.setAttributeCommand("user", getLogin());
		if (cmd instanceof CompoundCommand) {
			if (!((CompoundCommand) cmd).isEmpty())
				cc.append(cmd);
		} else if (cmd != null) {
			cc.append(cmd);
		}

		cmd = mdNode.setAttributeCommand("driver", getDriver());
		if (cmd instanceof CompoundCommand) {
			if (!((CompoundCommand) cmd).isEmpty())
				cc.append(cmd);
		} else if (cmd != null) {
			cc.append(cmd);
		}

		cmd = mdNode.setAttributeCommand("module", getModule());
		if (cmd instanceof CompoundCommand) {
			if (!((CompoundCommand) cmd).isEmpty())
				cc.append(cmd);
		} else if (cmd != null) {
			cc.append(cmd);
		}

		cmd = mdNode.setAttributeCommand("designerAutoCommit", isAutoCommit());
		if (cmd instanceof CompoundCommand) {
			if (!((CompoundCommand) cmd).isEmpty())
				cc.append(cmd);
		} else if (cmd != null) {
			cc.append(cmd);
		}

		try {
			// The value returned by setSemaphore, not the raw password, is stored; if anything
			// here throws, the password command is left out and the other changes are still
			// applied.
			SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
			semaphoreManager.getIsSemaphore("Incorrect Semaphore");
			String encrypt = semaphoreManager.setSemaphore(true, getPassword());

			cmd = mdNode.setAttributeCommand("password", encrypt);
			if (cmd instanceof CompoundCommand) {
				if (!((CompoundCommand) cmd).isEmpty())
					cc.append(cmd);
			} else if (cmd != null) {
				cc.append(cmd);
			}
		} catch (Exception e) {

		}

		cmd = mdNode.setAttributeCommand("url", getUrl());
		if (cmd instanceof CompoundCommand) {
			if (!((CompoundCommand) cmd).isEmpty())
				cc.append(cmd);
		} else if (cmd != null) {
			cc.append(cmd);
		}

		TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(mdNode.getSubstituteResource());
		// The name is always set, through a plain EMF SetCommand on the element name feature.
		cc.append(new SetCommand(domain, mdNode, MdPackage.eINSTANCE.getElement_Name(), getName()));

		// A single execute on the domain's command stack puts every change in one undoable step.
		domain.getCommandStack().execute(cc);
	}

	@Override
	public Collection<String> getModuleFilters() {
		return baseModuleFilter;
	}

	@Override
	public Properties getConnectionProperties() {
		return connectionProperties;
	}

	@Override
	public String getUsername() {
		return getLogin();
	}

	@Override
	public String getDriverClassName() {
		return getDriver();
	}

	@Override
	public Properties getProperties() {
		return getConnectionProperties();
	}

}
