/*
 * Builds an SWT form that edits one schema metadata node, the one returned by the subclass's
 * getSchema, and binds each widget to an attribute of that node through a single MdControlManager.
 * The constructor lays out a three-column grid in this order: the name, an optional linked-server
 * group, optional catalog and schema rows whose combos are filled from the JDBC connection on
 * request, three mask fields, and two references to other schema nodes. Every value change goes
 * through one manager listener, which reports completeness to handleIsComplete and keeps the name
 * in step with the catalog and schema. Each "..." button opens a nested instance of this class in
 * a dialog on a newly added node, and the dialog's result decides whether that node is kept or
 * removed. mcm.init() runs last, after all controls are registered.
 */
package com.zenriza.jdbc.composite;

import com.zenriza.addons.Messages;
import com.zenriza.md.ui.editor.ui.MdControlManager;
import com.zenriza.md.ui.editor.ui.MdControlManager.DataLoader;
import com.zenriza.md.ui.editor.ui.MdControlManager.MdControl;
import com.zenriza.md.ui.editor.ui.MdControlManager.MdControlEvent;
import com.zenriza.md.ui.editor.ui.MdControlManager.MdControlListener;
import com.zenriza.md.ui.editor.ui.ReverseProvider;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.custom.ReverseUtil;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.presentation.custom.ReverseMdNodeContentProvider;
import com.stambia.md.util.MdFactoryHelper;
import com.stambia.tech.Property;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Subclasses supply the node, the connection and the two callbacks. getSchema is called from this
 * constructor, so it must already work before the subclass's own constructor body runs.
 */
public abstract class SchemaProperties1Composite extends Composite {
	private ReverseProvider reverseProvider;
	/**
	 * Set from the product's schemaType during construction; each one decides whether the catalog
	 * or the schema row is built. Both stay false if the XPath evaluation throws.
	 */
	private boolean hasCatalog;
	private boolean hasSchema;
	/**
	 * One manager owns every bound control, so its listener and completeness check also cover the
	 * controls that createRefSchema adds later.
	 */
	private MdControlManager mcm;
	/**
	 * Bound value controls for the optional rows; each one stays null when its row is not built,
	 * which is why the handlers test for null before using them.
	 */
	private MdControl mdSchema;
	private MdControl mdCatalog;
	private MdControl mdLinkedServer;
	private Composite mainComposite;
	/**
	 * False in the nested dialog instance, where it disables the "..." buttons so that dialog
	 * cannot open another one.
	 */
	private boolean createChildren = true;
	
	abstract public MdNode getSchema();
	/**
	 * Called when a value is changed and widgets are completed or not
	 * @param status
	 */
	abstract public void handleIsComplete(boolean status);
	/**
	 * Called when the connection has changed and MdControl has to be
	 * reinitialized
	 */
	abstract public void handleConnectionChanged();
	/**
	 * Return the established connection, or {@code null} if there is none. 
	 * @return jdbc connection or {@code null}
	 */
	abstract public Connection getConnection();
	
	public void save(){}
	
	/**
	 * Creates the schema properties content
	 * @param parent
	 * @param style
	 */
	public SchemaProperties1Composite(Composite parent, int style, boolean createChildren) {
		super(parent, style);
		this.createChildren = createChildren;
		mcm = new MdControlManager();
		Composite composite = this;
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_composite.grabExcessVerticalSpace = true;
		gd_composite.heightHint = 238;
		gd_composite.grabExcessHorizontalSpace = true;
		composite.setLayoutData(gd_composite);
		
		// Inner grid of three columns; most rows are a label, a field, and a button or a filler
		// label.
		mainComposite = new Composite(composite, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginWidth = 10;
		mainComposite.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		mainComposite.setLayoutData(data);
		
		new Label(mainComposite, SWT.NONE).setText(Messages.SchemaProperties1Composite_0);
		final Text nameText = new Text(mainComposite, SWT.BORDER);
		// The name is bound to the node's NAME and flagged mandatory for the manager's
		// completeness check. The returned MdControl is not kept, so the listener below recognises
		// name changes by the widget instead.
		mcm.addControl(nameText, getSchema(), null, MdControlManager.NAME, true, false).setMandatory(true);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 1;
		
		nameText.setLayoutData(data);
		// The name starts read-only, and the check box next to it toggles editing. The toggle
		// flips the current state rather than reading the check box, so the two match only because
		// both start off.
		nameText.setEnabled(false);
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
			}
		});
		final Button check = new Button(mainComposite,SWT.CHECK);
		check.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				nameText.setEnabled(!nameText.getEnabled());
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		mcm.addListener(new MdControlListener() {

			@Override
			public void modifyValue(MdControlEvent event) {
				// Turns the "<unset>" entry, which createRefSchema puts first in its combos, into
				// a null value before the rest of the handler sees it.
				if (event.newValue=="<unset>") event.newValue = null;
				if (event.control == nameText) {
					// The work and control schema combos list schema nodes, so they are refreshed
					// when this node's name changes.
					mcm.refresh("controlSchema");
					mcm.refresh("workSchema");
				}
				// Reported on every change, so the owner always holds the current completeness
				// state.
				handleIsComplete(mcm.isComplete());
				// Keep the logical name in sync with "catalog.schema" unless the user changed it
				if (event.newValue != null && (event.mdControl == mdSchema || event.mdControl == mdCatalog)) {
					String schemaName = mdSchema!=null && mdSchema.getValue()!=null?(String)mdSchema.getValue():null;
					// Only the control that fired uses its previous value; the other part keeps
					// its current value because it did not change.
					String oldSchemaName = event.mdControl == mdSchema?(String) event.oldValue:schemaName;
					String catalogName = mdCatalog!=null && mdCatalog.getValue()!=null?(String)mdCatalog.getValue():null;
					String oldCatalogName = event.mdControl == mdCatalog?(String) event.oldValue:catalogName;
					// Old and new names join catalog and schema with a dot only when both are
					// non-empty: catalog "SALES" with schema "dbo" gives "SALES.dbo", a null
					// catalog gives "dbo", and a null schema gives "SALES".
					String oldName = (oldCatalogName==null?"":oldCatalogName)
							+(oldSchemaName !=null && !oldSchemaName.isEmpty() && !(oldCatalogName==null?"":oldCatalogName).isEmpty()?".":"") 
							+ (oldSchemaName !=null?oldSchemaName:"");
					String newName = (catalogName==null?"":catalogName)
							+(schemaName !=null && !schemaName.isEmpty() && !(catalogName==null?"":catalogName).isEmpty()?".":"")
							+ (schemaName !=null?schemaName:"");
					// Overwrites the name only if it is empty or still equals the name built from
					// the old values. For example, if the schema changes from "dbo" to "hr" under
					// "SALES", a name of "SALES.dbo" becomes "SALES.hr", while a name the user
					// typed as "Sales" stays.
					if (nameText.getText()==null || nameText.getText().isEmpty() || nameText.getText().equals(oldName)) 
						nameText.setText(newName);
				}
			}
			
		});
		
		
		try {
			// Both tests read the schemaType attribute of the nearest product ancestor, so a
			// product can offer catalogs, schemas, both, or neither.
			hasCatalog = getSchema().evaluateMdBoolean("ancestor::product[1]/contains(@schemaType,'catalog')");
			hasSchema = getSchema().evaluateMdBoolean("ancestor::product[1]/contains(@schemaType,'schema')");
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
		}
		
		boolean hasLinkedServerProperty = false;
		// The linked-server group is built only when the node's level defines the linked-server
		// property.
		for (Property prop : getSchema().getLevel().getAttribute()) {
			if (prop.getCode()!=null && prop.getFullCode().equals("com.stambia.rdbms.schema.linkedServer")) {
				hasLinkedServerProperty = true;
				break;
			}
		}
		if (hasLinkedServerProperty) {
			Group gp = new Group(mainComposite, SWT.NONE);
			GridData gd = new GridData();
			gd.horizontalSpan = 3;
			gd.horizontalAlignment = GridData.FILL;
			gp.setLayoutData(gd);
			GridLayout gl = new GridLayout();
			gl.numColumns = 3;
			gp.setLayout(gl);
			
			Button enable = new Button(gp, SWT.CHECK);
			gd = new GridData();
			gd.horizontalSpan = 3;
			enable.setLayoutData(gd);
			enable.setText(Messages.SchemaProperties1Composite_13);
			
			
			// Must run before the state code below, which calls mdLinkedServer without a null
			// check.
			createLinkedServerCombo(gp);
			final Button b = new Button(gp, SWT.NONE);
			b.setText(Messages.SchemaProperties1Composite_14);
			b.addMouseListener(new MouseListener() {
				
				@Override
				public void mouseUp(MouseEvent e) {
					if (mdLinkedServer != null) {
						try {
							// Enables the combo before loading and changes the button's label.
							mdLinkedServer.setEnable(true);
							b.setText(Messages.SchemaProperties1Composite_15);
							b.pack();
							// Runs forked and not cancelable. The worker thread only posts
							// initWithDataLoader to the UI thread with asyncExec, so the loader
							// and its connection call run there.
							new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
								
								@Override
								public void run(IProgressMonitor monitor)
										throws InvocationTargetException, InterruptedException {
									Display.getDefault().asyncExec(new Runnable() {
										
										@Override
										public void run() {
											mdLinkedServer.initWithDataLoader();
										}
									});
									
								}
							});
						} catch (InvocationTargetException e1) {
							e1.printStackTrace();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				
				@Override
				public void mouseDown(MouseEvent e) {}
				@Override
				public void mouseDoubleClick(MouseEvent e) {}
			});
			try {
				// The initial state of the check box, the button and the combo follows whether the
				// linkedServer attribute is non-empty.
				boolean hasLinkedServerSetted = getSchema().evaluateMdBoolean("@linkedServer!=''");
				if (!hasLinkedServerSetted) {
					enable.setSelection(false);
					b.setEnabled(false);
					mdLinkedServer.setEnable(false);
					b.pack();
				} else {
					enable.setSelection(true);
					b.setEnabled(true);
					mdLinkedServer.setEnable(true);
					b.pack();
				}
				
				
				enable.addSelectionListener(new SelectionListener() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						b.setEnabled(enable.getSelection());
						mdLinkedServer.setEnable(enable.getSelection());
						// Because the value is cleared on each toggle, switching off drops a
						// stored linked server and switching on starts from an empty value.
						mdLinkedServer.setValue("");
						b.pack();
					}
					
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {}
				});
			} catch (XPathExpressionException e1) {
				e1.printStackTrace();
			}		
					
		}
		
		// The catalog row is a label, an editable combo, and a button that fills the combo from
		// the connection.
		if (hasCatalog) {
			
			createCatalogCombo(mainComposite);
			final Button b = new Button(mainComposite, SWT.NONE);
			b.setText(Messages.SchemaProperties1Composite_18);
			b.addMouseListener(new MouseListener() {
				
				@Override
				public void mouseUp(MouseEvent e) {
					if (mdCatalog!=null) {
						try {
							// Same pattern as the linked-server button: the load is queued on the
							// UI thread through asyncExec.
							new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
								
								@Override
								public void run(IProgressMonitor monitor)
										throws InvocationTargetException, InterruptedException {
									Display.getDefault().asyncExec(new Runnable() {
										
										@Override
										public void run() {
											mdCatalog.initWithDataLoader();
										}
									});
									
									
								}
							});
						} catch (InvocationTargetException e1) {
							e1.printStackTrace();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				
				@Override
				public void mouseDown(MouseEvent e) {}
				@Override
				public void mouseDoubleClick(MouseEvent e) {}
			});	
		}
		if (hasSchema) {
			
			// Built after the catalog row, so the catalog appears above the schema in the grid.
			createSchemaCombo(mainComposite);
		
			final Button b = new Button(mainComposite, SWT.NONE);
			b.setText(Messages.SchemaProperties1Composite_19);
			b.addMouseListener(new MouseListener() {
				
				@Override
				public void mouseUp(MouseEvent e) {
					if (mdSchema != null) {
						try {
							new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
								
								@Override
								public void run(IProgressMonitor monitor)
										throws InvocationTargetException, InterruptedException {
									Display.getDefault().asyncExec(new Runnable() {
										
										@Override
										public void run() {
											mdSchema.initWithDataLoader();
										}
									});
									
								}
							});
						} catch (InvocationTargetException e1) {
							e1.printStackTrace();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				
				@Override
				public void mouseDown(MouseEvent e) {}
				@Override
				public void mouseDoubleClick(MouseEvent e) {}
			});			
		}
		// Each mask row is a label, a text field and an empty label, which fill all three grid
		// columns so the next row starts at column one.
		Label label = new Label(mainComposite,SWT.WRAP);
		Text text= new Text(mainComposite, SWT.BORDER);
		new Label(mainComposite,SWT.WRAP);
		
		
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The label and the text are registered under the same code, as its LABEL and VALUE.
		mcm.addControl(label, getSchema(), "rejectMask", MdControlManager.LABEL, false, false);
		mcm.addControl(text, getSchema(), "rejectMask", MdControlManager.VALUE, true, false);
		
		label = new Label(mainComposite,SWT.WRAP);
		text= new Text(mainComposite, SWT.BORDER);
		new Label(mainComposite,SWT.WRAP);
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		mcm.addControl(label, getSchema(), "loadMask", MdControlManager.LABEL, false, false);
		mcm.addControl(text, getSchema(), "loadMask", MdControlManager.VALUE, true, false);
		
		label = new Label(mainComposite,SWT.WRAP);
		text= new Text(mainComposite, SWT.BORDER);
		new Label(mainComposite,SWT.WRAP);
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		mcm.addControl(label, getSchema(), "integrationMask", MdControlManager.LABEL, false, false);
		mcm.addControl(text, getSchema(), "integrationMask", MdControlManager.VALUE, true, false);
		
		// Two reference rows that point at other schema nodes; the name listener refreshes them by
		// these same codes.
		createRefSchema(mainComposite, "workSchema");
		createRefSchema(mainComposite, "controlSchema");
		
		// Runs after every control is registered, so it covers all of them, including the
		// reference combos.
		mcm.init();
	}
	/**
	 * Adds one reference row: a label, a read-only combo over schema nodes with a leading
	 * "<unset>" entry, and a "..." button that creates a new schema node in a dialog. The widgets
	 * go to mainComposite whatever parent is passed.
	 */
	private void createRefSchema(Composite parent, String xmlCode) {
		mcm.addControl(new Label(mainComposite, SWT.WRAP), getSchema(), xmlCode, MdControlManager.LABEL, false, false);
		final ComboViewer cv = new ComboViewer(mainComposite, SWT.READ_ONLY);
		
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 1;
		cv.getControl().setLayoutData(data);
		MdControlManager.initComboViewerProvider(cv);
			
		// The viewer input must be an ArrayList, because the cast fails on any other type.
		cv.setContentProvider(new ReverseMdNodeContentProvider(false){
		
			public Object[] getElements(Object inputElement) {
				List<Object> elements = new ArrayList<Object>();
				elements.add("<unset>");
				elements.addAll((ArrayList<Object>) inputElement);
				return elements.toArray(new Object[elements.size()]); 
			};
		});
		final MdControl refControl = mcm.addControl(cv.getCombo(), getSchema(), xmlCode, MdControlManager.VALUE, true, false);
		refControl.setViewer(cv);
		final Button createNewSchema = new Button(mainComposite, SWT.NONE);
		// Disabled in nested instances; SWT delivers no mouse events to a disabled button, so the
		// handler below cannot run there.
		createNewSchema.setEnabled(createChildren);
		createNewSchema.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				
				// Add a new schema node, let the user edit it, and undo the addition if the dialog is cancelled
				MdNode newchild = MdFactoryHelper.createMdNode("com.stambia.rdbms.schema");
				// The add goes through the node's editing-domain command stack and places the new
				// node beside this schema in the same container.
				EditingDomain editDomain = TransactionUtil.getEditingDomain(getSchema());
				editDomain.getCommandStack().execute(new AddCommand(editDomain, getSchema().eContainer(), MdPackage.eINSTANCE.getMdNode_Node(), newchild));
				// Kept because inside the dialog's anonymous classes "this" means other objects;
				// the nested form borrows the owner's connection through it.
				final SchemaProperties1Composite owner = SchemaProperties1Composite.this;
				TitleAreaDialog dialog = new TitleAreaDialog(getShell()) {
					protected Control createContents(Composite dialogParent) {
						// The nested form edits the new node, with createChildren set to false and
						// with completeness and connection-change callbacks that do nothing.
						SchemaProperties1Composite spc = new SchemaProperties1Composite(dialogParent, SWT.NONE, false) {
							@Override
							public void handleIsComplete(boolean status) {}
							@Override
							public void handleConnectionChanged(){}
							@Override
							public com.stambia.md.MdNode getSchema() {return newchild;
							}

							@Override
							public Connection getConnection() {
								return owner.getConnection();
							}
						};
						GridData data = new GridData(GridData.FILL_HORIZONTAL);
						data.horizontalSpan = 2;
						spc.setLayoutData(data);
						// An empty label pads the first column so that OK and Cancel sit in the
						// second and third columns.
						new Label(spc.getMainComposite(), SWT.NONE);
						Button okB = new Button(spc.getMainComposite(),SWT.NONE);
						okB.setText(Messages.SchemaProperties1Composite_28);
						okB.setLayoutData(new GridData(GridData.FILL_BOTH));
						
						okB.addMouseListener(new MouseListener() {
							
							@Override
							public void mouseUp(MouseEvent e) {
								setReturnCode(SWT.OK);
								close();
							}
							
							@Override
							public void mouseDown(MouseEvent e) {}
							
							@Override
							public void mouseDoubleClick(MouseEvent e) {}
						});
						Button cancelB = new Button(spc.getMainComposite(),SWT.NONE);
						cancelB.setText(Messages.SchemaProperties1Composite_29);
						cancelB.setLayoutData(new GridData(GridData.FILL_BOTH));
						
						cancelB.addMouseListener(new MouseListener() {
							
							@Override
							public void mouseUp(MouseEvent e) {
								setReturnCode(SWT.CANCEL);
								close();
								
							}
							
							@Override
							public void mouseDown(MouseEvent e) {}
							
							@Override
							public void mouseDoubleClick(MouseEvent e) {}
						});
						return spc;
					}
				};
				dialog.setTitle(Messages.SchemaProperties1Composite_30);
				// Only a return code of OK keeps the node, which is then set as this reference
				// before mcm.init() refreshes the controls. Any other result removes the node with
				// a second command.
				if (dialog.open()==SWT.OK) {
					refControl.setValue(newchild);

					mcm.init();
				} else {
					editDomain.getCommandStack().execute(new RemoveCommand(editDomain, getSchema().eContainer(), MdPackage.eINSTANCE.getMdNode_Node(), newchild));
				}
				
			}
			
			@Override
			public void mouseDown(MouseEvent e) {}
			@Override
			public void mouseDoubleClick(MouseEvent e) {}
		});	
		createNewSchema.setText("...");
		
	}
	
	
	/**
	 * Exposed so a caller, such as the dialog above, can append widgets to the three-column grid.
	 */
	public Composite getMainComposite() {
		return mainComposite;
	}
	
	/**
	 * Linked-server row: a label and an editable combo bound to linkedServer, with a loader that
	 * asks the connection for linked servers.
	 */
	private void createLinkedServerCombo(Composite comp) {
		Label serverLabel = new Label(comp, SWT.NONE);
		mcm.addControl(serverLabel, getSchema(), "linkedServer", MdControlManager.LABEL, false, false);
		final Combo combo = new Combo(comp, SWT.DROP_DOWN | SWT.BORDER);
		combo.setLayoutData(new GridData(GridData.FILL_BOTH));
		mdLinkedServer = mcm.addControl(combo, getSchema(), "linkedServer", MdControlManager.VALUE, true, false);
		
		// With no connection, or after a ReverseException whose message is shown in an error
		// dialog, the loader returns an empty list.
		mdLinkedServer.setDataLoader(new DataLoader() {
			public List loadData() {
				Object connection = getConnection();
				if (connection != null) {
					try {
						return ReverseUtil.getChildren("com.stambia.rdbms.schema.linkedServer", getSchema(), connection, null, null, null);
					} catch (ReverseException e) {
						MessageDialog.openError(getShell(),Messages.SchemaProperties1Composite_34, e.getMessage());
					}
				}
				return Collections.EMPTY_LIST;				
			}
		});
	}
	
	/**
	 * Binds the catalog combo to TABLE_CAT and loads catalog names from the connection when asked,
	 * falling back to an empty list as the linked-server loader does.
	 */
	private void createCatalogCombo(Composite comp) {
		Label dbLabel = new Label(comp, SWT.NONE);
		mcm.addControl(dbLabel, getSchema(), "TABLE_CAT", MdControlManager.LABEL, false, false);
		final Combo combo = new Combo(comp, SWT.DROP_DOWN | SWT.BORDER);
		combo.setLayoutData(new GridData(GridData.FILL_BOTH));
		mdCatalog = mcm.addControl(combo, getSchema(), "TABLE_CAT", MdControlManager.VALUE, true, false);
		mdCatalog.setDataLoader(new DataLoader() {
			public List loadData() {
				Object connection = getConnection();
				if (connection != null) {
					try {
						return ReverseUtil.getChildren("com.stambia.rdbms.schema.catalog.name", getSchema(), connection, null, null, null);
					} catch (ReverseException e) {
						MessageDialog.openError(getShell(),Messages.SchemaProperties1Composite_37, e.getMessage());
						}
				}
				return Collections.EMPTY_LIST;				
			}
		});		
	}
	/**
	 * Same as the catalog row but for TABLE_SCHEM and schema names; the empty result is the typed
	 * emptyList instead of EMPTY_LIST, with the same content.
	 */
	private void createSchemaCombo(Composite comp) {
		Label schemaLabel = new Label(comp, SWT.NONE);
		mcm.addControl(schemaLabel, getSchema(), "TABLE_SCHEM", MdControlManager.LABEL, false, false);
		final Combo combo = new Combo(comp, SWT.DROP_DOWN | SWT.BORDER);
		combo.setLayoutData(new GridData(GridData.FILL_BOTH));
		mdSchema = mcm.addControl(combo, getSchema(), "TABLE_SCHEM", MdControlManager.VALUE, true, false);
		
		mdSchema.setDataLoader(new DataLoader() {
			public List loadData() {
				Object connection = getConnection();
				if (connection != null) {
					try {
						return ReverseUtil.getChildren("com.stambia.rdbms.schema.name", getSchema(), connection, null, null, null);
					} catch (ReverseException e) {
						MessageDialog.openError(getShell(),Messages.SchemaProperties1Composite_40, e.getMessage());
					}
				}
				return Collections.emptyList();				
			}
		});		
	}
}
