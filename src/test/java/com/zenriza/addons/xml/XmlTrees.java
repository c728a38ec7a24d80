package com.zenriza.addons.xml;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;
import com.zenriza.jdbc.wizard.Screens;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;

/** Test helpers: an XSD node, a one-line-per-node dump of a reversed tree, fixture files. */
public final class XmlTrees {

	static {
		// what the XSD plug-in's extension does in the running program
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("xsd", new XSDResourceFactoryImpl());
	}

	private XmlTrees() {
	}

	public static MdNode xsdNode(String xsdPath, String xmlPath) {
		MdNode n = MdFactoryHelper.createMdNode("com.stambia.xml.xsd");
		n.setName("");
		n.setAttribute("xsdPath", xsdPath, false);
		n.setAttribute("xmlPath", xmlPath, false);
		return n;
	}

	public static String fixture(String name) {
		return new File("src/test/resources/xml/" + name).getAbsolutePath();
	}

	public static String write(String name, String text) throws IOException {
		File f = new File(Files.createTempDirectory("xmltest").toFile(), name);
		Files.writeString(f.toPath(), text);
		return f.getAbsolutePath();
	}

	/** "level name a=v ..." per node, children indented, path attributes left out. */
	public static String dump(MdNode node) {
		return Screens.dump(node, n -> {
			StringBuilder b = new StringBuilder(n.getDefType().substring(n.getDefType().lastIndexOf('.') + 1));
			if (n.getName() != null && !n.getName().isEmpty()) {
				b.append(' ').append(n.getName());
			}
			for (Attribute a : n.getAttribute()) {
				String code = a.getDefType().substring(a.getDefType().lastIndexOf('.') + 1);
				if (!code.endsWith("Path")) {
					b.append(' ').append(code).append('=').append(a.getValue());
				}
			}
			return b.toString();
		});
	}
}
