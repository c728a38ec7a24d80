/*
 * Lets the user pick parts of a template metadata tree, previews merging them into the current
 * node as a diff, and applies the merge through an incremental reverse. Pages run in this order:
 * optional pre-configuration pages described by XML in a level hint, then the checkbox tree page,
 * then the diff page. The tree page fills the shared selectedNodes set and loads templateNode.
 * getSelectedNodes copies the template, keeping only checked nodes plus their ancestors,
 * descendants and referenced nodes, and the diff page compares that copy with getNode().
 * performFinish can only run from the diff page; it turns the user's diff choices into a node map,
 * reverses the outermost node and copies the template's attributes onto the current node.
 */
package com.zenriza.addons.wizards.template;

import com.zenriza.addons.Messages;
import com.zenriza.md.ui.editor.reverse.MdDiffBuilder;
import com.zenriza.md.ui.editor.reverse.MdDiffNode;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI.DiffState;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.semarchy.xdi.designer.core.services.cache.CacheHelper;
import com.stambia.md.Attribute;
import com.stambia.md.DocumentRoot;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.IncrementalReverser.DefaulteverseMatchingStrategy;
import com.stambia.md.custom.IncrementalReverser.IReverseMatchingStrategy;
import com.stambia.tech.Level;
import com.stambia.tech.provider.wizard.IMdWizardPage;
import com.stambia.tech.provider.wizard.WizardDescriptor;
import com.stambia.tech.provider.wizard.WizardDescriptor.WizardPageDescriptor;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil.Copier;
import org.eclipse.emf.ecore.util.EcoreUtil.CrossReferencer;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

public class TemplateWizard extends MdWizard {
	
	/**
	 * Placeholder shown in the empty filter box; while the box holds exactly this text the filter
	 * is null and the text is gray.
	 */
	private static final String FILTER_TXT= "<filter>";
	
	/**
	 * Level hint key whose value is a comma-separated list of def types; initContent reads it, and
	 * nodes of these types are shown as leaves.
	 */
	public static final String HINT_LEVEL_TPLWIZARD_FINAL_LEVEL="com.zenriza.addons.wizards.template.TemplateWizard.finalLevel";
	/**
	 * Level hint key whose value is XML that createPreconfPages unmarshals into a
	 * WizardDescriptor.
	 */
	public static final String HINT_LEVEL_TPLWIZARD_PRECONF_PAGE = "com.zenriza.addons.wizards.template.TemplateWizard.preConfPages";
	
	/**
	 * Check marks shown in the tree come from the wizard's selectedNodes through the check state
	 * provider, so that set, not the widget, decides what is checked and what getSelectedNodes
	 * copies.
	 */
	public class TemplatePage extends WizardPage {
		/**
		 * Regex built by setFilter, or null while the placeholder is shown; the viewer filter and
		 * the refresh job both read it.
		 */
		private String filter;
		ComposedAdapterFactory adapterFactory =new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE); 
		CheckboxTreeViewer viewer;
		
		/**
		 * Runs on the UI thread and re-applies the viewer filter; with a filter active it expands
		 * everything so matches deep in the tree are visible.
		 */
		private Job refreshJob=new UIJob(Display.getDefault(), "Apply Filter") {
			
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				viewer.refresh();
				if (filter != null && viewer instanceof TreeViewer) {
					((TreeViewer)viewer).expandAll();
				}
				return Status.OK_STATUS;
			}
		};
		
		protected TemplatePage(String pageName) {
			super(pageName);
			
			setTitle(Messages.TemplateWizard_4); 
			setDescription(Messages.TemplateWizard_5); 
		}

		@Override
		public boolean isPageComplete() {
			// Next stays disabled until at least one node is checked; each change to the selection
			// calls updateButtons so this is re-evaluated.
			return !selectedNodes.isEmpty();
		}

		@Override
		public void dispose() {
			// The item providers the factory made stay attached to the template nodes until then.
			adapterFactory.dispose();
			super.dispose();
		}

		/**
		 * Collects the element and every element below it through the viewer's content provider,
		 * ignoring the viewer filter. A node whose type is terminal reports no children, so only
		 * the node itself is returned.
		 */
		private Collection<Object> getTreeDescendants(Object data) {
			Set<Object> descendants = new HashSet<Object>();
			descendants.add(data);
			
			if (((ITreeContentProvider)viewer.getContentProvider()).hasChildren(data)) { 
				for (Object child : ((ITreeContentProvider)viewer.getContentProvider()).getChildren(data)) {
					descendants.addAll(getTreeDescendants(child));
				}
				return descendants;
			} else {
				return descendants;
			}
		}
		
		public void createControl(Composite parent) {
		
			
			Composite main = new Composite(parent, SWT.NONE);
			main.setLayout(new GridLayout());
			
			//filter bar
			Composite bar = new Composite(main, SWT.NONE);
			bar.setLayout(new GridLayout(2, false)); 
			bar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		

			// This local Text hides the String field of the same name; the field is reached as
			// TemplatePage.this.filter.
			final Text filter = new Text(bar, SWT.BORDER);
			filter.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			filter.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// The placeholder text means "no filter"; any other text, including an empty
					// string, becomes a filter.
					if (((Text)e.widget).getText().equals(FILTER_TXT)) {
						((Text)e.widget).setForeground(e.display.getSystemColor(SWT.COLOR_GRAY));
						setFilter(null);
					} else {
						((Text)e.widget).setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
						setFilter(((Text)e.widget).getText());
					}
				}
			});
			// Setting the placeholder fires the modify listener above, so the box starts gray with
			// a null filter before the viewer exists.
			filter.setText(FILTER_TXT);
			
			//filter logic for text widget
			Listener filterListener = new Listener() {
				public void handleEvent(Event event) {
					// Mouse-up selects all text so typing replaces it; focus-out restores the
					// placeholder on an empty box; Traverse (such as Enter or Tab) refreshes at
					// once.
					switch (event.type) {
					case SWT.MouseUp:
						filter.selectAll();
						break;
					case SWT.KeyDown:
						// Clearing the placeholder on the first key press sets an empty filter,
						// which matches every path, before the typed character lands.
						if (TemplatePage.this.filter == null) {
							filter.setText(""); 
						}
						// KeyDown arrives before the text changes, so the refresh is delayed to
						// let the modify listener store the new filter first.
						refreshJob.schedule(100); 
						break;
					case SWT.FocusOut:
						if (filter.getText().isEmpty()) {
							filter.setText(FILTER_TXT); 
						}
						break;
					case SWT.Traverse:
						viewer.refresh();
						break;
					}
				}
			};
			
			filter.addListener(SWT.MouseUp, filterListener);
			filter.addListener(SWT.KeyDown, filterListener);
			filter.addListener(SWT.FocusOut, filterListener);
			filter.addListener(SWT.Traverse, filterListener);
			
			//select all and deselect all button
			Composite compoSelection = new Composite(main, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 4;

			compoSelection.setLayout(layout);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			compoSelection.setLayoutData(data);
			
			Button selectAll = new Button(compoSelection, SWT.NONE);
			selectAll.setText( Messages.SchemaDatastoreReverserComposite_3); 
			
			Button deselectAll = new Button(compoSelection, SWT.NONE);
			deselectAll.setText( Messages.SchemaDatastoreReverserComposite_4); 
			
			// Checks every top-level item and everything below it in the content provider,
			// including nodes hidden by the filter, and records them in selectedNodes.
			selectAll.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					viewer.expandAll();
					checkAllItems(viewer.getTree().getItems());
					getContainer().updateButtons();
				}
				
				private void checkAllItems(TreeItem[] treeItems) {
					for (TreeItem subItem: treeItems) {
						selectedNodes.add((MdNode) subItem.getData());
						subItem.setChecked(true);
						for (Object o: getTreeDescendants(subItem.getData())) {
							viewer.setChecked(o, true);
							selectedNodes.add((MdNode) o);
						}
					}
				}
			});
			
			
			deselectAll.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					viewer.expandAll();
					uncheckAllItems(viewer.getTree().getItems());
					getContainer().updateButtons();
				}
				
				private void uncheckAllItems(TreeItem[] treeItems) {
					for (TreeItem subItem: treeItems) {
						// Clears the nodes under each item from selectedNodes, then repeats for
						// the child items already in the tree.
						selectedNodes.remove(subItem.getData());
						subItem.setChecked(false);
						for (Object o: getTreeDescendants(subItem.getData()) ) {
							viewer.setChecked(o, false);							
							selectedNodes.remove(o);
						}
					
						if (subItem.getItems() != null && subItem.getItems().length>0) {
							uncheckAllItems(subItem.getItems());
						}
					}
				}
			});
			
			viewer = new CheckboxTreeViewer(main, 68112);
			viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
			viewer.setContentProvider(new AdapterFactoryContentProvider(adapterFactory) {
				@Override
				public boolean hasChildren(Object object) {
					// Terminal def types appear as leaves, which also stops checking from
					// cascading below them; getSelectedNodes still copies their whole content.
					if (object instanceof MdNode && ( terminalDefType.contains(((MdNode)object).getDefType()))) {
						return false;
					}
					return super.hasChildren(object);
				}
			});
			viewer.setLabelProvider( new  AdapterFactoryLabelProvider(adapterFactory));
			
			viewer.addCheckStateListener(new ICheckStateListener() {
				
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					// Checking cascades down to all descendants. Unchecking also cascades down but
					// leaves ancestors checked; getSelectedNodes adds ancestors of kept nodes
					// anyway.
					if (event.getChecked()) {
						selectedNodes.add((MdNode) event.getElement());
						for (Object o: getTreeDescendants(event.getElement())) {
							viewer.setChecked(o, true);
							selectedNodes.add((MdNode) o);
						}
					} else {
						selectedNodes.remove(event.getElement());
						for (Object o: getTreeDescendants(event.getElement())) {
							viewer.setChecked(o, false);
							selectedNodes.remove(o);
						}
					}
					getContainer().updateButtons();
				}
			});
			
			viewer.setCheckStateProvider(new ICheckStateProvider() {
				@Override
				public boolean isGrayed(Object element) {
					return false;
				}
				
				@Override
				public boolean isChecked(Object element) {
					return selectedNodes.contains(element);
				}
			});
			
			viewer.addFilter(new ViewerFilter() {
				
				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element) {
					// Without a filter everything is shown. Otherwise an element stays visible
					// when it or any descendant has a matching path, e.g. filter "get" keeps
					// "/api" visible because "/api/customers/get" matches.
					if (TemplatePage.this.filter == null) {
						return true;
					} else {
						for (Object o : getTreeDescendants(element)) {
							String path = getPath(o);
							
							if (path.matches(TemplatePage.this.filter)) {
									return true;
							}
						}
					}
					return false;
				}


				// Joins lowercased labels with '/' from the topmost MdNode parent down to the
				// element, e.g. "Api" then "Customers" gives "/api/customers".
				private String getPath(Object data) {
					String path = '/' + ((ILabelProvider)viewer.getLabelProvider()).getText(data).toLowerCase();
		
					Object parent = ((ITreeContentProvider)viewer.getContentProvider()).getParent(data);
					if (parent instanceof MdNode) {
						path = getPath(parent)+path;
					}
					
					return path;
				}
				
			});

			setControl(main);
		
			
			//init content when shell is activated
			parent.getShell().addShellListener(new ShellListener() {
				
				@Override
				public void shellIconified(ShellEvent e) {
				}
				
				@Override
				public void shellDeiconified(ShellEvent e) {
				}
				
				@Override
				public void shellDeactivated(ShellEvent e) {
				}
				
				@Override
				public void shellClosed(ShellEvent e) {
					((Shell) e.widget).removeShellListener(this);
					
				}
				
					@Override
					public void shellActivated(ShellEvent e) {
						 ((Shell) e.widget).removeShellListener(this);
						// The listener removes itself so the template is loaded only once, on the
						// first activation of the wizard shell after all controls exist.
						initContent();
					}
			});
		}

		/**
		 * Lowercases the text and wraps it as a regex, e.g. "Cust" becomes ".*cust.*" and matches
		 * the path "/api/customers". The text is quoted, so a bracket or parenthesis typed by the
		 * user is matched as itself. Null means no filter.
		 */
		private void setFilter(String filter) {
			if (filter != null) {
				filter = ".*" + Pattern.quote(filter.toLowerCase()) + ".*"; 
			}
			this.filter = filter;
			
		}

		/**
		 * Fills terminalDefType from the level hint and sets the template as the viewer input; a
		 * missing level or hint leaves the terminal set empty.
		 */
		protected void initContent() {
			
			//get the definition that stop the tree display
			try {
			terminalDefType.clear();
			Level lvl = getNode().getLevel();
			String s=lvl.getHint().get(HINT_LEVEL_TPLWIZARD_FINAL_LEVEL);
			if (s!=null && !s.trim().isEmpty()) {
				// For example the value "a.x, a.y" yields the types "a.x" and "a.y".
				for (String code: s.split(",") ) { 
					terminalDefType.add(code.trim());
				}
			}
			} catch (Exception e) {}
			
			//retrieve the template and set it as input
			try {
				// The template is resolved from the current node by an XPath expression and kept
				// in templateNode, which getSelectedNodes and performFinish later copy.
				MdNode ref=(MdNode) getNode().evaluateXpathExpressionMdNode("INTERNAL_TEMPLATE_MDREF");
				viewer.setInput(templateNode=ref);
				// Shows the template root's children and grandchildren at first.
				viewer.expandToLevel(2);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}



	
	/**the set of checked nodes (based on the md node) */
	private Set<MdNode> selectedNodes= new HashSet<MdNode>();
	
	/** temporary storage for the template node */
	private MdNode templateNode;
	
	/** definition that should stop the tree view */
	private Set<String> terminalDefType = new HashSet<String>();
	
	private TemplatePage templatePage;
	private IWizardPage selectivePage;
	
	
	MdDiffNodeUI diffNodeUI;
	
	
	/** 
	 * reverse option map as expected by the incremental reverse system
	 * [com.stambia.defType.attribute->boolean]
	 */
	Map<String, Boolean> reverseOptions = new HashMap<String, Boolean>();
	
	/** Map holding all pre-configuration pages. As key, the page implementation ; as value, the page descriptor  */
	private HashMap<IMdWizardPage, WizardPageDescriptor> preConfPageMap = new HashMap<IMdWizardPage, WizardPageDescriptor>();

	

	/**
	 * Builds extra wizard pages from XML in a level hint; with no hint no pages are added. Each
	 * page descriptor names a class that must be a WizardPage and an IMdWizardPage with a
	 * constructor taking (MdNode, WizardPageDescriptor). An exception for one descriptor is
	 * printed and the loop moves on to the next.
	 */
	private void createPreconfPages() {
		String preconfPagesXml=getNode().getLevel().getHint().get(HINT_LEVEL_TPLWIZARD_PRECONF_PAGE);
		if (preconfPagesXml != null) {
		
			WizardDescriptor descriptor=null;
		
			ClassLoader ccl = Thread.currentThread().getContextClassLoader();
			try {
			    
			    Bundle bundle = Platform.getBundle("com.zenriza.tech.edit"); //$NON-NLS-1$
			    BundleWiring wiring = bundle.adapt(BundleWiring.class);
			    // JAXB looks up its implementation and classes through the context class loader,
			    // so the bundle's loader is installed while unmarshalling and the previous one is
			    // put back in the finally block.
			    Thread.currentThread().setContextClassLoader(wiring.getClassLoader());
			    
			    try {
			    	JAXBContext context = JAXBContext.newInstance(WizardDescriptor.class);
			    	Unmarshaller m=context.createUnmarshaller();
			    	// parse without DTDs or external entities
			    	XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			    	// DTDs and external entities are switched off before the XML is read.
			    	inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			    	inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			    	XMLStreamReader reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(preconfPagesXml.getBytes("UTF-8")));
			    	descriptor=(WizardDescriptor) m.unmarshal(reader);
			    	
			    }		    
			    catch (Exception ex) {
			    	ex.printStackTrace();
			    }
			} finally {
				Thread.currentThread().setContextClassLoader(ccl);	
			}
			
			if (descriptor!=null) {
				for (WizardPageDescriptor pageDescriptor : descriptor.getPages()) {
					try {
						// Page classes are loaded with the context class loader that was restored
						// after unmarshalling.
						Class pageClass =Thread.currentThread().getContextClassLoader().loadClass(pageDescriptor.getPageClass());
						
						WizardPage page =(WizardPage) pageClass.getConstructor(MdNode.class, WizardPageDescriptor.class ).newInstance(getNode(), pageDescriptor);
						
					
							this.addPage(page);
							this.preConfPageMap.put((IMdWizardPage) page, pageDescriptor);
						
					
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
				
				
				}
			}
		}
		
		
	}


	@Override
	public void addPages() {
		
		// create default reverse option for incremental reverse (serv and op )
		reverseOptions.put("com.stambia.http.rest.path", true);
		reverseOptions.put("com.stambia.http.rest.operation", true);
		reverseOptions.put("com.stambia.http.rest.parameters", true);
		reverseOptions.put("com.stambia.http.rest.parameter", true);
		reverseOptions.put("com.stambia.http.rest.headers", true);
		reverseOptions.put("com.stambia.http.rest.header", true);
		reverseOptions.put("com.stambia.http.rest.content", true);
		reverseOptions.put("com.stambia.http.rest.requestbody", true);
		reverseOptions.put("com.stambia.http.rest.responses", true);
		reverseOptions.put("com.stambia.http.rest.response", true);
			
		// Pre-configuration pages are added before the template page, so they are shown first.
		createPreconfPages();
			
		templatePage = new TemplatePage("Template Page"); //$NON-NLS-1$
		addPage(templatePage);
		
		
		// Diff page. Its control creates diffNodeUI, which getNextPage and performFinish then use.
		addPage(selectivePage = new WizardPage(Messages.MDWizard_1) {
			
			ComposedAdapterFactory adapterFactory =new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE); 
			@Override
			public IWizardPage getNextPage() {
		
				// Called whenever the container asks for the following page, which JFace also does
				// on button updates while this page is shown, so the diff is rebuilt from the
				// current selection.
				MdNode newNode = getSelectedNodes();
				newNode.setSubstituteContainer(getNode().eContainer());
				Set<String> defTypeToIgnore=new HashSet<String>();
				// Compares the current node (old side) with the filtered template copy (new side);
				// no def types are ignored.
				MdDiffNode diffNode = new MdDiffNode(null , getNode(),newNode ,null,false);
				HashMap<String, IReverseMatchingStrategy> 	nodeMatchingMap=new HashMap<String, IncrementalReverser.IReverseMatchingStrategy>();
				// Path nodes are paired by attribute value, all others by name.
				nodeMatchingMap.put("com.stambia.http.rest.path", DefaulteverseMatchingStrategy.ByAttribute);
				MdDiffBuilder.buildTree(DefaulteverseMatchingStrategy.ByName, diffNode, defTypeToIgnore, null, nodeMatchingMap);
				diffNodeUI.getViewerHelper().setInput(diffNode);
				
				
				return super.getNextPage();
			}
		
			@Override
			public void createControl(Composite parent) {
				
				TabbedPropertySheetWidgetFactory widgetFactory = new TabbedPropertySheetWidgetFactory() ;
				
				diffNodeUI = new MdDiffNodeUI(widgetFactory);
				
				Composite main = widgetFactory.createComposite(parent, SWT.NONE);
				main.setLayout(new GridLayout());
				
				( (GridLayout)main.getLayout()).verticalSpacing=0;
				
				diffNodeUI.createSearchBar(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				diffNodeUI.createOptionComposite( main ).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				diffNodeUI.createToolbar( main ).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				( (GridLayout)main.getLayout()).verticalSpacing=0;
				
				main.setLayoutData(new GridData(GridData.FILL_BOTH));		
				diffNodeUI.createViewer( main).getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
					
			
			
				setControl(main);
				
			}
		});
		selectivePage.setDescription(Messages.MDWizard_1 );
		selectivePage.setTitle(Messages.MDWizard_2 );
	}


	/**
	 * Walks up to the outermost MdNode, maps nodes of the diff result onto existing nodes,
	 * reverses with the options in reverseOptions, then copies the template's attributes onto the
	 * current node. Any exception is printed and false is returned, so the wizard stays open.
	 */
	@Override
	public boolean performFinish() {
		try {
			/* incremental reverse on the content */
			
			MdNode originalServiceNode= getNode();
			// The reverse works on the topmost MdNode ancestor, not on the node the wizard was
			// opened on.
			while (originalServiceNode.eContainer() instanceof MdNode) {
				originalServiceNode=(MdNode) originalServiceNode.eContainer();
			}
			DocumentRoot root = (DocumentRoot) originalServiceNode.eContainer();
					
			
			/* build the node map */
			Map<MdNode, MdNode> reversedMap=new HashMap<MdNode, MdNode>();
			// computeDiffState fills reversedMap through this handler as it visits the diff tree.
			VisitHandler handler= new VisitHandler();
			handler.newToOldMap=reversedMap;
			
			
			//build the set of definition to check in diffnode
			List<String> toDelete=new ArrayList<String>();
			// Only options set to true are passed to the diff state; addPages sets all ten of them
			// to true.
			for (String s : reverseOptions.keySet()) {
				if (reverseOptions.get(s)==Boolean.TRUE) {
					toDelete.add(s);
				}
			}
			
			
			
			DiffState diffState=diffNodeUI.computeDiffState(handler, toDelete);
						
			
			MdNode result = diffState.getResultingMdNode();
			// The resulting root is paired with the current node so the reverser updates it in
			// place.
			reversedMap.put(result, getNode());
			
			
			Map<String, IReverseMatchingStrategy> reverseModes=new HashMap<String, IncrementalReverser.IReverseMatchingStrategy>();
			reverseModes.put("com.stambia.http.rest.operation", IncrementalReverser.DefaulteverseMatchingStrategy.ByAttribute);
			reverseModes.put("com.stambia.http.rest.path", IncrementalReverser.DefaulteverseMatchingStrategy.ByAttribute);
			reverseModes.put("com.stambia.http.rest.response", IncrementalReverser.DefaulteverseMatchingStrategy.ByAttribute);
			reverseModes.put("com.stambia.http.rest.respinfo", IncrementalReverser.DefaulteverseMatchingStrategy.ByAttribute);
			
			
			// Uses reversedMap to find the existing node for each reversed node, matching by name
			// except for the def types listed in reverseModes.
			IncrementalReverser reverser= new IncrementalReverser(originalServiceNode, reversedMap, Collections.EMPTY_LIST, true, null, reverseOptions, DefaulteverseMatchingStrategy.ByName, reverseModes, true);
			reverser.reverse();
			
			//set copy of the attribute
		
			
			for (Attribute attribute: templateNode.copy(0).getAttribute() ){
				// Removes the result's def type and a dot from the front, e.g.
				// "com.stambia.http.rest.x" becomes "x" when the result type is
				// "com.stambia.http.rest".
				String shortCode = attribute.getDefType().replaceFirst(result.getDefType() +".","" );
				
				 getNode().setAttribute(shortCode, attribute.getValue(), true);
			}
			
			
			return true;
			
		} catch (Exception e) {
			
			e.printStackTrace();
			return false;
		}
		
	

		
	}
	

	/**
	 * Returns a detached copy of the template that keeps only the checked nodes, their ancestors
	 * and MdNode descendants, and the nodes they reference (with the referenced nodes' ancestors).
	 * Copied objects other than the root receive fresh UUIDs.
	 */
	private MdNode getSelectedNodes() {
		class CustomCrossReferencer extends CrossReferencer {

			CustomCrossReferencer(Collection<?> emfObjects) {
				super(emfObjects);
			}
			
			@Override
			protected boolean crossReference(EObject eObject, EReference eReference, EObject crossReferencedEObject) {
				if (crossReferencedEObject.eIsProxy()) {
					String refModelID = CacheHelper.extractFileID(crossReferencedEObject);
					String expectedModelId = CacheHelper.extractFileID(templateNode);
					if (refModelID != null && refModelID.equals(expectedModelId)) {
						return true;
					}
					return false;
				}
				else if (crossReferencedEObject.eResource() != templateNode.eResource()) {
					return false;
				}
				return super.crossReference(eObject, eReference, crossReferencedEObject);
			}
			
			@Override
			protected boolean resolve() {
				return true;
			}
			
			@Override
			protected void crossReference() {
			   super.crossReference();
			}
			
			@Override
			protected void done() {
				super.done();
				
			}
		}
		
		/**the set of nodes to keep (based on the md node) */
		final Set<MdNode> toKeep = new HashSet<MdNode>();
		
		//add nodes and their children (without cycle detection) to the tokeep set
		for (MdNode n:selectedNodes) {
			// Ancestors are climbed only for a node seen here for the first time, and the climb
			// stops at the first ancestor already in the set.
			if (toKeep.add(n) ) { //not yet in the set
				if (n.eContainer() instanceof MdNode) {
					for (MdNode c= n;  c.eContainer() instanceof MdNode && toKeep.add( (MdNode) c.eContainer()); c=(MdNode) c.eContainer()) {	
					}
				}
			}

			// Adds all MdNode descendants; pruning skips the subtree of every object that is not
			// an MdNode.
			for (final TreeIterator<EObject> it = n.eAllContents() ; it.hasNext(); ) {
				EObject c = it.next();
				if (c instanceof MdNode) {
					toKeep.add((MdNode) c);
				} else {
					it.prune();
				}
			}
					
	
		}
		
		// Finds references leaving the kept nodes; the keys of the result are the referenced
		// objects.
		CustomCrossReferencer cr= new CustomCrossReferencer(toKeep);
		cr.crossReference();
		
		//add container of the references
		for (EObject o: cr.keySet()) {
			// A referenced node is kept together with its MdNode ancestors, so it can be placed in
			// the copied tree.
			if (o instanceof MdNode) {
				for (; o instanceof MdNode; o=o.eContainer()) {
					toKeep.add( (MdNode)o);
				}
			}
			
		}
		
		
		cr.done();
		
		// Skips every MdNode outside toKeep. With useOriginalReferences false, copyReferences
		// drops references to objects that were not copied instead of pointing back at the
		// template.
		Copier copier = new Copier(false, false) {
			
			@Override
			public EObject copy(EObject eObject) {
				if (eObject instanceof MdNode && ! toKeep.contains(eObject)) {
					return null;
				} else {
					return super.copy(eObject);
				}
			}
			
			@Override
			public <T> Collection<T> copyAll(Collection<? extends T> eObjects) {
				// The default copyAll would put the null returned for skipped nodes into
				// containment lists; this version leaves them out.
				Collection<T> result = new ArrayList<T>(eObjects.size());
				for (Iterator<?> i = eObjects.iterator(); i.hasNext();) {
					Object object=i.next();
					T t = (T) copy((EObject) object);
					if (t != null) {
						result.add(t);
					}
				}
				return result;
			}
		};
		
		// Copying the template root recursively copies the kept part of its content.
		MdNode templCopy=(MdNode) copier.copy(templateNode);
		copier.copyReferences();
		
		// recreate id where necessary (altering original reference)
		for (final TreeIterator<EObject> it = templCopy.eAllContents() ; it.hasNext(); ) {
			EObject o = it.next();
			// Objects under the copy are not in any resource, so every non-proxy with an ID
			// attribute gets a new UUID; the root is not visited by eAllContents and keeps the
			// template's id.
			if (!o.eIsProxy() && o.eResource() == null) {
				EAttribute idAtt = o.eClass().getEIDAttribute();
				if (idAtt != null)  {
					try {
						o.eSet(idAtt, UUID.randomUUID().toString());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		
		return templCopy;
	}

	
	@Override
	public boolean canFinish() {
		// Finish is only possible on the diff page, which guarantees diffNodeUI exists and the
		// diff has been built before performFinish.
		if (getContainer().getCurrentPage() == selectivePage &&  selectivePage.isPageComplete()) {
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * Visithandler for retrieving user definition
	 *
	 */
	private class VisitHandler implements com.zenriza.md.ui.editor.reverse.MdDiffNodeUI.IVisitorHandler {

		/**
		 * Set by performFinish before the handler is passed to computeDiffState.
		 */
		Map<MdNode, MdNode> newToOldMap;

		/* build the map for diffNode */
		public void handleVisited(MdDiffNode diff, MdNode createdNode) {
			// The def type is tested on the new node for a NEW diff and on the old node otherwise;
			// the value stored is the old node in both cases.
			MdNode n = (diff.getState()==MdDiffNode.State.NEW)?diff.getNewNode(): diff.getOldNode();
			if (n.getDefType().equals("com.stambia.http.rest")) {
				newToOldMap.put(createdNode, diff.getOldNode());
			}
		}
		
	};
}
