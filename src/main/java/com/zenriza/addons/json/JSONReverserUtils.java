/*
 * Streams JSON events from a file or URL and turns them into handler callbacks that name each
 * element. reverseWithData keeps one stack of open array and object events and one of element
 * names: member names come from MEMBER events, array elements are named item, and the first
 * top-level element is named root. Each start callback is followed by handleEndElement with the
 * same name, so the handler can track nesting. getInputStreamWithPath chooses between a local file
 * and an HTTP connection.
 */
package com.zenriza.addons.json;

import com.zenriza.runtime.json.JSonEvent;
import com.zenriza.runtime.json.JsonEventReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Deque;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class JSONReverserUtils {

	/**
	 * Receives elements in document order; reverseWithData always passes 0 as position and ignores
	 * the returned values.
	 */
	public static interface ReverseHandler {
		boolean handleStartObject(String name, int position) throws Exception;

		boolean handleStartArray(String name, int position) throws Exception;

		boolean handleStartValue(String name, String type, int position) throws Exception;
		
		boolean handleNullValue(String name, String type, int position) throws Exception;
		
		void handleEndElement(String name) throws Exception;

	}

	private JSONReverserUtils() {
		
	}
	
	/**
	 * Get an input stream from a file path or URL.
	 * 
	 * @param path The file to open or to download from
	 * @return The input stream
	 * @throws URISyntaxException If the URI is not valid
	 * @throws IOException If the file cannot be opened
	 */
	public static InputStream getInputStreamWithPath(String path) throws URISyntaxException, IOException {
		// A path without :// is read as a local file path, for example data/in.json.
		if (path.indexOf("://")==-1) {
			return new FileInputStream(path);
		}

		URI uri = new URI(path);
		URL url = uri.toURL();
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		
		try {
			if (c instanceof HttpsURLConnection) {
				// use a TLSv1.2 context with the default key and trust managers
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2"); 
				sslContext.init(null, null, null); 
				((HttpsURLConnection)c).setSSLSocketFactory(sslContext.getSocketFactory());
			}
		} catch (Exception e) {
			throw new IOException("Error during SSL configuration", e);
		}
		
		// Reading the stream sends the request; the caller owns the returned stream and must close
		// it.
		return c.getInputStream();
	}
	
	public static void reverseWithData(String path, String charsetname, ReverseHandler handler) throws Exception {
		reverseWithData(getInputStreamWithPath(path), charsetname, handler);
	}
		
	public static void reverseWithData(final InputStream inputStream, String charsetname, ReverseHandler handler) throws Exception {
		Deque<JSonEvent> eventStack = new LinkedList<>();
		Deque<String> nameStack = new LinkedList<>();

		try (JsonEventReader reader = new JsonEventReader(inputStream, charsetname)) {
			while (reader.hasNext()) {
				JSonEvent ev = reader.readNext();
				// The name stack is reseeded with root whenever it empties, so the first element
				// and any element after a closed top-level element are named root.
				if (nameStack.isEmpty()){
					nameStack.push("root");
				}
				switch (ev.getType()) {
				case START_ARRAY:

					// Elements directly inside an array are named item; inside an object the name
					// was pushed by the preceding MEMBER event.
					if (!eventStack.isEmpty() && eventStack.peek().getType() == JSonEvent.Type.START_ARRAY) {
						nameStack.push("item");
					}
					eventStack.push(ev);
					
					handler.handleStartArray(nameStack.peek(), 0);
					break;

				case START_OBJECT:
					if (!eventStack.isEmpty() && eventStack.peek().getType() == JSonEvent.Type.START_ARRAY) {
						nameStack.push("item");
					}
					
					eventStack.push(ev);
					
					handler.handleStartObject(nameStack.peek(), 0);
					break;
				case MEMBER:
					// The member name waits on the stack until its value's event consumes it.
					nameStack.push(ev.getName());
					break;

				case STRING:
					if (!eventStack.isEmpty() && eventStack.peek().getType() == JSonEvent.Type.START_ARRAY) {
						nameStack.push("item");
					}
					handler.handleStartValue(nameStack.peek(), "string", 0);
					// Strings open and close at once, so their name is popped immediately.
					handler.handleEndElement(nameStack.pop());
					break;
				case VALUE:
					// Unlike the other cases, an empty event stack also pushes item, so a
					// top-level scalar is named item and root stays on the stack.
					if (eventStack.isEmpty() || eventStack.peek().getType() == JSonEvent.Type.START_ARRAY) {
						nameStack.push("item");
					}
					String type = "string";
					boolean valueNull=false;
					// The literal null goes to handleNullValue; otherwise text that Float.valueOf
					// parses is a number (12, 3.5, 1e3), true or false is a boolean, and anything
					// else stays a string.
					if (ev.getName().equals("null")) {
						valueNull=true;
					} else {
						try {
							Float.valueOf(ev.getName());
							type="number";
						} catch (Exception ex) {
							if (ev.getName().equals("true") || ev.getName().equals("false")) {
								type="boolean";
							}
						}
						handler.handleStartValue(nameStack.peek(), type, 0);
					}
					if(valueNull){
						handler.handleNullValue(nameStack.peek(), type, 0);
					}
					handler.handleEndElement(nameStack.pop());
					break;
				case END_ARRAY:
				case END_OBJECT:
					// Closing pops both the open event and the array's or object's name, including
					// item for an array element.
					eventStack.pop();
					handler.handleEndElement(nameStack.pop());
					break;
				}
			}
		}
	}

}
