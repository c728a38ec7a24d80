package com.zenriza.file.xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Re-indents XML with one tab per nesting level, dropping whitespace-only text.
 */
public class XmlFormater {

	private final Logger logger = LogManager.getLogger(getClass());

	public String format(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String encoding = null;
		XMLEventReader reader = null;
		XMLEventWriter writer = null;
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// DTDs and external entities are not processed, so the input cannot pull in outside
			// content.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);

			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
					Boolean.FALSE);

			reader = factory.createXMLEventReader(is);
			XMLEventFactory ef = XMLEventFactory.newInstance();
			// 1: last tag written was an end tag, 2: a start tag, 0: none yet
			int previousEvent = 0;
			int offset = 0;
			boolean skippedEvent = false;
			// For <a><b/></a>: <a> at depth 0; <b> follows a start tag, so newline and one tab;
			// </b> keeps depth; </a> follows an end tag, back to 0. Result
			// "<a>\n\t<b></b>\n</a>\n".
			while (reader.hasNext()) {
				XMLEvent event = (XMLEvent) reader.next();
				skippedEvent = false;
				if (event.isStartDocument()) {
					try {
						// Reflection reads the encoding the document was read in (through the public
						// interface: the implementation class is not accessible); if that fails the
						// writer falls back to its default encoding.
						Method meth = StartDocument.class.getMethod(
								"getCharacterEncodingScheme");
						encoding = (String) meth.invoke(event);
					} catch (Exception t) {
						logger.debug("Exception !", t);
					}
					// The writer is created only here; readers report the start-document event
					// first, so every later branch relies on it.
					if (encoding == null) {
						writer = XMLOutputFactory.newInstance()
								.createXMLEventWriter(bos);
					} else {
						writer = XMLOutputFactory.newInstance()
								.createXMLEventWriter(bos, encoding);
					}
					writer.add(event);
					writer.add(ef.createSpace("\n"));
				} else if (event.isStartElement()) {
					// add spaces for formatting
					if (previousEvent == 2) {
						writer.add(ef.createSpace("\n"));
						offset++;
					}
					writer.add(ef.createSpace(getOffset(offset)));
					writer.add(event);
				} else if (event.isEndElement()) {
					// add spaces for formatting
					if (previousEvent == 1) {
						offset--;
						writer.add(ef.createSpace(getOffset(offset)));
					}
					writer.add(event);
					writer.add(ef.createSpace("\n"));
				} else if (event.isCharacters()) {
					if (!event.asCharacters().isWhiteSpace()) {
						writer.add(event);
					}
					// Skipped events leave previousEvent unchanged, so the old indentation
					// between tags has no effect on the new layout, and text or a comment
					// between tags leaves the depth as the tags set it.
					skippedEvent = true;
				} else {
					writer.add(event);
					skippedEvent = true;
				}
				if (!skippedEvent) {
					if (event.isEndElement()) {
						previousEvent = 1;
					} else if (event.isStartElement()) {
						previousEvent = 2;
					} else {
						previousEvent = 0;
					}
				}
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
		return encoding == null ? bos.toString() : bos.toString(encoding);
	}

	private String getOffset(int offset) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < offset; i++) {
			buf.append("\t");
		}
		return buf.toString();
	}
}
