/*
 * Retries a RELAX NG translation run after a resource access failure by giving it a DTD-free copy
 * of the input XML. parse streams the document through StAX with DTD support off and writes back
 * elements, namespace declarations, attributes, text and CDATA, dropping the DOCTYPE and other
 * events. handleAccessResourceException writes that copy to a temp file, points the arguments at
 * it, reruns the driver and deletes the file.
 */
package com.zenriza.addons.xml;

import com.thaiopensource.relaxng.translate.Driver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

final class XmlTrimmDTDParser {

	/**
	 * Wraps the IOException as its cause, and handleAccessResourceException rethrows that cause
	 * when the retry fails.
	 */
	static class AccessResourceException extends IOException {
		AccessResourceException(final IOException exception) {
			super(exception);
		}
	}

	/**
	 * This is where we make the trick.
	 * Use {@link XMLEventReader} to parse our input in order to prevent access resources.
	 * Then initializes a {@link XMLStreamWriter} to build a new XML content from the parsed data.
	 * 
	 * 
	 * @param is
	 * @param os
	 * @param encoding
	 * @throws Exception
	 */
	private void parse(final InputStream is, final OutputStream os, final String encoding) throws Exception {
		final XMLInputFactory factory = XMLInputFactory.newInstance();
		// DO NOT support External entities...
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		// With these off, the reader loads no DTD and resolves no external entity.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		final XMLEventReader reader = factory.createXMLEventReader(is);
		final XMLOutputFactory of = XMLOutputFactory.newFactory();
		// A non-empty encoding sets the output encoding, and the XML declaration written at
		// START_DOCUMENT names the same encoding. Otherwise the writer's default is used.
		final XMLStreamWriter writer = encoding != null && !encoding.isEmpty() ? of.createXMLStreamWriter(os, encoding)
			: of.createXMLStreamWriter(os);
		try {
			while (reader.hasNext()) {
				final XMLEvent ev = reader.nextEvent();
				QName name = null;
				switch (ev.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						final StartElement sEv = ev.asStartElement();
						name = sEv.getName();
						if (name.getNamespaceURI() != null && !name.getNamespaceURI().isEmpty()) {
							if (name.getPrefix() != null && !name.getPrefix().isEmpty()) {
								writer.writeStartElement(name.getPrefix(), name.getLocalPart(), name.getNamespaceURI());
							} else {
								writer.writeStartElement("", name.getLocalPart(), name.getNamespaceURI());
							}
						} else {
							if (name.getPrefix() != null && !name.getPrefix().isEmpty()) {
								writer.writeStartElement(name.getPrefix() + ":" + name.getLocalPart()); //$NON-NLS-1$
							} else {
								writer.writeStartElement(name.getLocalPart());
							}
						}
						Iterator<Namespace> itN = sEv.getNamespaces();
						while (itN.hasNext()) {
							final Namespace nm = itN.next();
							// Declarations are copied explicitly because the writer is not set to
							// repair namespaces. An empty prefix writes a default namespace
							// declaration.
							writer.writeNamespace(nm.getPrefix(), nm.getNamespaceURI());
						}
						Iterator<Attribute> itA = sEv.getAttributes();
						while (itA.hasNext()) {
							final Attribute att = itA.next();
							name = att.getName();
							if (name.getNamespaceURI() != null && !name.getNamespaceURI().isEmpty()) {
								if (name.getPrefix() != null && !name.getPrefix().isEmpty()) {
									writer.writeAttribute(name.getPrefix(), name.getLocalPart(), name.getNamespaceURI(),
										att.getValue());
								} else {
									writer.writeAttribute(name.getNamespaceURI(), name.getLocalPart());
								}
							} else {
								if (name.getPrefix() != null && !name.getPrefix().isEmpty()) {
									writer.writeAttribute(name.getPrefix() + ":" + name.getLocalPart(), att.getValue());//$NON-NLS-1$ 
								} else {
									writer.writeAttribute(name.getLocalPart(), att.getValue());
								}
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						writer.writeEndElement();
						break;
					case XMLStreamConstants.CHARACTERS:
						writer.writeCharacters(ev.asCharacters().getData());
						break;
					case XMLStreamConstants.START_DOCUMENT:
						if (encoding != null && !encoding.isEmpty()) {
							writer.writeStartDocument(encoding, "1.0");//$NON-NLS-1$
						} else {
							writer.writeStartDocument("1.0");//$NON-NLS-1$	
						}
						break;
					case XMLStreamConstants.END_DOCUMENT:
						writer.writeEndDocument();
						break;
					case XMLStreamConstants.CDATA:
						writer.writeCData(ev.asCharacters().getData());
						break;
					// Other events, such as the DTD, comments, processing instructions and entity
					// references, are not copied, which is how the DOCTYPE leaves the output.
					default:
						;
				}
			}

		} finally {
			if (writer != null) {
				// Closing the writer and reader frees only them. The streams underneath stay open
				// and are closed by the caller.
				writer.close();
			}
			if (reader != null) {
				reader.close();
			}
		}
	}

	int handleAccessResourceException(final AccessResourceException ex, final String[] args,
		final int indexOfXMLfilePath, final String encoding) throws Exception {
		final File tempXMLFileWithoutDTD = File.createTempFile("stambia-noDTD-", ".xml.tmp"); //$NON-NLS-1$ //$NON-NLS-2
		int ret = -1;
		try (
				final InputStream is = new FileInputStream(args[indexOfXMLfilePath]);
				final OutputStream os = new FileOutputStream(tempXMLFileWithoutDTD);) {
			parse(is, new BufferedOutputStream(os), encoding);
			final XmlUtil.CustomErrorHandler eh = new XmlUtil.CustomErrorHandler();
			// The caller's array is changed in place, so after return it names the temp file,
			// which the finally block has deleted.
			args[indexOfXMLfilePath] = tempXMLFileWithoutDTD.getAbsolutePath();
			// Reruns the translation driver with the same arguments and the new input path, and
			// its result is the status returned.
			ret = new Driver(eh).run(args);
			// A nonzero status lets the error handler check the errors it gathered during the run.
			if (ret != 0) {
				eh.checkErrors();
			}
		} catch (final Exception readFailure) {
			// Any failure in copying or rerunning, including one raised while checking errors, is
			// replaced by the IOException that caused the first access failure.
			throw (IOException) ex.getCause();
		} finally {
			if (tempXMLFileWithoutDTD != null) {
				tempXMLFileWithoutDTD.delete();
			}
		}
		return ret;
	}
}
