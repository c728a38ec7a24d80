package com.zenriza.addons.json;

import com.stambia.md.Attribute;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;
import com.zenriza.runtime.json.JSonEvent;
import com.zenriza.runtime.json.JsonEventReader;
import com.zenriza.ui.custom.out.services.IJsonSchemaConverter;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON Schema into the tree JSONReverser builds from a document of that schema:
 * object properties become object, array or value nodes named by their key, array items a
 * node named "item", and values get a type attribute (string, number or boolean).
 * Registered as an OSGi service by OSGI-INF/jsonSchemaConverter.xml.
 */
public class JsonSchemaConverter implements IJsonSchemaConverter<MdNode> {

	/**
	 * The root is named after the schema's title (null without one). mode is not used: this
	 * converter follows no $ref.
	 */
	@Override
	public MdNode convertJsonSchema(InputStream schema, int mode, String encoding) throws Exception {
		Object tree;
		try (JsonEventReader reader = new JsonEventReader(schema,
				encoding == null || encoding.isEmpty() ? "UTF-8" : encoding)) {
			tree = reader.hasNext() ? read(reader, reader.readNext()) : null;
		}
		if (!(tree instanceof Map)) {
			throw new Exception("A JSON Schema must be a JSON object");
		}
		Map<?, ?> s = (Map<?, ?>) tree;
		Object title = s.get("title");
		return build(s, title instanceof String ? (String) title : null, "root", 0);
	}

	private MdNode build(Map<?, ?> s, String name, String prefix, int position) {
		String kind = kind(s);
		MdNode node = MdFactoryHelper.createMdNode("com.stambia.json." + (prefix.isEmpty() ? kind
				: prefix + Character.toUpperCase(kind.charAt(0)) + kind.substring(1)));
		node.setName(name);
		if (position > 0) {
			node.setPosition(BigInteger.valueOf(position));
		}
		if (kind.equals("object")) {
			if (s.get("properties") instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) s.get("properties")).entrySet()) {
					if (e.getValue() instanceof Map) {
						node.getNode().add(build((Map<?, ?>) e.getValue(), (String) e.getKey(), "",
								node.getNode().size() + 1));
					}
				}
			}
		} else if (kind.equals("array")) {
			if (s.get("items") instanceof Map) {
				node.getNode().add(build((Map<?, ?>) s.get("items"), "item", "", 1));
			}
		} else {
			Attribute att = MdFactory.eINSTANCE.createAttribute();
			att.setDefType(node.getDefType() + ".type");
			String type = type(s);
			att.setValue("integer".equals(type) || "number".equals(type) ? "number"
					: "boolean".equals(type) ? "boolean" : "string");
			node.getAttribute().add(att);
		}
		return node;
	}

	/** object, array or value; without a type, properties make an object and items an array */
	private static String kind(Map<?, ?> s) {
		String type = type(s);
		if ("object".equals(type) || type == null && s.containsKey("properties")) {
			return "object";
		}
		if ("array".equals(type) || type == null && s.containsKey("items")) {
			return "array";
		}
		return "value";
	}

	/** the schema's type; of a list of types, the first that is not "null" */
	private static String type(Map<?, ?> s) {
		Object t = s.get("type");
		if (t instanceof List) {
			for (Object o : (List<?>) t) {
				if (!"null".equals(o)) {
					return (String) o;
				}
			}
			return null;
		}
		return (String) t;
	}

	/** objects as maps, arrays as lists, scalars as their text */
	private static Object read(JsonEventReader reader, JSonEvent ev) throws Exception {
		switch (ev.getType()) {
		case START_OBJECT:
			Map<String, Object> map = new LinkedHashMap<>();
			for (JSonEvent e = reader.readNext(); e.getType() != JSonEvent.Type.END_OBJECT; e = reader.readNext()) {
				map.put(e.getName(), read(reader, reader.readNext()));
			}
			return map;
		case START_ARRAY:
			List<Object> list = new ArrayList<>();
			for (JSonEvent e = reader.readNext(); e.getType() != JSonEvent.Type.END_ARRAY; e = reader.readNext()) {
				list.add(read(reader, e));
			}
			return list;
		default:
			return ev.getName();
		}
	}
}
