package com.zenriza.jdbc.wizard;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.impl.ApplicationFactoryImpl;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.internal.Workbench;
import org.osgi.framework.BundleContext;

import com.semarchy.xdi.designer.core.services.IBaseModuleProvider;
import com.semarchy.xdi.designer.core.services.IModuleClassLoaderProvider;
import com.semarchy.xdi.designer.core.services.ModuleClassLoaderProvider;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdNode;
import com.zenriza.jdbc.TestDatabases;
import com.zenriza.jdbc.editor.Activator;

/**
 * What the screens take from the running designer, in the test JVM: PlatformUI's workbench serving
 * the embedded framework's services (module service, module class loaders, base modules), as the
 * designer's workbench does, and the console plug-in the reverse writes to.
 */
public final class Screens {

	private static boolean started;
	private static Workbench workbench;
	private static ConsolePlugin console;

	private Screens() {
	}

	/** The top node of a fresh copy of the sample, its database and the workbench services started. */
	public static synchronized MdNode open(String sample) throws Exception {
		MdNode top = TestDatabases.open(sample);
		if (!started) {
			BundleContext bc = Activator.getDefault().getBundle().getBundleContext();
			IModuleClassLoaderProvider modules = new ModuleClassLoaderProvider();
			bc.registerService(IModuleClassLoaderProvider.class, modules, null);
			bc.registerService(IBaseModuleProvider.class, IBaseModuleProvider.STANDARD, null);
			E4InjectorHelper.register(IModuleClassLoaderProvider.class, modules);
			IEclipseContext ctx = EclipseContextFactory.getServiceContext(bc).createChild();
			ctx.set(IExtensionRegistry.class, (IExtensionRegistry) Proxy.newProxyInstance(Screens.class.getClassLoader(),
					new Class<?>[] { IExtensionRegistry.class }, (p, m, a) -> null));
			Constructor<Workbench> c = Workbench.class.getDeclaredConstructor(Display.class, WorkbenchAdvisor.class,
					MApplication.class, IEclipseContext.class);
			c.setAccessible(true);
			MApplication app = ApplicationFactoryImpl.eINSTANCE.createApplication();
			app.setContext(ctx);
			started = true;
			workbench = c.newInstance(Display.getDefault(), new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return null;
				}
			}, app, ctx);
			List<IConsole> consoles = new ArrayList<>();
			IConsoleManager manager = (IConsoleManager) Proxy.newProxyInstance(Screens.class.getClassLoader(),
					new Class<?>[] { IConsoleManager.class }, (p, m, a) -> {
						if (m.getName().equals("addConsoles")) {
							consoles.addAll(List.of((IConsole[]) a[0]));
						}
						return m.getName().equals("getConsoles") ? consoles.toArray(new IConsole[0]) : null;
					});
			console = new ConsolePlugin() {
				@Override
				public IConsoleManager getConsoleManager() {
					return manager; // the consoles, none shown
				}
			};
			DisplayDefault.install();
		}
		put(Workbench.class, "instance", workbench);
		put(ConsolePlugin.class, "fgPlugin", console);
		return top;
	}

	/** Takes the workbench and the console plug-in away again, for the tests of other screens. */
	public static void close() throws Exception {
		put(Workbench.class, "instance", null);
		put(ConsolePlugin.class, "fgPlugin", null);
	}

	private static void put(Class<?> type, String field, Object value) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The first control of that type under c whose text (for buttons) is the given one, else null. */
	public static <T extends Control> T find(Control c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || c instanceof Button && text.equals(((Button) c).getText()))) {
			return type.cast(c);
		}
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The data binding realm of the display, the default as in the workbench. */
	private abstract static class DisplayDefault extends Realm {
		static void install() {
			setDefault(DisplayRealm.getRealm(Display.getDefault()));
		}
	}

	/** Every control of that type under c, in tree order. */
	public static <T extends Control> List<T> all(Control c, Class<T> type, List<T> into) {
		if (type.isInstance(c)) {
			into.add(type.cast(c));
		}
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				all(child, type, into);
			}
		}
		return into;
	}

	/** Checks or unchecks the tree's item of that text as a click on its box does. */
	public static void check(Tree tree, String text, boolean checked) {
		for (TreeItem item : tree.getItems()) {
			if (text.equals(item.getText())) {
				item.setChecked(checked);
				Event e = new Event();
				e.detail = SWT.CHECK;
				e.item = item;
				tree.notifyListeners(SWT.Selection, e);
				return;
			}
		}
		throw new AssertionError(text + " is not in the tree");
	}

	/** Runs the display's pending events. */
	public static void flush() {
		while (Display.getDefault().readAndDispatch()) {
			// next
		}
	}

	/** Runs the display until every job has ended (the reverse jobs, the console's). */
	public static void awaitJobs() throws InterruptedException {
		for (int i = 0; i < 6000 && !Job.getJobManager().isIdle(); i++) {
			flush();
			Thread.sleep(10);
		}
		flush();
	}

	/** A wizard dialog whose Next and Finish buttons a test presses. */
	public static class Dialog extends WizardDialog {
		public Dialog(IWizard wizard) {
			super(new Shell(Display.getDefault()), wizard);
			create();
		}

		public void next() {
			nextPressed();
			flush();
		}

		public void finish() {
			finishPressed();
		}
	}

	/** Sends the button the event its listeners wait for (SWT.Selection or SWT.MouseUp), as a click does. */
	public static void click(Button b, int eventType) {
		if ((b.getStyle() & SWT.CHECK) != 0) {
			b.setSelection(!b.getSelection());
		}
		b.notifyListeners(eventType, new Event());
	}
}
