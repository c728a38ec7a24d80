/*
 * Drives a wizard that rebuilds a metadata node from an XSD schema, an XML file or XML text on the
 * clipboard, then merges the result into the existing node. The type page stores the chosen source
 * in the controller's bean and routes to the XML page, to the XSD page (then the root-element page
 * when needed), or straight to the selective page. A page-changing listener runs the reverse just
 * before the selective page shows and fills its checkbox tree with a diff of the current node
 * against the new one. performFinish turns the checked diff into a result node and passes it to an
 * IncrementalReverser, using the same per-type delete flags as the tree filter.
 */
package com.zenriza.addons.xml.wizard;

import com.zenriza.addons.Messages;
import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.addons.xml.wizard.XmlBeanWizard.Type;
import com.zenriza.md.ui.editor.reverse.MdDiffBuilder;
import com.zenriza.md.ui.editor.reverse.MdDiffNode;
import com.zenriza.md.ui.editor.reverse.MdDiffNode.State;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI.DiffState;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI.IVisitorHandler;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.zenriza.ui.out.qa.InternalIdentifier;
import com.stambia.md.DocumentRoot;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.IncrementalReverser.DefaulteverseMatchingStrategy;
import com.stambia.md.custom.IncrementalReverser.IReverseMatchingStrategy;
import com.stambia.md.impl.custom.CustomMdNode;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EObjectEList;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.xml.sax.SAXParseException;

public class XmlWizard extends MdWizard {

	/**
	 * Created by setNode; every page reads and writes the source type, paths and root element
	 * through its bean, so setNode has to run before any page control is built.
	 */
	private XmlWizardControler controler;

	/**
	 * Def type given to both synthetic roots in loadSelectiveTree, and the key under which their
	 * children are matched by natural order instead of by name.
	 */
	private static final String XML_VISITOR_NODES = "com.stambia.xml.xsd"; //$NON-NLS-1$

	private IWizardPage reverseModePage;

	private IWizardPage xmlPage;

	private IWizardPage xsdPage;

	/**
	 * Reached only when the schema offers more than one root element; the page-changing listener
	 * refills its combo on every entry.
	 */
	IWizardPage xsdRootPage;

	/**
	 * The only page on which canFinish allows finishing; entering it triggers the reverse.
	 */
	IWizardPage selectivePage;

	/**
	 * Assigned in the selective page's createControl, so it stays null until that control exists;
	 * the reverse, the check-state prompt and the diff computation all use it.
	 */
	MdDiffNodeUI diffNodeUI;

	private class VisitHandler implements IVisitorHandler {

		/**
		 * Set by computeDiffStateResult to the same map that performFinish later gives to the
		 * IncrementalReverser.
		 */
		Map<MdNode, MdNode> newToOldMap;

		public void handleVisited(MdDiffNode diff, MdNode createdNode) {
			MdNode n = diff.getState() == State.NEW ? diff.getNewNode() : diff.getOldNode();
		}
	}

	/**
	 * Combo of the XSD root page, assigned in its createControl; the page-changing listener
	 * refills it and relies on it already existing.
	 */
	Combo rootElements = null;

	Map<String, Boolean> reverseOptions = new HashMap<String, Boolean>();

	{
		// Per def type: true lets nodes of that type that exist only in the old model show in the
		// selective tree and go into the delete list; root and namespace nodes are never offered.
		// A type missing from the map is treated like false.
		getDeleteReverseOptions().put("com.stambia.xml.element", true); //$NON-NLS-1$
		getDeleteReverseOptions().put("com.stambia.xml.sequence", true); //$NON-NLS-1$
		getDeleteReverseOptions().put("com.stambia.xml.choice", true); //$NON-NLS-1$
		getDeleteReverseOptions().put("com.stambia.xml.all", true); //$NON-NLS-1$
		getDeleteReverseOptions().put("com.stambia.xml.attribute", true); //$NON-NLS-1$
		getDeleteReverseOptions().put("com.stambia.xml.root", false); //$NON-NLS-1$
		getDeleteReverseOptions().put("com.stambia.xml.namespace", false); //$NON-NLS-1$
	}

	/**
	 * Returns the live map rather than a copy, shared by the tree filter, computeDiffStateResult
	 * and the IncrementalReverser; subclasses can override it to supply other flags.
	 */
	protected Map<String, Boolean> getDeleteReverseOptions() {
		return reverseOptions;
	}

	boolean fileAlreadyExits = true;

	/**
	 * Constructor
	 */
	public XmlWizard() {
		super();
		setWindowTitle(Messages.XmlWizard_0);
	}

	protected XmlWizardControler getControler() {
		return controler;
	}

	@Override
	public void setNode(MdNode node) {
		// Each call replaces the controller with a fresh one built on the node, dropping any
		// earlier bean state.
		setControler(new XmlWizardControler(node));
	}

	protected final void setControler(XmlWizardControler controler) {
		this.controler = controler;
	}

	@Override
	public MdNode getNode() {
		// Delegates to the controller, so it fails if setNode has not been called.
		return getControler().getReversedMd();
	}

	@Override
	public boolean canFinish() {
		// Finish is enabled only while the selective page is shown and complete, which also means
		// the reverse has already run in the page-changing listener.
		if (getContainer().getCurrentPage() == selectivePage && selectivePage.isPageComplete()) {
			return true;
		}
		return false;
	}

	@Override
	public void addPages() {
		// Pages are added in this order, but navigation follows each page's getNextPage rather
		// than this order.
		getShell().setSize(600, 700);
		createTypePage();
		createXmlPage();
		createXsdPages();
		createSelectivePage();
		((WizardDialog) getContainer()).addPageChangingListener(new IPageChangingListener() {

			// Runs before each page switch; setting event.doit to false on failure keeps the
			// wizard on the current page.
			public void handlePageChanging(final PageChangingEvent event) {
				try {
					if (event.getTargetPage() == selectivePage) {
						// analyze
						try {
							// fork is false, so the runnable runs on the UI thread, where the
							// clipboard and the tree viewer may be touched, and it finishes before
							// this listener returns, so its doit veto still applies; the dialog
							// cannot be cancelled.
							new ProgressMonitorDialog(getContainer().getShell()).run(false, false,
									new IRunnableWithProgress() {

										public void run(IProgressMonitor monitor)
												throws InvocationTargetException, InterruptedException {
											try {
												// do reverse

												if (getControler().getBean().getReversedType() == Type.CLIPBOARD) {
													// The clipboard text goes into the bean before
													// reverseClipboard so the controller parses it; a
													// parse failure is rewrapped with a user message,
													// and the clipboard is disposed in finally because
													// it holds a native resource.
													Clipboard clipboard = null;
													try {
														clipboard = new Clipboard(getContainer().getShell().getDisplay());
														TextTransfer transfer = TextTransfer.getInstance();
														String data = (String) clipboard.getContents(transfer);
														getControler().getBean().setClipboardContent(data);
														getControler().reverseClipboard();
													} catch (SAXParseException ex) {
														throw new Exception(Messages.XmlWizard_4, ex);
													} finally {
														if (clipboard != null) {
															clipboard.dispose();
														}
													}
												} else if (getControler().getBean().getReversedType() == Type.XML) {
													getControler().reverseXML();
												} else {
													// Every type other than clipboard and XML is
													// reversed as XSD.
													getControler().reverseXSD();
												}
												// Replaces the tree input with a fresh diff of the
												// current node against the reversed one.
												diffNodeUI.getViewerHelper().setInput(loadSelectiveTree());
											} catch (Throwable ex) {
												// Any Throwable, errors included, vetoes the page
												// change and is logged and shown in a blocking
												// dialog.
												event.doit = false;
												StatusManager.getManager().handle(
														new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", //$NON-NLS-1$
																Messages.XmlWizard_5, ex),
														StatusManager.LOG | StatusManager.BLOCK);
											}
										}
									});
						} catch (Exception e) {
							// Only failures of the progress dialog itself reach here; they are
							// printed and the page change goes ahead.
							e.printStackTrace();
						}
					} else if (event.getTargetPage() == xsdRootPage) {
						// Root names are re-read from the current XSD paths on each entry; the
						// text is cleared and the earlier choice reselected if still listed, e.g.
						// previous "order" with items ["customer", "order"] selects index 1, while
						// a vanished name leaves the combo empty.
						getControler().refreshXSDRootElement();
						rootElements.setItems(getControler().getXsdRootElementNames());
						rootElements.setText(""); //$NON-NLS-1$
						for (int i = 0; i < rootElements.getItemCount(); i++) {
							if (rootElements.getItem(i).equals(controler.getBean().getXsdRootElement())) {
								rootElements.select(i);
								break;
							}
						}
					}
				} catch (Exception ex) {
					// Failures while preparing the root page veto the switch and show a blocking
					// error.
					event.doit = false;
					StatusManager.getManager().handle(
							new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", Messages.XmlWizard_7, ex), //$NON-NLS-1$
							StatusManager.BLOCK);
				}
			}
		});
	}

	private void createTypePage() {
		this.addPage(this.reverseModePage = new WizardPage("Type.Page") {

			public IWizardPage getNextPage() {
				// Clipboard skips straight to the selective page, XML goes to the XML page, and
				// any other type to the XSD page.
				if (getControler().getBean().getReversedType() == Type.CLIPBOARD) {
					return selectivePage;
				}
				if (getControler().getBean().getReversedType() == Type.XML) {
					return xmlPage;
				}
				return xsdPage;
			}

			@Override
			public void createControl(Composite parent) {
				final ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
				Composite main = new Composite(scrolled, SWT.NONE);
				main.setLayout(new GridLayout());
				((GridLayout) main.getLayout()).verticalSpacing = 25;
				Label l = new Label(main, SWT.WRAP);
				l.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				l.setText(Messages.XmlWizard_1);
				Group group = new Group(main, SWT.NONE);
				group.setText(Messages.XmlWizard_14);
				group.setLayout(new GridLayout());
				group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				final Button xsdB = new Button(group, SWT.RADIO);
				xsdB.setText(Messages.XmlWizard_15);
				xsdB.setLayoutData(new GridData());
				// XSD is selected visually only; the bean's type changes when a radio is clicked.
				xsdB.setSelection(true);
				final Button xmlB = new Button(group, SWT.RADIO);
				xmlB.setText(Messages.XmlWizard_16);
				xmlB.setLayoutData(new GridData());
				final Button clipB = new Button(group, SWT.RADIO);
				clipB.setText(Messages.XmlWizard_17);
				ScrolledCompositeWizardHelper.adaptToContent(scrolled, main);
				setControl(scrolled);
				SelectionAdapter listener = new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// Radio buttons also fire for the button being turned off; checking
						// getSelection lets only the newly selected one set the type.
						if (((Button) e.widget).getSelection()) {
							if (e.widget == xmlB) {
								getControler().getBean().setReversedType(Type.XML);
							} else if (e.widget == xsdB) {
								getControler().getBean().setReversedType(Type.XSD);
							} else {
								getControler().getBean().setReversedType(Type.CLIPBOARD);
							}
						}
					}
				};
				xmlB.addSelectionListener(listener);
				xsdB.addSelectionListener(listener);
				clipB.addSelectionListener(listener);
			}
		});
	}

	private void createXmlPage() {
		this.addPage(this.xmlPage = new XmlWizardXmlPage(this, "Xml.Page")); //$NON-NLS-1$
	}

	private void createXsdPages() {
		this.addPage(this.xsdPage = new WizardPage("Xsd.Page") {

			@Override
			public IWizardPage getNextPage() {
				// The container calls this whenever buttons update, so root names are reloaded
				// each time; a load failure returns null, which disables Next.
				try {
					getControler().refreshXSDRootElement();
				} catch (Exception ex) {
					return null;
				}
				// One root is stored automatically and the root page is skipped; two or more lead
				// to the root page; zero goes straight to the selective page with the stored root
				// left unchanged.
				if (getControler().getXsdRootElementNames().length == 1) {
					getControler().getBean().setXsdRootElement(getControler().getXsdRootElementNames()[0]);
				}
				if (getControler().getXsdRootElementNames().length > 1) {
					return xsdRootPage;
				}
				return selectivePage;
			}

			@Override
			public boolean isPageComplete() {
				try {
					// Complete only when the controller resolves an XSD file from the bean's
					// paths; any exception counts as incomplete.
					return XmlWizard.this.getControler().getXSDFile() != null;
				} catch (Exception ex) {
					return false;
				}
			}

			@Override
			public void createControl(Composite parent) {
				ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
				Composite main = new Composite(scrolled, SWT.NONE);
				main.setLayout(new GridLayout());
				((GridLayout) main.getLayout()).verticalSpacing = 25;
				Label l = new Label(main, SWT.WRAP);
				l.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
				l.setText(Messages.XmlWizard_19);
				final Text xsdPath = new Text(main, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
				GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
				gd.heightHint = 200;
				xsdPath.setLayoutData(gd);
				xsdPath.setData("qa", InternalIdentifier.XML_WIZARD_TEXT_XSD_FILES_LOCATION.getId()); //$NON-NLS-1$
				xsdPath.setMenu(null);
				xsdPath.setText(getControler().getBean().getXsdPath());
				// Each edit stores the trimmed text and updates buttons, which re-runs
				// isPageComplete and getNextPage above.
				xsdPath.addModifyListener(e -> {
					getControler().getBean().setXsdPath(xsdPath.getText().trim());
					getContainer().updateButtons();
				});
				ScrolledCompositeWizardHelper.adaptToContent(scrolled, main);
				setControl(scrolled);
				setPageComplete(false);
			}
		});
		this.addPage(this.xsdRootPage = new WizardPage("XsdRoot.Page") { //$NON-NLS-1$

					@Override
					public IWizardPage getNextPage() {
						return selectivePage;
					}

					@Override
					public void createControl(Composite parent) {
						ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
						Composite main = new Composite(scrolled, SWT.NONE);
						main.setLayout(new GridLayout());
						((GridLayout) main.getLayout()).verticalSpacing = 25;
						Label l = new Label(main, SWT.WRAP);
						l.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
						l.setText(Messages.XmlWizard_26);
						Composite group = new Composite(main, SWT.NONE);
						GridLayout gl = new GridLayout(2, false);
						group.setLayout(gl);
						gl.marginWidth = 0;
						gl.marginHeight = 0;
						group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
						l = new Label(group, SWT.NONE);
						l.setLayoutData(new GridData());
						l.setText(Messages.XmlWizard_27);

						rootElements = new Combo(group, SWT.NONE);
						rootElements.setItems(getControler().getXsdRootElementNames());
						rootElements.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
						rootElements.setData("qa", InternalIdentifier.XML_WIZARD_COMBO_ROOT_ELEMENT_IN_THE_SELECTED_SCHEMA //$NON-NLS-1$
								.getId());
						if (getControler().getBean().getXsdRootElement() != null) {
							rootElements.setText(getControler().getBean().getXsdRootElement());
						}

						// Only picks from the list update the bean; text typed into the combo
						// fires no selection event and is not stored.
						rootElements.addSelectionListener(new SelectionAdapter() {

							@Override
							public void widgetSelected(SelectionEvent e) {
								if (rootElements.getText() != null) {
									getControler().getBean().setXsdRootElement(rootElements.getText());
								}
							}
						});
						ScrolledCompositeWizardHelper.adaptToContent(scrolled, main);
						setControl(scrolled);
					}
				});
	}

	private void createSelectivePage() {
		this.addPage(this.selectivePage = new WizardPage(Messages.MDWizard_1) {

					public void createControl(Composite parent) {
						TabbedPropertySheetWidgetFactory widgetFactory = new TabbedPropertySheetWidgetFactory();
						diffNodeUI = new MdDiffNodeUI(widgetFactory);
						Composite main = widgetFactory.createComposite(parent, SWT.NONE);
						main.setLayout(new GridLayout());
						((GridLayout) main.getLayout()).verticalSpacing = 0;
						// Search bar, option row and toolbar stack at the top with no spacing; the
						// checkbox tree fills the rest.
						diffNodeUI.createSearchBar(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
						diffNodeUI.createOptionComposite(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
						diffNodeUI.createToolbar(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
						((GridLayout) main.getLayout()).verticalSpacing = 0;
						main.setLayoutData(new GridData(GridData.FILL_BOTH));
						CheckboxTreeViewer diffViewer = diffNodeUI.createViewer(main);
						diffViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
						// Nodes present only in the old model show only when their def type is
						// flagged true, so an unlisted type is hidden; nodes in any other state
						// always show.
						diffViewer.addFilter(new ViewerFilter() {

							@Override
							public boolean select(Viewer viewer, Object parentElement, Object element) {
								MdDiffNode d = (MdDiffNode) element;
								if (d.getState() == State.OLD) {
									Boolean deletable = getDeleteReverseOptions().get(d.getOldNode().getDefType());
									if (deletable == Boolean.TRUE) {
										return true;
									} else {
										return false;
									}
								}
								return true;
							}
						});
						setControl(main);
					}
				});
		selectivePage.setDescription(Messages.MDWizard_1);
		selectivePage.setTitle(Messages.MDWizard_2);
	}

	protected MdNode getFile() {
		// Used throughout as the existing node that the reverse updates.
		return this.getNode();
	}

	protected boolean handleDiffViewerCheckState() {
		// With nothing checked, asks for confirmation; the second button (index 1) refuses the
		// finish and any other answer continues.
		if (diffNodeUI.getViewerHelper().getCheckedElements().length == 0) {
			MessageDialog dialog = new MessageDialog(getShell(), Messages.XmlWizard_37, null,
					Messages.XmlWizard_38, MessageDialog.CONFIRM, new String[] {
					Messages.XmlWizard_39, Messages.XmlWizard_40 }, 0);
			int result = dialog.open();
			if (result == 1) {
				return false;
			}
		}
		return true;
	}
	
	protected MdNode computeDiffStateResult(Map<MdNode, MdNode> reversedMap) throws Exception {
		VisitHandler handler = new VisitHandler();
		handler.newToOldMap = reversedMap;
		// Collects the def types flagged true and passes them, with a handler carrying the
		// caller's map, to computeDiffState.
		List<String> toDelete = new ArrayList<String>();
		for (String s : getDeleteReverseOptions().keySet()) {
			if (getDeleteReverseOptions().get(s) == Boolean.TRUE) {
				toDelete.add(s);
			}
		}
		DiffState diffState = diffNodeUI.computeDiffState(handler, toDelete);
		return diffState.getResultingMdNode();
	}
	
	@Override
	public boolean performFinish() {
		MdNode originalServiceNode = getFile();
		// Climbs to the topmost MdNode; its container is cast to DocumentRoot before the try, so a
		// different container throws out of this method instead of being reported.
		while (originalServiceNode.eContainer() instanceof MdNode) {
			originalServiceNode = (MdNode) originalServiceNode.eContainer();
		}

		DocumentRoot root = (DocumentRoot) originalServiceNode.eContainer();
		Map<MdNode, MdNode> reversedMap = new HashMap<MdNode, MdNode>();
		try {
			if (!handleDiffViewerCheckState())
				return false;
			if (xmlPage == getContainer().getCurrentPage()) {
				loadSelectiveTree();
				diffNodeUI.getViewerHelper().setAllChecked(true);
			}
			MdNode result = computeDiffStateResult(reversedMap);
			// Mapping the result's first child to the existing node lets the reverser update that
			// node; the source paths are stored on it so a later run can prefill them.
			reversedMap.put(result.getNode().get(0), getNode());
			result.getNode().get(0).setAttribute("xsdPath", getControler().getBean().getXsdPath(), false); //$NON-NLS-1$
			result.getNode().get(0).setAttribute("xmlPath", getControler().getBean().getXmlPath(), false); //$NON-NLS-1$
			if (result.getName() == null || result.getName().isEmpty()) {
				// An empty name falls back to the name of a freshly created model.
				result.setName(getControler().createNewMd().getName());
			}
			List<String> excludeAttributeToUpdate = new ArrayList<String>();
			// The reverser may rename only when the existing node has no name.
			boolean updateName = getFile().getName() == null || getFile().getName().isEmpty();
			// Substitute containers are cleared on the whole result tree, root included, before it
			// is handed to the reverser.
			TreeIterator<EObject> it = result.eAllContents();
			while (it.hasNext()) {
				EObject content = it.next();
				if (content instanceof MdNode) {
					((MdNode) content).setSubstituteContainer(null);
				}
			}
			result.setSubstituteContainer(null);
			// Matches by name, with the same delete flags as the tree filter and the map built
			// above.
			IncrementalReverser ir = new IncrementalReverser(root, reversedMap, excludeAttributeToUpdate, updateName,
					null, getDeleteReverseOptions(), DefaulteverseMatchingStrategy.ByName, null, true);
			ir.reverse();

			return true;
		} catch (Exception e) {
			// Any failure is logged through StatusManager and finish returns false, keeping the
			// wizard open.
			StatusManager.getManager().handle(
					new Status(IStatus.ERROR, "com.zenriza.addons", //$NON-NLS-1$
							Messages.MDWizard_3, e));
			return false;
		} 
	}

	@SuppressWarnings("serial")
	protected MdNode createNonContainerMdNode() {
		// The child list is a plain EObjectEList, a non-containment list, so adding the existing
		// node here does not detach it from its real container.
		return new CustomMdNode() {
			@Override
			public EList<MdNode> getNode() {
				if (node == null) {
					node = new EObjectEList<MdNode>(MdNode.class, this, MdPackage.MD_NODE__NODE);
				}
				return node;
			}
		};
	}

	protected MdDiffNode loadSelectiveTree() {
		// Builds two synthetic roots: newRoot owns the freshly reversed node and takes over its
		// substitute container, while dummyRoot only references the existing node and points at
		// that node's real container.
		MdNode newNode = getControler().createNewMd();
		MdNode newRoot = MdFactory.eINSTANCE.createMdNode();
		newRoot.setSubstituteContainer(newNode.getSubstituteContainer());
		newRoot.setDefType(XML_VISITOR_NODES);
		newRoot.getNode().add(newNode);
		newRoot.setName("dummyRoot"); //$NON-NLS-1$
		newNode.setSubstituteContainer(null);

		MdNode dummyRoot = createNonContainerMdNode();
		dummyRoot.setName("dummyRoot"); //$NON-NLS-1$
		dummyRoot.setDefType(XML_VISITOR_NODES);
		dummyRoot.getNode().add(getFile());
		dummyRoot.setSubstituteContainer(getFile().eContainer());
		try {
			// The existing node sees dummyRoot as its container only while the diff is built;
			// finally resets it even if building fails.
			getFile().setSubstituteContainer(dummyRoot);
			MdDiffNode diffNode = new MdDiffNode(null, dummyRoot, newRoot, null, false);
			HashMap<String, IReverseMatchingStrategy> modes = new HashMap<String, IReverseMatchingStrategy>();
			// Children of the synthetic roots are paired by natural order, deeper nodes by name.
			modes.put(XML_VISITOR_NODES, DefaulteverseMatchingStrategy.ByNaturalOrder);
			MdDiffBuilder.buildTree(DefaulteverseMatchingStrategy.ByName, diffNode, Collections.EMPTY_SET, null, modes);
			return diffNode;
		} finally {
			getFile().setSubstituteContainer(null);
		}
	}

	@Override
	public boolean performCancel() {
		return super.performCancel();
	}
}
