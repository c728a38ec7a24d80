package com.zenriza.jdbc.wizard;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.impl.ApplicationFactoryImpl;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.internal.Workbench;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import com.semarchy.xdi.designer.core.services.IBaseModuleProvider;
import com.semarchy.xdi.designer.core.services.IModuleClassLoaderProvider;
import com.semarchy.xdi.designer.core.services.ModuleClassLoaderProvider;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdNode;
import com.zenriza.addons.udf.Platform4Tests;
import com.zenriza.jdbc.TestDatabases;

/**
 * What the screens take from the running designer, in the test JVM: PlatformUI's workbench serving
 * the embedded framework's services (module service, module class loaders, base modules), as the
 * designer's workbench does, and the console plug-in the reverse writes to.
 */
public final class Screens {

	private static boolean started;
	private static Workbench workbench;
	private static IEclipseContext context;
	private static ConsolePlugin console;

	private Screens() {
	}

	/** The top node of a fresh copy of the sample, its database and the workbench services started. */
	public static synchronized MdNode open(String sample) throws Exception {
		MdNode top = TestDatabases.open(sample);
		start();
		return top;
	}

	/** The workbench services started, without a database: for the screens and actions of files. */
	public static synchronized void start() throws Exception {
		if (!started) {
			Platform4Tests.start();
			BundleContext bc = FrameworkUtil.getBundle(Platform.class).getBundleContext();
			IModuleClassLoaderProvider modules = new ModuleClassLoaderProvider();
			bc.registerService(IModuleClassLoaderProvider.class, modules, null);
			bc.registerService(IBaseModuleProvider.class, IBaseModuleProvider.STANDARD, null);
			E4InjectorHelper.register(IModuleClassLoaderProvider.class, modules);
			IEclipseContext ctx = EclipseContextFactory.getServiceContext(bc).createChild();
			context = ctx;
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
	}

	/**
	 * Gives the started workbench an active window on a shell of its own, whose page keeps the editors
	 * opened on it: {input, editor id} each, none shown.
	 */
	public static List<Object[]> editors() throws Exception {
		List<Object[]> opened = new ArrayList<>();
		Shell shell = new Shell(Display.getDefault());
		IWorkbenchPage page = proxy(IWorkbenchPage.class, (m, a) -> {
			if (m.equals("openEditor")) {
				opened.add(new Object[] { a[0], a[1] });
			}
			return null;
		});
		IWorkbenchWindow window = proxy(IWorkbenchWindow.class, (m, a) -> m.equals("getActivePage") ? page : m.equals("getShell") ? shell : null);
		context.set(IPresentationEngine.class, proxy(IPresentationEngine.class, (m, a) -> null));
		put(workbench, "windowWhileInit", window);
		put(workbench, "initializationDone", true);
		return opened;
	}

	private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return type.cast(Proxy.newProxyInstance(Screens.class.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getName().equals("hashCode") ? System.identityHashCode(p)
						: m.getName().equals("equals") ? (Object) (p == a[0]) : answer.apply(m.getName(), a)));
	}

	/** Takes the workbench (and its window) and the console plug-in away again, for the tests of other screens. */
	public static void close() throws Exception {
		if (workbench != null) {
			put(workbench, "windowWhileInit", null);
			put(workbench, "initializationDone", false);
		}
		put(Workbench.class, "instance", null);
		put(ConsolePlugin.class, "fgPlugin", null);
	}

	private static void put(Object target, String field, Object value) throws Exception {
		Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(field);
		f.setAccessible(true);
		f.set(target instanceof Class ? null : target, value);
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

	/** The texts of the labels of the dialogs the action opens, each closed once read. */
	public static List<String> dialogs(Callable<?> action) throws Exception {
		Display display = Display.getDefault();
		List<Shell> before = List.of(display.getShells());
		List<String> texts = new ArrayList<>();
		Runnable close = new Runnable() {
			@Override
			public void run() {
				for (Shell s : display.getShells()) {
					if (!before.contains(s) && s.isVisible()) {
						all(s, Label.class, new ArrayList<>()).stream().map(Label::getText).filter(t -> !t.isEmpty()).forEach(texts::add);
						s.close();
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, close);
		try {
			action.call();
		} finally {
			display.timerExec(-1, close);
		}
		return texts;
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

	/** One line a node of the tree from n, as line writes it, children indented two spaces. */
	public static String dump(MdNode n, Function<MdNode, String> line) {
		StringBuilder b = new StringBuilder();
		dump(n, line, "", b);
		return b.toString();
	}

	private static void dump(MdNode n, Function<MdNode, String> line, String indent, StringBuilder b) {
		b.append(indent).append(line.apply(n)).append('\n');
		for (MdNode c : n.getNode()) {
			dump(c, line, indent + "  ", b);
		}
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
