// Stands in for the host designer's technology definitions (com.stambia.tech).
package com.stambia.tech;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A technology: its levels, and the MdReverse class that reverses its nodes. Technologies load
 * once from the data files listed in /tech/technologies.list on the class path.
 */
public class Tech extends MinimalEObjectImpl.Container {

	public static final String LIST = "/tech/technologies.list";

	private static List<Tech> technologies;
	private static Map<String, Level> levels;

	private String code;
	private String name;
	private String reverse;
	private final EList<Level> level = new BasicEList<Level>();

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/** Fully qualified name of the MdReverse class of this technology, or null. */
	public String getReverse() {
		return reverse;
	}

	public EList<Level> getLevel() {
		return level;
	}

	@Override
	public String toString() {
		return code;
	}

	/** All technologies, loaded on first use. */
	public static synchronized List<Tech> getTechnologies() {
		if (technologies == null) {
			List<Tech> techs = new ArrayList<Tech>();
			Map<String, Level> byCode = new LinkedHashMap<String, Level>();
			try (InputStream in = Tech.class.getResourceAsStream(LIST)) {
				if (in == null) {
					throw new IllegalStateException(LIST + " is not on the class path");
				}
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				for (String line; (line = r.readLine()) != null;) {
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#")) {
						Tech t = load("/tech/" + line);
						techs.add(t);
						for (Level l : t.getLevel()) {
							byCode.put(l.getCode(), l);
						}
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + LIST, e);
			}
			technologies = Collections.unmodifiableList(techs);
			levels = byCode;
		}
		return technologies;
	}

	/** The level with that code (a node defType), or null. */
	public static Level findLevel(String code) {
		getTechnologies();
		return code == null ? null : levels.get(code);
	}

	/** The property with that full code (an attribute defType), or null. */
	public static Property findProperty(String fullCode) {
		if (fullCode == null || fullCode.lastIndexOf('.') < 0) {
			return null;
		}
		Level l = findLevel(fullCode.substring(0, fullCode.lastIndexOf('.')));
		return l == null ? null : l.getAttributeByFullCode(fullCode);
	}

	/** Levels that may sit under the level with that code. */
	public static List<Level> findChildrenLevels(String parentCode) {
		getTechnologies();
		List<Level> result = new ArrayList<Level>();
		for (Level l : levels.values()) {
			if (l.getParent().contains(parentCode)) {
				result.add(l);
			}
		}
		return result;
	}

	private static Tech load(String resource) {
		try (InputStream in = Tech.class.getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalStateException(resource + " is not on the class path");
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			Tech t = new Tech();
			t.code = root.getAttribute("code");
			t.name = root.getAttribute("name");
			t.reverse = attr(root, "reverse");
			for (Element le : children(root, "level")) {
				t.level.add(level(t, le));
			}
			return t;
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load technology " + resource + ": " + e.getMessage(), e);
		}
	}

	private static Level level(Tech t, Element le) {
		Level l = new Level(t);
		l.code = le.getAttribute("code");
		l.xmlName = le.getAttribute("xmlName");
		l.hasName = !"false".equals(le.getAttribute("hasName"));
		l.reverseCode = attr(le, "reverseCode");
		l.positionReverseCode = attr(le, "positionReverseCode");
		for (Element c : children(le, null)) {
			switch (c.getTagName()) {
			case "parent":
				l.getParent().add(c.getTextContent().trim());
				break;
			case "property":
				l.getAttribute().add(property(l, c));
				break;
			case "expression":
				l.getExpressions().add(new XpathExpression(l, c.getAttribute("name"), c.getTextContent().trim()));
				break;
			case "hint":
				hint(l.getHint(), c);
				break;
			case "wizard":
				l.getMenu().add(new MenuEntry(MenuEntry.Kind.WIZARD, c.getAttribute("label"), c.getAttribute("class"),
						attr(c, "child"), null, new LinkedHashMap<String, String>()));
				break;
			case "action":
				Map<String, String> params = new LinkedHashMap<String, String>();
				for (Element p : children(c, "param")) {
					params.put(p.getAttribute("name"), p.getAttribute("value"));
				}
				l.getMenu().add(new MenuEntry(MenuEntry.Kind.ACTION, c.getAttribute("label"), c.getAttribute("class"),
						null, attr(c, "configuration"), params));
				break;
			case "page":
				l.getMenu().add(new MenuEntry(MenuEntry.Kind.PAGE, c.getAttribute("label"), c.getAttribute("class"), null,
						null, new LinkedHashMap<String, String>()));
				break;
			default:
				throw new IllegalStateException("Unknown element <" + c.getTagName() + "> in level " + l.code);
			}
		}
		return l;
	}

	private static Property property(Level l, Element pe) {
		Property p = new Property(l);
		p.code = pe.getAttribute("code");
		p.xmlName = pe.hasAttribute("xmlName") ? pe.getAttribute("xmlName") : p.code;
		if (pe.hasAttribute("type")) {
			p.type = PropertyType.valueOf(pe.getAttribute("type"));
		}
		p.unbounded = "true".equals(pe.getAttribute("unbounded"));
		p.keyValue = "true".equals(pe.getAttribute("keyValue"));
		p.displayName = attr(pe, "displayName");
		p.reverseCode = attr(pe, "reverseCode");
		p.defaultValue = attr(pe, "defaultValue");
		p.mdXpathAccess = attr(pe, "mdXpathAccess");
		p.reverseUpdateXpathQuery = attr(pe, "reverseUpdateXpathQuery");
		for (Element h : children(pe, "hint")) {
			hint(p.getHint(), h);
		}
		return p;
	}

	private static void hint(EMap<String, String> map, Element h) {
		map.put(h.getAttribute("key"), h.getTextContent());
	}

	/** The attribute's value, or null when absent or empty. */
	private static String attr(Element e, String name) {
		String v = e.getAttribute(name);
		return v.isEmpty() ? null : v;
	}

	private static List<Element> children(Element e, String tag) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
				result.add((Element) n);
			}
		}
		return result;
	}
}
