// Stands in for the host designer: asks for a value and shows it with its external value references resolved.
package com.stambia.designer.standin;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import com.zenriza.ui.custom.out.services.IExternalValueResolver;

/** Through the IExternalValueResolver service of the OSGi registry, kept once got. */
final class ResolveExternalValue {

	static final String TITLE = "Resolve External Value";

	private static IExternalValueResolver resolver;

	private ResolveExternalValue() {
	}

	static void run(Shell shell) throws Exception {
		InputDialog input = new InputDialog(shell, TITLE,
				"Value (an external value reference is %ext{<resolver>:<key>}):", "", null);
		if (input.open() != Window.OK) {
			return;
		}
		String value = input.getValue();
		IExternalValueResolver service = service();
		String text = service.needResolution(value) ? "Resolved: " + service.resolve(value)
				: "No external value reference: left as is: " + value;
		new TextDialog(shell, TITLE, "Value: " + value + "\n" + text).open();
	}

	private static synchronized IExternalValueResolver service() {
		if (resolver == null) {
			BundleContext context = FrameworkUtil.getBundle(ResolveExternalValue.class).getBundleContext();
			resolver = context.getService(context.getServiceReference(IExternalValueResolver.class));
		}
		return resolver;
	}
}
