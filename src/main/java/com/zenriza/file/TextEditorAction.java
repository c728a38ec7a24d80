/*
 * Opens a file in Eclipse's default text editor as an action on a metadata node. The path comes
 * from the "filePath" parameter, or else from the parent node's @path joined to the node's
 * @physicalName. A blank path only shows a notice; a missing file is created after the user
 * confirms. Errors inside the try are shown in a dialog and logged, and null is returned in every
 * case.
 */
package com.zenriza.file;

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

public class TextEditorAction implements IExecute {

	private static final String	TEXT_EDITOR_ID	= "org.eclipse.ui.DefaultTextEditor";

	@Override
	public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
		// The cast runs before the try, so a non-MdNode object raises ClassCastException to the
		// caller.
		MdNode node = (MdNode) object;
		try {
			String fileName = params != null ? params.get("filePath") : null;
			if (fileName == null || fileName.isEmpty()) {
				fileName = node.evaluate("../@path") + "/" + node.evaluate("@physicalName");
			}
			// "/" is what the joined path becomes when both evaluated parts are empty.
			if (fileName == null || fileName.trim().isEmpty() || fileName.equals("/")) {
				MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.TextEditorAction_5, Messages.TextEditorAction_6);
				return null;
			}

			File file = new File(fileName);

			// ask whether to create the file if it doesn't exist
			if (!file.exists()) {
				MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.TextEditorAction_7, null,
						Messages.bind(Messages.XmlEditorAction_7, fileName), MessageDialog.WARNING, 0, new String[] { IDialogConstants.CANCEL_LABEL, Messages.TextEditorAction_1 });
				// Only button index 1, the create label, continues; cancel or closing the dialog
				// aborts.
				if (dialog.open() != 1) {
					return null;
				}

				// Parent directories are made first so createNewFile can succeed in a new folder.
				file.getAbsoluteFile().getParentFile().mkdirs();
				try {
					file.createNewFile();
				}
				catch (Exception ex) {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.TextEditorAction_7,
							Messages.bind(Messages.XmlEditorAction_8, fileName, ex.getMessage()));
					return null;
				}
			}

			// Wrapping the file as a local file store lets files outside the workspace open in the
			// editor.
			FileStoreEditorInput input = new FileStoreEditorInput(new LocalFile(file));
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(input, TEXT_EDITOR_ID);

		}
		catch (Exception ex) {
			// Any failure, including opening the editor, ends here without rethrowing.
			MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.TextEditorAction_10, ex.getMessage());
			Activator.error(Messages.TextEditorAction_11, ex);
		}
		return null;
	}
}
