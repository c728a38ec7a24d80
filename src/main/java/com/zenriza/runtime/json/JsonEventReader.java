package com.zenriza.runtime.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Pull reader of the events of a JSON document, parsed by Jackson's streaming parser.
 * Without a charset name Jackson detects UTF-8, UTF-16 or UTF-32 from the bytes.
 */
public class JsonEventReader implements AutoCloseable {

	private static final JsonFactory FACTORY = new JsonFactory();

	private final JsonParser parser;
	private JSonEvent next;

	public JsonEventReader(InputStream in, String charsetName) throws IOException {
		if (charsetName == null || charsetName.isEmpty()) {
			parser = FACTORY.createParser(in);
		} else {
			parser = FACTORY.createParser(new InputStreamReader(in, charsetName));
		}
	}

	public boolean hasNext() throws IOException {
		if (next == null) {
			next = read();
		}
		return next != null;
	}

	public JSonEvent readNext() throws IOException {
		JSonEvent ev = hasNext() ? next : null;
		next = null;
		return ev;
	}

	private JSonEvent read() throws IOException {
		JsonToken t = parser.nextToken();
		if (t == null) {
			return null;
		}
		switch (t) {
		case START_OBJECT:
			return new JSonEvent(JSonEvent.Type.START_OBJECT, null);
		case END_OBJECT:
			return new JSonEvent(JSonEvent.Type.END_OBJECT, null);
		case START_ARRAY:
			return new JSonEvent(JSonEvent.Type.START_ARRAY, null);
		case END_ARRAY:
			return new JSonEvent(JSonEvent.Type.END_ARRAY, null);
		case FIELD_NAME:
			return new JSonEvent(JSonEvent.Type.MEMBER, parser.currentName());
		case VALUE_STRING:
			return new JSonEvent(JSonEvent.Type.STRING, parser.getText());
		default:
			// numbers, true, false and null keep their literal text
			return new JSonEvent(JSonEvent.Type.VALUE, parser.getText());
		}
	}

	@Override
	public void close() throws IOException {
		parser.close();
	}
}
