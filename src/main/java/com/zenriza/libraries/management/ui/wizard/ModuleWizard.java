/*
 * Collects a module name, a base module and jar files on a single page, then on Finish asks the
 * workbench's IModuleService to create the module and keeps its descriptor for getResult. The
 * page's widgets and the jars list are fields of the wizard, so performFinish reads what the page
 * built and relies on createControl having run. One shared update routine rebuilds the list widget
 * from jars and sets the page's completeness after each add, remove or name edit.
 */
package com.zenriza.libraries.management.ui.wizard;

import com.zenriza.engine.core.module.IModuleService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Makes a driver module from jars the user picks: its name, its base module (one of the filters,
 * the given module's at the start) and its jars. Its caller passes false for edit and copyJars.
 */
public class ModuleWizard extends Wizard {

	/**
	 * The combo's items, in the filters' iteration order.
	 */
	private final List<String> baseModules;
	private final IModuleService.IModuleDescriptor from;
	/**
	 * Chosen jars in pick order; the list widget mirrors it row for row, which the Remove handler
	 * relies on.
	 */
	private final List<File> jars = new ArrayList<>();
	private IModuleService.IModuleDescriptor result;
	private Text name;
	private Combo baseModule;

	public ModuleWizard(Collection<String> baseModuleFilters, IModuleService.IModuleDescriptor from, boolean edit, boolean copyJars) {
		this.baseModules = new ArrayList<>(baseModuleFilters);
		this.from = from;
		setWindowTitle("Module"); //$NON-NLS-1$
	}

	@Override
	public void addPages() {
		addPage(new WizardPage("module") { //$NON-NLS-1$
			{
				setTitle("New module"); //$NON-NLS-1$
				setDescription("The module's name and the jars of its JDBC driver"); //$NON-NLS-1$
				// Finish stays disabled until update has seen a name and at least one jar.
				setPageComplete(false);
			}

			@Override
			public void createControl(Composite parent) {
				Composite c = new Composite(parent, SWT.NONE);
				c.setLayout(new GridLayout(3, false));
				new Label(c, SWT.NONE).setText("Name:"); //$NON-NLS-1$
				name = new Text(c, SWT.BORDER);
				name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				new Label(c, SWT.NONE).setText("Base module:"); //$NON-NLS-1$
				baseModule = new Combo(c, SWT.READ_ONLY);
				baseModule.setItems(baseModules.toArray(new String[0]));
				baseModule.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				// indexOf gives -1 when there is no module or its base module is not among the
				// filters; max turns that into the first item.
				int i = from == null ? -1 : baseModules.indexOf(from.getBaseModule());
				baseModule.select(Math.max(i, 0));
				Label l = new Label(c, SWT.NONE);
				l.setText("Jars:"); //$NON-NLS-1$
				l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
				org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(c, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
				list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
				Button add = new Button(c, SWT.PUSH);
				add.setText("Add jars..."); //$NON-NLS-1$
				add.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
				// Empty cell so Remove lands in the third column under Add, beside the list that
				// spans two rows.
				new Label(c, SWT.NONE);
				Button remove = new Button(c, SWT.PUSH);
				remove.setText("Remove"); //$NON-NLS-1$
				remove.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
				Runnable update = () -> {
					list.removeAll();
					jars.forEach(j -> list.add(j.getAbsolutePath()));
					String n = name.getText().trim();
					String error = n.isEmpty() ? "Give the module a name" //$NON-NLS-1$
							: jars.isEmpty() ? "Add the driver's jars" : null; //$NON-NLS-1$
					// An empty name keeps the page incomplete but shows no message, so a fresh
					// page opens without an error; once a name is typed, missing jars are
					// reported.
					setErrorMessage(n.isEmpty() ? null : error);
					setPageComplete(error == null);
				};
				add.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						FileDialog d = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
						d.setFilterExtensions(new String[] { "*.jar" }); //$NON-NLS-1$
						if (d.open() != null) {
							for (String f : d.getFileNames()) {
								// getFileNames gives bare names relative to the dialog's folder,
								// so each is joined to getFilterPath; a jar picked twice is added
								// twice.
								jars.add(new File(d.getFilterPath(), f));
							}
							update.run();
						}
					}
				});
				remove.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						int[] selected = list.getSelectionIndices();
						// Removes from the highest index down so earlier removals do not shift
						// those still to go: a selection of 1 and 3 removes 3, then 1.
						for (int k = selected.length - 1; k >= 0; k--) {
							jars.remove(selected[k]);
						}
						update.run();
					}
				});
				name.addModifyListener(e -> update.run());
				update.run();
				setControl(c);
			}
		});
	}

	@Override
	public boolean performFinish() {
		try {
			IModuleService service = PlatformUI.getWorkbench().getService(IModuleService.class);
			result = service.createModule(name.getText().trim(), baseModule.getText(), jars).getDescriptor();
			return true;
		} catch (Exception e) {
			((WizardPage) getPages()[0]).setErrorMessage(e.getMessage());
			return false;
		}
	}

	/** The module made on Finish. */
	public IModuleService.IModuleDescriptor getResult() {
		return result;
	}
}
