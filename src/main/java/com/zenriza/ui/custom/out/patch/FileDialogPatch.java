package com.zenriza.ui.custom.out.patch;

import org.eclipse.swt.widgets.FileDialog;

/** Works around save dialogs that return a file name without the extension of the chosen filter. */
public final class FileDialogPatch {

	private FileDialogPatch() {
	}

	/**
	 * The file name with the extension of the dialog's selected filter (e.g. ".xsd" for "*.xsd")
	 * when it has no extension; null stays null.
	 */
	public static String addFileExtensionIfRequired(String file, FileDialog dialog) {
		if (file == null) {
			return null;
		}
		String[] filters = dialog.getFilterExtensions();
		int index = dialog.getFilterIndex();
		if (filters == null || index < 0 || index >= filters.length) {
			return file;
		}
		String filter = filters[index].split(";")[0].trim(); //$NON-NLS-1$
		int dot = filter.lastIndexOf('.');
		String name = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
		if (dot < 0 || filter.endsWith(".*") || name.contains(".")) { //$NON-NLS-1$ //$NON-NLS-2$
			return file;
		}
		return file + filter.substring(dot);
	}
}
