package com.zenriza.ui.out.qa;

/** Ids that UI tests find widgets by (the widget data under the key "qa"). */
public enum InternalIdentifier {
	XML_EDITOR_BUTTON_FORMAT_FILE,
	XML_EDITOR_BUTTON_VALIDATE_XML,
	XML_EDITOR_CHECK_SYNTAX_COLORING,
	XML_WIZARD_TEXT_XSD_FILES_LOCATION,
	XML_WIZARD_COMBO_ROOT_ELEMENT_IN_THE_SELECTED_SCHEMA,
	XML_WIZARD_TEXT_DEFAULT_XML_FILE,
	XML_WIZARD_BUTTON_BROWSE_DEFAULT_XML_FILE;

	public String getId() {
		return name();
	}
}
