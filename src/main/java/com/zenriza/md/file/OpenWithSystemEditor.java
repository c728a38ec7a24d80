/*
 * Opens a metadata node's file with the operating system's program for its type, and shows any
 * failure in an error dialog.
 */
package com.zenriza.md.file;

import com.zenriza.addons.Messages;
import com.zenriza.jdbc.editor.Activator;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.exception.ExecuteException;

import java.io.File;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public class OpenWithSystemEditor implements IExecute {

	@Override
	public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
		// The file is found as TextEditorAction finds it, and opened with the system's program for its type.
		MdNode node = (MdNode) object;
		try {
			String fileName = params.get("filePath");
			if (fileName == null || fileName.isEmpty()) {
				// Without a filePath parameter, the path is built from the parent's @path and the
				// node's @physicalName: /data and a.csv give /data/a.csv.
				fileName = node.evaluate("../@path") + "/" + node.evaluate("@physicalName");
			}
			File file = new File(fileName);
			// Launching is tried only for an existing regular file; a missing file and a failed
			// launch both get the same error dialog.
			if (!file.isFile() || !Program.launch(file.getAbsolutePath())) {
				MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.TextEditorAction_10, Messages.TextEditorAction_11 + ": " + file.getAbsolutePath());
			}
		}
		catch (Exception ex) {
			MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.TextEditorAction_10, ex.getMessage());
			Activator.error(Messages.TextEditorAction_11, ex);
		}
		return null;
	}
}
