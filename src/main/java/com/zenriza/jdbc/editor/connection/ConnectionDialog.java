/*
 * A title-area dialog that edits a JDBC connection definition kept by a ConnectionController built
 * from a metadata node, and lets the user test that connection. createDialogArea lays out the form
 * (name, module, driver, URL, login and password, auto-commit) and a connect/disconnect panel.
 * hookListeners then binds each widget to a ConnectionBean property through JFace data binding and
 * wires the cascading lists: choosing a module reloads drivers, and choosing a module or driver
 * reloads sample URLs. Every bound model change re-runs controller validation and shows its
 * message as the dialog error. Pressing OK also calls applyChanges, and close disposes the
 * controller.
 */
package com.zenriza.jdbc.editor.connection;

import com.zenriza.addons.Messages;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.core.module.IModuleService.IModule;
import com.zenriza.libraries.management.ui.wizard.ModuleWizard;
import com.stambia.md.MdNode;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.typed.PojoProperties;
import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

public class ConnectionDialog extends TitleAreaDialog {

	/**
	 * Width hint in pixels shared by the name, driver, URL, login and password fields.
	 */
	private static final int SIZING_TEXT_FIELD_WIDTH = 250;

	private String title, message;

	/**
	 * Owns the ConnectionBean that every binding targets; it is created per dialog and disposed in
	 * close.
	 */
	ConnectionController controller;

	private Text name;

	private Text login;

	private Text password;

	/**
	 * Holds the login and password rows so that hideAuthentificationArea can hide both at once.
	 */
	private Composite authentificationComposite;

	private CCombo module;

	private CCombo driver;

	private CCombo url;

	private Button autoCommit;

	private Label connectedStatus;

	private Button connect;

	private Button disconnect;

	/**
	 * The controller is built here so module and driver names are already available when
	 * createDialogArea runs.
	 */
	public ConnectionDialog(Shell parentShell, String title, String message, MdNode mdNode) {
		super(parentShell);
		this.title = title;
		this.message = message;
		this.controller = new ConnectionController(mdNode);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createContents(Composite parent) {
		// The title area exists only after super.createContents, so title and message are applied
		// afterwards; null values keep the defaults.
		Control contents = super.createContents(parent);
		if (title != null)
			setTitle(title);
		if (message != null)
			setMessage(message);
		return contents;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The OK button exists only once super.createButtonsForButtonBar has run, so the listener
		// is added after that call.
		getButton(Dialog.OK).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				controller.applyChanges();
			}
		});
	}

	/**
	 * Public entry point that builds the same form, including its bindings and listeners, inside a
	 * caller-supplied composite.
	 */
	public Control createDialog(Composite parent) {
		return createDialogArea(parent);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The form goes into composite, while the connection panel is added directly to
		// parentComposite below it.
		Composite parentComposite = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(parentComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setFont(parentComposite.getFont());

		// Three-column grid: label, field, and a third column used only by the module create
		// button; the other fields span two columns.
		Composite nameGroup = new Composite(composite, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginWidth = 10;
		nameGroup.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		nameGroup.setLayoutData(data);

		Label nameLabel = new Label(nameGroup, SWT.WRAP);
		nameLabel.setText(Messages.ConnectionDialog_0);
		name = new Text(nameGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		name.setLayoutData(data);

		Label moduleLabel = new Label(nameGroup, SWT.WRAP);
		moduleLabel.setText(Messages.ConnectionDialog_1);
		module = new CCombo(nameGroup, SWT.BORDER);
		List<String> moduleNames = controller.getModuleNames();
		module.setItems(moduleNames.toArray(new String[moduleNames.size()]));
		data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		module.setLayoutData(data);
		// Opens a ModuleWizard preset with the currently chosen module, if the module service can
		// resolve it.
		Button create = new Button(nameGroup, SWT.PUSH);
		create.setText(Messages.ConnectionDialog_2);
		create.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String moduleName = controller.getBean().getModule();
				// A failed module lookup is only logged, and the wizard then opens with a null
				// descriptor.
				IModule currentModule = null;
				try {
					currentModule = PlatformUI.getWorkbench().getService(IModuleService.class).getModule(moduleName);
				} catch (Exception ex) {
					LogManager.getLogger(getClass()).warn("Error while getting module {}", moduleName, ex);
				}
				ModuleWizard wizard = new ModuleWizard(controller.getBean().getModuleFilters(),
						currentModule == null ? null : currentModule.getDescriptor(), false, false);
				WizardDialog dialog = new WizardDialog(getShell(), wizard);
				dialog.setPageSize(800, 600);
				if (dialog.open() == Dialog.OK) {
					try {
						// After the wizard finishes, the module list is reloaded so the new module
						// is selectable before it is selected.
						List<String> moduleNames = controller.getModuleNames();
						ConnectionDialog.this.module.setItems(moduleNames.toArray(new String[moduleNames.size()]));
						ConnectionDialog.this.module.setText(wizard.getResult().getName());
						controller.getBean().setModule(wizard.getResult().getName());
						// setText does not send a Selection event, so one is fired by hand to run
						// the driver and URL refresh listeners; handleChange then revalidates.
						ConnectionDialog.this.module.notifyListeners(SWT.Selection, new Event());
						handleChange();
					} catch (Exception ex) {
						MessageDialog.openError(getShell(), "Create Module",
								"Failed to create the modole : " + ex.getMessage());
					}
				}
			}
		});

		Label driverLabel = new Label(nameGroup, SWT.WRAP);
		driverLabel.setText(Messages.ConnectionDialog_3);
		driver = new CCombo(nameGroup, SWT.SINGLE | SWT.BORDER);
		// Spans two columns so the driver combo lines up with the fields that have no button.
		GridData gd_driver = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		gd_driver.widthHint = SIZING_TEXT_FIELD_WIDTH;
		driver.setLayoutData(gd_driver);

		Label urlLabel = new Label(nameGroup, SWT.WRAP);
		urlLabel.setText(Messages.ConnectionDialog_4);
		url = new CCombo(nameGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		url.setLayoutData(data);

		// Empty filler label occupying the first column so the following composite begins in the
		// second column.
		new Label(nameGroup, SWT.NONE);
		Composite connectionPropertiesComposite = new Composite(nameGroup, SWT.NONE);
		connectionPropertiesComposite.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, false, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 0;
		connectionPropertiesComposite.setLayout(gridLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		connectionPropertiesComposite.setLayoutData(data);

		// Spans all three columns and has its own three-column grid, so login and password align
		// with the fields above.
		authentificationComposite = new Composite(nameGroup, SWT.NONE);
		gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		authentificationComposite.setLayout(gridLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.horizontalAlignment = SWT.FILL;
		data.verticalAlignment = SWT.BEGINNING;
		data.grabExcessHorizontalSpace = true;
		authentificationComposite.setLayoutData(data);
		Label loginLabel = new Label(authentificationComposite, SWT.WRAP);
		loginLabel.setText(Messages.ConnectionDialog_5);
		login = new Text(authentificationComposite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		login.setLayoutData(data);
		Label passwordLabel = new Label(authentificationComposite, SWT.WRAP);
		passwordLabel.setText(Messages.ConnectionDialog_6);
		password = new Text(authentificationComposite, SWT.BORDER);
		// Masks typed characters; the binding still passes the real text to the bean.
		password.setEchoChar('*');
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		password.setLayoutData(data);

		new Label(nameGroup, SWT.NONE);
		connectionPropertiesComposite = new Composite(nameGroup, SWT.NONE);
		connectionPropertiesComposite.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, false, false));
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 0;
		connectionPropertiesComposite.setLayout(gridLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		connectionPropertiesComposite.setLayoutData(data);

		autoCommit = new Button(connectionPropertiesComposite, SWT.CHECK);
		autoCommit.setToolTipText(Messages.ConnectionDialog_7);
		autoCommit.setText(Messages.ConnectionDialog_8);
		// Fixed 158-pixel width, the same width used for the connect and disconnect buttons.
		data = new GridData(158, SWT.DEFAULT);
		autoCommit.setLayoutData(data);

		Composite connectionGroup = new Composite(parentComposite, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 1;
		// A 250-pixel side margin narrows the status label and buttons toward the middle of the
		// dialog.
		layout.marginWidth = 250;
		connectionGroup.setLayout(layout);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		connectionGroup.setLayoutData(data);

		connectedStatus = new Label(connectionGroup, SWT.NONE);
		connectedStatus.setText(Messages.CreateAliasDlg2_0);

		connect = new Button(connectionGroup, SWT.NONE);
		data = new GridData(158, SWT.DEFAULT);
		connect.setLayoutData(data);
		connect.setText(Messages.CreateAliasDlg2_1);

		disconnect = new Button(connectionGroup, SWT.NONE);
		data = new GridData(158, SWT.DEFAULT);
		disconnect.setLayoutData(data);
		disconnect.setText(Messages.CreateAliasDlg2_2);
		// Disconnect stays disabled until a connection succeeds.
		disconnect.setEnabled(false);

		// Must run last because the listeners and bindings reference every widget created above.
		hookListeners();

		return composite;
	}

	private void hookListeners() {
		// If the controller offers no drivers, the bean's default product driver is added so the
		// combo always has one item.
		List<String> driverNames = controller.getDriverNames();
		if (driverNames.isEmpty()) {
			driverNames.add(controller.getBean().getDefaultProductDriver());
		}
		driver.setItems(driverNames.toArray(new String[driverNames.size()]));

		// With the default update strategies each bindValue first copies the bean value into the
		// widget, then pushes widget edits back to the bean.
		DataBindingContext ctx = new DataBindingContext();
		// Binding Name
		IObservableValue target = WidgetProperties.text(SWT.Modify).observe(name);
		IObservableValue model = PojoProperties.value(ConnectionBean.class, "name").observe(controller.getBean());
		ctx.bindValue(target, model);

		//Binding AutoCommit
		target = WidgetProperties.buttonSelection().observe(autoCommit);
		model = PojoProperties.value(ConnectionBean.class, "autoCommit").observe(controller.getBean());
		ctx.bindValue(target, model);

		// Binding Module
		target = WidgetProperties.text().observe(module);
		model = PojoProperties.value(ConnectionBean.class, "module").observe(controller.getBean());
		ctx.bindValue(target, model);

		target = WidgetProperties.ccomboSelection().observe(module);
		model = PojoProperties.value(ConnectionBean.class, "module").observe(controller.getBean());
		ctx.bindValue(target, model);
		// Binding Driver
		target = WidgetProperties.text().observe(driver);
		model = PojoProperties.value(ConnectionBean.class, "driver").observe(controller.getBean());
		ctx.bindValue(target, model);
		// Registered before refreshURLListener, so on a module selection the driver list is
		// refilled before the URL refresh reads driver.getText().
		module.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List<String> driverNames = controller.getDriverNames();
				if (driverNames.isEmpty()) {
					driverNames.add(controller.getBean().getDefaultProductDriver());
				}
				driver.setItems(driverNames.toArray(new String[driverNames.size()]));
				driver.select(0);
			}
		});
		SelectionAdapter refreshURLListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Example: if getSampleURL returns an empty list, the combo holds just the bean's
				// default product URL and that item is selected.
				url.removeAll();
				List<String> urls = controller.getSampleURL(module.getText(), driver.getText());
				if (urls.isEmpty()) {
					urls.add(controller.getBean().getDefaultProductUrl());
				}
				url.setItems(urls.toArray(new String[urls.size()]));
				url.select(0);
			}
		};

		driver.addSelectionListener(refreshURLListener);
		module.addSelectionListener(refreshURLListener);

		target = WidgetProperties.ccomboSelection().observe(driver);
		model = PojoProperties.value(ConnectionBean.class, "driver").observe(controller.getBean());
		ctx.bindValue(target, model);
		// Binding Login
		target = WidgetProperties.text(SWT.Modify).observe(login);
		model = PojoProperties.value(ConnectionBean.class, "login").observe(controller.getBean());
		ctx.bindValue(target, model);

		// Binding Password
		target = WidgetProperties.text(SWT.Modify).observe(password);
		model = PojoProperties.value(ConnectionBean.class, "password").observe(controller.getBean());
		ctx.bindValue(target, model);

		// Binding Url
		target = WidgetProperties.text().observe(url);
		model = PojoProperties.value(ConnectionBean.class, "url").observe(controller.getBean());
		ctx.bindValue(target, model);
		target = WidgetProperties.ccomboSelection().observe(url);
		model = PojoProperties.value(ConnectionBean.class, "url").observe(controller.getBean());
		ctx.bindValue(target, model);

		// state is 0 before the attempt, 1 after success and -1 after failure; fields are used
		// because the inner runnable cannot assign local variables.
		connect.addSelectionListener(new SelectionAdapter() {
			int state = 0;
			Throwable exception = null;

			@Override
			public void widgetSelected(SelectionEvent e) {
				state = 0;
				exception = null;
				try {
					// Runs controller.connect in a forked, cancelable progress dialog; failures
					// inside the runnable are recorded rather than thrown, so the outer catch
					// mainly sees interruption or failures of the dialog itself.
					new ProgressMonitorDialog(getShell()).run(true, true, new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException, InterruptedException {
							try {
								controller.connect();
								state = 1;
							} catch (Exception e1) {
								exception = e1;
								state = -1;
							}
						}
					});
				} catch (Exception e1) {
					// Restores the interrupt flag that catching InterruptedException clears.
					if (e1 instanceof InterruptedException)
						Thread.currentThread().interrupt();
					state = -1;
					exception = e1;
				}
				// On success the subclass hook runs first, then the status text and button states
				// switch; a state still at 0 changes nothing.
				if (state == 1) {
					handleConnectionOk();
					connectedStatus.setText(Messages.CreateAliasDlg2_7);
					disconnect.setEnabled(true);
					connect.setEnabled(false);
				} else if (state == -1) {
					connectedStatus.setText(Messages.CreateAliasDlg2_8);
					// Logs, shows and blocks on the error, attaching the cause when one exists, so
					// a wrapped driver exception reports the underlying error.
					StatusManager
							.getManager().handle(
									new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", exception.getMessage(),
											exception.getCause() == null ? exception : exception.getCause()),
									StatusManager.LOG | StatusManager.SHOW | StatusManager.BLOCK);
				}
			}
		});

		// Closes the controller's connection only when it is open, then swaps the button states
		// and calls the subclass hook; any failure leaves the buttons as they were and reports the
		// error.
		disconnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					Connection connection = getController().getConnection();
					if (connection != null && !connection.isClosed())
						connection.close();

					connectedStatus.setText(Messages.CreateAliasDlg2_3);
					disconnect.setEnabled(false);
					connect.setEnabled(true);
					handleDisconnectionOk();
				} catch (Exception e1) {
					connectedStatus.setText(Messages.CreateAliasDlg2_4);
					StatusManager.getManager().handle(
							new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", Messages.ConnectionDialog_19, e1),
							StatusManager.LOG | StatusManager.SHOW | StatusManager.BLOCK);
				}
			}
		});
		// One shared listener turns any model change into a validation pass.
		IChangeListener changeListener = new IChangeListener() {
			public void handleChange(ChangeEvent event) {
				ConnectionDialog.this.handleChange();
			}
		};
		// Attached to the model side of every binding created above; right after the loop the
		// listener is called once directly so the dialog opens with its validation state already
		// shown.
		for (Binding b : ctx.getBindings()) {
			b.getModel().addChangeListener(changeListener);
		}

		// Run an initial validation
		changeListener.handleChange(new ChangeEvent(model));

	}

	/**
	 * controller.validate signals problems by throwing; its message becomes the dialog error, and
	 * a clean pass clears it.
	 */
	private void handleChange() {
		try {
			controller.validate();
			setErrorMessage(null);
		} catch (Exception ex) {
			setErrorMessage(ex.getMessage());
		}
	}

	/**
	 * Disposes the controller before the normal close.
	 */
	@Override
	public boolean close() {
		controller.dispose();
		return super.close();
	}

	/**
	 * Gives listeners and subclasses access to the controller, its bean and its live connection.
	 */
	public ConnectionController getController() {
		return controller;
	}

	// Hook for subclasses, called after a successful connection
	protected void handleConnectionOk() {

	}

	// Hook for subclasses, called after a successful disconnection
	protected void handleDisconnectionOk() {

	}

	/**
	 * Hides the login area and excludes it from the grid layout so a later layout gives it no
	 * space.
	 */
	public void hideAuthentificationArea() {
		authentificationComposite.setVisible(false);
		((GridData) authentificationComposite.getLayoutData()).exclude = true;
	}

	/**
	 * Does nothing before the form is built, because url is still null then; the combo shows the
	 * raw URL while the bean receives the evaluated one.
	 */
	public void resetUrl(String rawUrl, String evaluatedUrl) {
		if (url != null) {
			url.removeAll();
			url.add(rawUrl);
			url.select(0);
			// setUrl runs last, so the bean ends with the evaluated URL even if the combo changes
			// above pushed the raw text into it.
			controller.getBean().setUrl(evaluatedUrl);
		}
	}

}
