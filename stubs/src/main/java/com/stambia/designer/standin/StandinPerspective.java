// Stands in for the host designer: the window layout (metadata tree, editor area, Console view).
package com.stambia.designer.standin;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

public class StandinPerspective implements IPerspectiveFactory {

	public static final String ID = "com.stambia.designer.standin.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editors = layout.getEditorArea();
		layout.setEditorAreaVisible(true);
		layout.addView(MetadataView.ID, IPageLayout.LEFT, 0.3f, editors);
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.65f, editors);
		bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW);
	}
}
