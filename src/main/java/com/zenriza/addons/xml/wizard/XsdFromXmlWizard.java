/*
 * A one-page wizard lets the user choose a source XML file and a target XSD path, then writes an
 * XSD inferred from that XML when a button is clicked. setNode builds a controller around the
 * given node. The controller's bean holds both paths and the JSON-format flag, and getNode returns
 * the controller's reversed node. Each edit in a path field is copied into the bean and
 * re-validated, and the generate button is enabled only while no error message is set. setNode
 * must run before the page's controls are built, because the listeners read controler.
 */
package com.zenriza.addons.xml.wizard;

import com.zenriza.addons.xml.XmlUtil;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.zenriza.runtime.json.JsonXmlEventReader;
import com.zenriza.ui.custom.out.patch.FileDialogPatch;
import com.stambia.md.MdNode;
import com.stambia.md.util.MdAttributeNativeEvaluator;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;

public class XsdFromXmlWizard extends MdWizard {

	/**
	 * Assigned only in setNode and null until then, so getNode and every page listener need
	 * setNode to have run first.
	 */
	XmlWizardControler controler;

	@Override
	public void setNode(MdNode node) {
		controler = new XmlWizardControler(node);
	}

	@Override
	public MdNode getNode() {
		return controler.getReversedMd();
	}

	@Override
	public boolean performFinish() {
		// Generation is done by the page's button, so finishing the wizard does no extra work and
		// always reports success.
		return true;
	}
	
	/**
	 * Kept as a field so the overridden setErrorMessage can reach it. It is assigned in
	 * createControl, so error messages can only be set once the controls exist.
	 */
	Button generateXsd;
	@Override
	public void addPages() {
		// The page is kept in a local so its title can be set after addPage.
		WizardPage page = null;
		addPage(page = new WizardPage("Xsd from xml") {
			
			@Override
			public void setErrorMessage(String newMessage) {
				super.setErrorMessage(newMessage);
				// Ties validation to the action: the button is enabled exactly when no error is
				// shown.
				generateXsd.setEnabled(newMessage==null);
			}
			
			// The checks run in order and the first failure wins. For example, with the XML path
			// "a.xml" pointing to nothing and an empty XSD path, the empty-XSD message is shown,
			// because that check comes before the file-existence check.
			final void updateErrorMessage() {
				if (controler.getBean().getXmlPath()==null || controler.getBean().getXmlPath().isEmpty()) {
					setErrorMessage(Messages.XsdFromXmlWizard_1);
				}
				else if (controler.getBean().getXsdPath()==null || controler.getBean().getXsdPath().isEmpty()) {
					setErrorMessage(Messages.XsdFromXmlWizard_2);
				}
				else {
					File xmlFile = null;
					// An exception while resolving the path is ignored, so an unresolvable path
					// falls through to the null check and is reported as a missing file.
					try {
						xmlFile = controler.getXMLFile();
					}
					catch (Exception e){}
					
					if (xmlFile==null || !xmlFile.exists() || !xmlFile.isFile()) {
						setErrorMessage(Messages.XsdFromXmlWizard_3);
						return;
					}
					setErrorMessage(null);	
				}
				
			}
			public void createControl(Composite parent) {
				Composite main = new Composite(parent, SWT.NONE);
				main.setLayout(new GridLayout());
				Label l = new Label(main, SWT.WRAP);
				l.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				l.setText(Messages.XsdFromXmlWizard_4);

				Composite c = new Composite(main, SWT.NONE);
				c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				// Three columns make each row a label, a stretching text field and a browse
				// button.
				c.setLayout(new GridLayout(3, false));
				l = new Label(c, SWT.NONE);
				l.setLayoutData(new GridData());
				l.setText(Messages.XsdFromXmlWizard_5);
				final Text xmlPath = new Text(c, SWT.BORDER);
				xmlPath.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				xmlPath.setToolTipText(Messages.XsdFromXmlWizard_6);
				Button browse = new Button(c, SWT.PUSH);
				browse.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
				browse.setText("...");
				browse.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						FileDialog fdlg = new FileDialog(getShell(),SWT.OPEN);
						fdlg.setFilterExtensions(new String[]{"*.xml","*.*"});

						String path = null;
						
						// The dialog opens in the current XML file's folder. If resolving that
						// file fails, the error is logged and shown in a blocking dialog, and no
						// file dialog opens.
						try {
							File f = controler.getXMLFile();
							if (f!=null && f.getParentFile()!=null) {
								path = f.getParentFile().getAbsolutePath();
							}
						}
						catch (Exception ex) {
							StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", Messages.XsdFromXmlWizard_8,ex), StatusManager.LOG | StatusManager.BLOCK);return;
						}
						
						if (path!=null) {fdlg.setFilterPath(path);}
						
						String file = fdlg.open();
						if (file!=null) {
							File xmlFile = new File(file);
							try {
								// Setting the text fires the modify listener, which updates the
								// bean and re-validates. If the helper call throws, the plain
								// absolute path is used instead.
								xmlPath.setText(MdAttributeNativeEvaluator.preserveNatuveEvaluationBlock(getNode(), controler.getBean().getXmlPath(), xmlFile.getAbsolutePath()));
							} catch (Exception e1) {
								xmlPath.setText(xmlFile.getAbsolutePath());
							}
						}
					}
				});
				
				l = new Label(c, SWT.NONE);
				l.setLayoutData(new GridData());
				l.setText(Messages.XsdFromXmlWizard_9);
				
				final Text xsdPath = new Text(c, SWT.BORDER);
				xsdPath.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				xsdPath.setToolTipText(Messages.XsdFromXmlWizard_10);
				browse = new Button(c, SWT.PUSH);
				browse.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
				browse.setText("...");
				browse.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// SAVE mode is used because the target XSD may not exist yet.
						FileDialog fdlg = new FileDialog(getShell(),SWT.SAVE);
						fdlg.setFilterExtensions(new String[]{"*.xsd","*.*"});

						String path = null;
						
						try {
							File f = controler.getXSDFile();
							if (f!=null && f.getParentFile()!=null) {
								path= f.getParentFile().getAbsolutePath();						}
						}
						catch (Exception ex) {
							StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", Messages.XsdFromXmlWizard_12,ex), StatusManager.LOG | StatusManager.BLOCK);return;
						}
						
						if (path!=null) {fdlg.setFilterPath(path);}
						
						String file = fdlg.open();
						// The dialog result goes through FileDialogPatch before the null check
						// that handles a cancelled dialog.
						file = FileDialogPatch.addFileExtensionIfRequired(file, fdlg);
						if (file!=null) {
							File xsdFile = new File(file);
							try {
								xsdPath.setText(MdAttributeNativeEvaluator.preserveNatuveEvaluationBlock(getNode(), controler.getBean().getXsdPath(), xsdFile.getAbsolutePath()));
							} catch (Exception e1) {
								xsdPath.setText(xsdFile.getAbsolutePath());
							}
						}
					}
					
				});

				generateXsd = new Button(main, SWT.PUSH);
				generateXsd.setLayoutData(new GridData(GridData.CENTER, GridData.END, true, false));
				generateXsd.setText(Messages.XsdFromXmlWizard_13);
				final Label resultLabel = new Label(main, SWT.WRAP);
				resultLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
				generateXsd.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							File xsdFile = controler.getXSDFile();
							// A null XSD file is turned into an exception, so it is reported
							// through the same catch block as any generation failure.
							if (xsdFile==null) throw new Exception(Messages.XsdFromXmlWizard_14);
							File xmlFile = controler.getXMLFile();
							// An existing XSD is overwritten only after the user confirms. If the
							// user declines, the result label is cleared and nothing is written.
							if (xsdFile.exists() && !MessageDialog.openQuestion(getShell(), Messages.XsdFromXmlWizard_15, Messages.XsdFromXmlWizard_16)) {
								resultLabel.setText("");
								return;
							}
							
							// Inputs are the resolved XML and XSD paths, the bean's JSON-format
							// flag and the ARRAY_ITEM_TAG array mode.
							XmlUtil.xmlToXsd(xmlFile.getAbsolutePath(), xsdFile.getAbsolutePath(), null, controler.getBean().isUseJsonFormat(),
									JsonXmlEventReader.ArrayMode.ARRAY_ITEM_TAG);
							resultLabel.setVisible(true);
							resultLabel.setText(Messages.XsdFromXmlWizard_18+xsdFile.getAbsolutePath());
						}
						catch (Exception ex) {
							// Any failure is logged and shown in a blocking dialog, and the result
							// label is cleared so no stale success text remains.
							StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", Messages.XsdFromXmlWizard_19,ex), StatusManager.LOG | StatusManager.BLOCK);
							resultLabel.setText("");
						}
					}
				});

				setControl(main);

				
				// The listeners are added after every widget exists, so updateErrorMessage can
				// always reach generateXsd.
				xsdPath.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						controler.getBean().setXsdPath(xsdPath.getText());
						updateErrorMessage();
					}
				});
				
				xmlPath.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						controler.getBean().setXmlPath(xmlPath.getText());
						updateErrorMessage();
					}
				});
				// When these calls change the text, they go through the listeners above, which
				// copy the values back into the bean and run validation, so the button state
				// matches the loaded paths.
				xmlPath.setText(controler.getBean().getXmlPath());
				xsdPath.setText(controler.getBean().getXsdPath());

			}			
		});
		
		// The title is set on the page reference kept from the addPage call.
		page.setTitle(Messages.XsdFromXmlWizard_21);
		setWindowTitle(Messages.XsdFromXmlWizard_22);
	}

}
