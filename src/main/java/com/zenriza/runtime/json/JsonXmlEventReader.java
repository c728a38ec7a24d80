package com.zenriza.runtime.json;

/**
 * How JSON arrays appear in the XML view of a JSON document.
 */
public class JsonXmlEventReader {

	public enum ArrayMode {
		/** an array is an element whose entries are &lt;item&gt; children */
		ARRAY_ITEM_TAG
	}

	private JsonXmlEventReader() {
	}
}
