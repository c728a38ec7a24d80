// Stands in for the host designer: the right-click menu of a node, built from its level's technology data.
package com.stambia.designer.standin;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PropertyPage;

import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.custom.IExecute;
import com.stambia.tech.Level;
import com.stambia.tech.MenuEntry;
import com.zenriza.md.ui.editor.ui.MdPropertyPage;
import com.zenriza.md.ui.editor.ui.MdWizard;

/**
 * Lists the wizards, actions and property pages of the node's level. A new-child wizard runs on a
 * child node created through the editing domain (removed again when the wizard is cancelled); an
 * action is an IExecute run with the level's configuration and params (a param named xPathResult
 * holds an XPath evaluated on the node); the pages show in one properties dialog.
 */
final class NodeMenu {

	private static final String PLUGIN_ID = "com.zenriza.metadata";

	private NodeMenu() {
	}

	static void fill(IMenuManager menu, MdNode node, MetadataFile file, Shell shell) {
		Level level = node.getLevel();
		if (level == null) {
			Action none = new Action("No technology for " + node.getDefType()) {
			};
			none.setEnabled(false);
			menu.add(none);
			return;
		}
		for (MenuEntry entry : level.getWizards()) {
			menu.add(new Action(entry.getLabel()) {
				@Override
				public void run() {
					guarded(shell, entry.getLabel(), () -> runWizard(entry, node, file, shell));
				}
			});
		}
		if (!level.getActions().isEmpty()) {
			menu.add(new Separator());
		}
		for (MenuEntry entry : level.getActions()) {
			menu.add(new Action(entry.getLabel()) {
				@Override
				public void run() {
					guarded(shell, entry.getLabel(), () -> runAction(entry, node, shell));
				}
			});
		}
		if (!level.getPages().isEmpty()) {
			menu.add(new Separator());
			menu.add(new Action("Properties...") {
				@Override
				public void run() {
					guarded(shell, "Properties", () -> openProperties(level.getPages(), node, shell));
				}
			});
		}
		menu.add(new Separator());
		menu.add(new Action(ResolveExternalValue.TITLE + "...") {
			@Override
			public void run() {
				guarded(shell, ResolveExternalValue.TITLE, () -> ResolveExternalValue.run(shell));
			}
		});
	}

	private static void runWizard(MenuEntry entry, MdNode node, MetadataFile file, Shell shell) throws Exception {
		MdWizard wizard = (MdWizard) newInstance(entry);
		MdNode target = node;
		if (entry.getChild() != null) {
			target = MdFactory.eINSTANCE.createMdNode();
			target.setDefType(entry.getChild());
			target.setId(EcoreUtil.generateUUID());
			execute(file, AddCommand.create(file.getDomain(), node, MdPackage.eINSTANCE.getMdNode_Node(), target));
		}
		wizard.setNode(target);
		wizard.setCreation(target != node);
		boolean done = false;
		try {
			done = new WizardDialog(shell, wizard).open() == Window.OK;
		} finally {
			if (!done && target != node && target.eContainer() == node) {
				execute(file, RemoveCommand.create(file.getDomain(), node, MdPackage.eINSTANCE.getMdNode_Node(), target));
			}
		}
	}

	private static void runAction(MenuEntry entry, MdNode node, Shell shell) throws Exception {
		Map<String, String> params = new LinkedHashMap<>(entry.getParams());
		if (params.containsKey("xPathResult")) {
			params.put("xPathResult", node.evaluate(params.get("xPathResult")));
		}
		Object result = ((IExecute) newInstance(entry)).run(node, entry.getConfiguration(), params);
		if (result instanceof String) {
			new TextDialog(shell, entry.getLabel(), (String) result).open();
		} else if (result instanceof Connection) {
			try (Connection connection = (Connection) result) {
				MessageDialog.openInformation(shell, entry.getLabel(),
						"Connected to " + connection.getMetaData().getURL() + "; the connection is now closed.");
			}
		}
	}

	private static void openProperties(List<MenuEntry> pages, MdNode node, Shell shell) throws Exception {
		PreferenceManager manager = new PreferenceManager();
		IAdaptable element = new IAdaptable() {
			@Override
			public <T> T getAdapter(Class<T> adapter) {
				return adapter.isInstance(node) ? adapter.cast(node) : null;
			}
		};
		for (MenuEntry entry : pages) {
			PropertyPage page = (PropertyPage) newInstance(entry);
			if (page instanceof MdPropertyPage && !((MdPropertyPage) page).isAvailable(node)) {
				continue;
			}
			page.setElement(element);
			page.setTitle(entry.getLabel());
			manager.addToRoot(new PreferenceNode(entry.getClassName() + "#" + entry.getLabel(), page));
		}
		PreferenceDialog dialog = new PreferenceDialog(shell, manager);
		dialog.create();
		dialog.getShell().setText("Properties of " + node.getName());
		dialog.open();
	}

	private static void execute(MetadataFile file, Command command) {
		file.getDomain().getCommandStack().execute(command);
	}

	private static Object newInstance(MenuEntry entry) throws Exception {
		return Class.forName(entry.getClassName(), true, NodeMenu.class.getClassLoader()).getDeclaredConstructor()
				.newInstance();
	}

	private interface Job {
		void run() throws Exception;
	}

	private static void guarded(Shell shell, String title, Job job) {
		try {
			job.run();
		} catch (Throwable t) {
			error(shell, title, t);
		}
	}

	/** Shows the error (with its causes) in an error dialog and prints it on the console log. */
	static void error(Shell shell, String title, Throwable t) {
		while (t instanceof InvocationTargetException && t.getCause() != null) {
			t = t.getCause();
		}
		t.printStackTrace();
		MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.ERROR, t.toString(), t);
		for (Throwable c = t; c != null && c != c.getCause(); c = c.getCause()) {
			status.add(new Status(IStatus.ERROR, PLUGIN_ID, c.toString()));
		}
		ErrorDialog.openError(shell, title, String.valueOf(t.getMessage()), status);
	}
}
