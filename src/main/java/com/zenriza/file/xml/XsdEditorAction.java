/*
 * Opens the schema file named by the nearest non-empty xsdPath of a metadata node in the editor
 * with id XSD_EDITOR_ID. When no path is found, the action stops with a notice; a path to a
 * missing file is created after the user confirms. Exceptions are shown in an error dialog and
 * logged through Activator.
 */
package com.zenriza.file.xml;

import com.zenriza.addons.Messages;
import com.zenriza.jdbc.editor.Activator;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.exception.ExecuteException;

import java.io.File;
import java.util.Map;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class XsdEditorAction implements IExecute {

	/**
	 * Id of the editor that openEditor is asked to use.
	 */
	private static final String XSD_EDITOR_ID = "org.eclipse.wst.xsd.ui.internal.editor.InternalXSDMultiPageEditor";

	@Override
	public Object run(Object object, String configuration,
			Map<String, String> params) throws ExecuteException {

		MdNode node = (MdNode) object;
		try {

			// recherche le chemin du fichier le plus proche
			// A non-empty xsdPath on the node itself wins, otherwise the closest ancestor's, since
			// [last()] takes the deepest match in document order.
			String xsdFileName = node
					.evaluate("(ancestor-or-self::*[@xsdPath!=''])[last()]/@xsdPath");//$NON-NLS-1$
			// Null and blank paths are both rejected before a File is built from them.
			if (xsdFileName == null || xsdFileName.trim().isEmpty()) {
				MessageDialog.openInformation(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(),
						Messages.XsdEditorAction_2,
						Messages.XsdEditorAction_3);
				return null;
			}
			File file = new File(xsdFileName);
			if (!file.exists()) {
				if (xsdFileName.trim().isEmpty()) {
					MessageDialog.openWarning(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell(),
							Messages.XsdEditorAction_4,
							Messages.bind(Messages.XsdEditorAction_5,
									file.getAbsolutePath()));
					return null;
				}
				// Reuses the XML action's not-found message, with this action's confirm label on
				// button 1.
				MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(),
						Messages.XsdEditorAction_4, null, Messages.bind(
								Messages.XmlEditorAction_7, xsdFileName),
						MessageDialog.WARNING, 0,
						IDialogConstants.CANCEL_LABEL,
						Messages.XsdEditorAction_0);
				// Only button 1 proceeds; Cancel is button 0, and any other result leaves without
				// creating the file.
				if (dialog.open() != 1) {
					return null;
				}
				// The absolute form gives relative names a parent, so missing folders are made
				// before the file.
				file.getAbsoluteFile().getParentFile().mkdirs();
				try {
					// The boolean result is ignored, so an existing file is simply opened.
					file.createNewFile();
				} catch (Exception ex) {
					MessageDialog.openError(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell(),
							Messages.XsdEditorAction_4,
							Messages.bind(Messages.XmlEditorAction_8,
									xsdFileName, ex.getMessage()));
					return null;
				}
			}
			// This is a plain file input: unlike the XML action, it attaches no node or schema.
			FileStoreEditorInput input = new FileStoreEditorInput(
					new LocalFile(file));
			PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().openEditor(input, XSD_EDITOR_ID);

		} catch (Exception e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.XsdEditorAction_7, e.getMessage());
			Activator.error(Messages.XsdEditorAction_8, e);
		}

		return null;
	}

}
