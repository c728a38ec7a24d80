/*
 * Opens the XML file named by the nearest xmlPath of a metadata node in the XML editor, linked to
 * the node and to the schema named by the nearest xsdPath. A missing file is created after the
 * user confirms, while an empty path only shows a notice. Any exception along the way is shown in
 * an error dialog and logged through Activator.
 */
package com.zenriza.file.xml;

import com.zenriza.addons.Messages;
import com.zenriza.jdbc.editor.Activator;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.exception.ExecuteException;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class XmlEditorAction implements IExecute {
	private final Logger logger = LogManager.getLogger(getClass());

	@Override
	public Object run(Object object, String configuration,
			Map<String, String> params) throws ExecuteException {

		MdNode node = (MdNode) object;
		try {
			// recherche le chemin du fichier le plus proche
			String fileName = node
					.evaluate("(ancestor-or-self::*[@xmlPath!=''])[last()]/@xmlPath");
			// The two lookups are independent, so the XML and XSD paths may come from different
			// levels of the tree.
			String xsdFileName = node
					.evaluate("(ancestor-or-self::*[@xsdPath!=''])[last()]/@xsdPath");
			File file = new File(fileName);
			if (!file.exists()) {
				// An empty or blank path never names an existing file, so it is caught here and
				// stops with a notice.
				if (fileName.trim().isEmpty()) {
					MessageDialog.openInformation(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell(),
							Messages.XmlEditorAction_2,
							Messages.bind(Messages.XmlEditorAction_3, fileName));
					return null;
				}
				MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(),
						Messages.XmlEditorAction_2, null, Messages.bind(Messages.XmlEditorAction_7, fileName),
						MessageDialog.WARNING, 0, IDialogConstants.CANCEL_LABEL,
						Messages.XmlEditorAction_0);
				// Button 0 is Cancel and button 1 confirms creation; any other result, such as
				// closing the dialog, leaves without creating the file.
				if (dialog.open() != 1) {
					return null;
				}
				// Using the absolute form gives a relative name like x.xml a parent, so missing
				// folders exist before createNewFile runs.
				file.getAbsoluteFile().getParentFile().mkdirs();
				try {
					boolean created = file.createNewFile();
					// A false result means the file already exists, and it is still opened.
					if (!created) {
						logger.warn("File {} already exists", file);
					}
				} catch (Exception ex) {
					MessageDialog.openError(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell(),
							Messages.XmlEditorAction_2,
							Messages.bind(Messages.XmlEditorAction_8, fileName,
									ex.getMessage()));
					return null;
				}
			}
			// An empty xsdPath gives a null schema, so the input then offers no IXsdProvider.
			FileStoreEditorInput input = new XmlEditorInput(new LocalFile(file),
					node, xsdFileName != null && !xsdFileName.isEmpty() ? new File(xsdFileName) : null);
			PlatformUI
					.getWorkbench()
					.getActiveWorkbenchWindow()
					.getActivePage()
					.openEditor(input, "com.zenriza.file.xml.editor.XMLEditor");
		} catch (Exception e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.XmlEditorAction_5, e.getMessage());
			Activator.error(Messages.XmlEditorAction_6, e);
		}

		return null;
	}

}
