package com.zenriza.runtime.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * JSON to XML conversion in the XML view of a JSON document: the document element is "root",
 * a member is an element named after it, an array entry is an "item" element
 * ({@link JsonXmlEventReader.ArrayMode#ARRAY_ITEM_TAG}), a scalar is text and null an empty element.
 */
public class JsonUtils {

	private JsonUtils() {
	}

	/**
	 * Writes the XML view of the JSON read from json to xml. A null jsonEncoding lets the parser
	 * detect it, a null xmlEncoding writes UTF-8. indent puts each element on its own line.
	 * Neither stream is closed.
	 */
	public static void convertJsonToXml(InputStream json, OutputStream xml, String jsonEncoding, String xmlEncoding,
			boolean indent) throws IOException, XMLStreamException {
		String enc = xmlEncoding == null || xmlEncoding.isEmpty() ? "UTF-8" : xmlEncoding;
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(xml, enc);
		JsonEventReader r = new JsonEventReader(json, jsonEncoding);
		w.writeStartDocument(enc, "1.0");
		if (r.hasNext()) {
			writeValue(r, r.readNext(), "root", w, indent ? 0 : -1);
		}
		w.writeEndDocument();
		w.flush();
		w.close();
	}

	/** depth -1: no indentation */
	private static void writeValue(JsonEventReader r, JSonEvent ev, String name, XMLStreamWriter w, int depth)
			throws IOException, XMLStreamException {
		newLine(w, depth);
		w.writeStartElement(encodeName(name));
		int childDepth = depth < 0 ? -1 : depth + 1;
		boolean children = false;
		switch (ev.getType()) {
		case START_OBJECT:
			for (JSonEvent e = r.readNext(); e.getType() != JSonEvent.Type.END_OBJECT; e = r.readNext()) {
				writeValue(r, r.readNext(), e.getName(), w, childDepth);
				children = true;
			}
			break;
		case START_ARRAY:
			for (JSonEvent e = r.readNext(); e.getType() != JSonEvent.Type.END_ARRAY; e = r.readNext()) {
				writeValue(r, e, "item", w, childDepth);
				children = true;
			}
			break;
		case STRING:
			w.writeCharacters(ev.getName());
			break;
		default:
			if (!"null".equals(ev.getName())) {
				w.writeCharacters(ev.getName());
			}
		}
		if (children) {
			newLine(w, depth);
		}
		w.writeEndElement();
	}

	private static void newLine(XMLStreamWriter w, int depth) throws XMLStreamException {
		if (depth >= 0) {
			w.writeCharacters("\n" + "  ".repeat(depth));
		}
	}

	/**
	 * Member name as an XML name: a character not allowed at its place, and the "_" of a "_x"
	 * already in the name, become _xHHHH_ (its UTF-16 code in hex).
	 */
	static String encodeName(String name) {
		if (name.isEmpty()) {
			return "_";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean ok = Character.isLetter(c) || c == '_'
					|| i > 0 && (Character.isDigit(c) || c == '.' || c == '-');
			if (!ok || c == '_' && i + 1 < name.length() && name.charAt(i + 1) == 'x') {
				sb.append(String.format("_x%04X_", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
