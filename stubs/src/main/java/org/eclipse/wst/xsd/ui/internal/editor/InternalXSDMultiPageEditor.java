// Stand-in for the XSD editor of Eclipse WTP (org.eclipse.wst.xsd.ui), which no registry serves: a plain text editor under its id.
package org.eclipse.wst.xsd.ui.internal.editor;

import org.eclipse.ui.editors.text.TextEditor;

public class InternalXSDMultiPageEditor extends TextEditor {
}
