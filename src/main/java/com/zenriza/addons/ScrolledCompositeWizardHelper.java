/*
 * Wraps wizard page content in a scroll pane. createScrolledComposite builds a filling container
 * that scrolls both ways, and adaptToContent must then be called to attach the content and keep
 * its minimum size current.
 */
package com.zenriza.addons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ScrolledCompositeWizardHelper {

	public static ScrolledComposite createScrolledComposite(Composite parent) {
		
		ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrolled.setLayout(new GridLayout());
		return scrolled;
	}
	
	public static void adaptToContent(ScrolledComposite scrolled, Composite content) {
		
		scrolled.setContent(content);
		scrolled.setExpandVertical(true);
		scrolled.setExpandHorizontal(true);

		scrolled.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle r = scrolled.getClientArea();
				// Measuring at the client width with free height makes the content wrap
				// horizontally, so only a taller result brings up the vertical scrollbar.
				scrolled.setMinSize(content.computeSize(r.width, SWT.DEFAULT));
			}
		});
	}
}
