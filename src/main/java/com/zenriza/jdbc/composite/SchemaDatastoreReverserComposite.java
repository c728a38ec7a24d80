/*
 * Builds an SWT panel for choosing which datastores of a schema to reverse. It holds a filter row
 * with refresh controls from a ReverseProvider, a row of type and option check boxes, select
 * buttons, a sorted, owner-drawn checkbox tree and a label with the selection count. The tree's
 * content arrives through the MdControl overrides. They keep the latest list in reversedList for
 * sorting and painting, and merge back the nodes held by name in checkedObject, so a selection
 * survives a new filter. Subclasses supply the connection, schema, server and completion
 * callbacks. createReverseOptionsControls builds the type and option boxes, and reverse() reads
 * the option flags they set.
 */
package com.zenriza.jdbc.composite;

import com.zenriza.addons.Messages;
import com.zenriza.jdbc.MdReverserNode;
import com.zenriza.md.ui.editor.ui.MdControl;
import com.zenriza.md.ui.editor.ui.ReverseProvider;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.ReverseListener;
import com.stambia.md.custom.ReverseUtil;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.util.StbMdResourceImpl;
import com.stambia.tech.Level;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.service.log.LogService;

/**
 * A {@link Composite} used to present a tree of the datastores of a schema to reverse. The datastores are retrieved by using the {@link ReverseProvider}
 * class.
 *
 */
public abstract class SchemaDatastoreReverserComposite extends Composite {



	/** Log4J logger */
	private final Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * Filter field registered with the reverse provider before its refresh controls are created;
	 * exposed through getFilter.
	 */
	private Text filter;

	// Composite used to embed a list of check boxes to select DB type to
	// reverse
	private Composite compoTypes;



	// Shows the number of selected objects
	private Label selectedObjectCount;

	// Used to set a text when there is no result obtained with filter used
	private Label noObjectReturned;

	//Used to check items already selected, since objects are dynamically created. 
	private HashMap<String, MdNode> checkedObject = new HashMap<String, MdNode>();

	// Used to order the tree. We suppose that objects are allready order
	// by reverseProvider
	private List reversedList;

	/**
	 * Shared by measure and paint to size and draw each item's name in the first column; freed
	 * both here in dispose and by the tree's dispose listener.
	 */
	private TextLayout textLayout;

	/**
	 * Layout data of the no-result label; its exclude flag is toggled so that the hidden label
	 * takes no room in the grid.
	 */
	GridData labelLayoutData;
	


	/**
	 * Set on the first mouse-down of the refresh button and never reset by this class; until then
	 * an empty list does not show the no-result notice.
	 */
	private boolean isRefreshButtonAlreadyClicked;


	/**
	 * Clean used Resources.
	 */
	@Override
	public void dispose() {
		this.textLayout.dispose();
		super.dispose();
	}

	/**
	 * Default Constructor.
	 * 
	 * @param parent
	 * @param style
	 */
	public SchemaDatastoreReverserComposite(final Composite parent, final int style) {
		super(parent, style);
		this.setLayout(new GridLayout(1, false));
		// Top row of four columns, filled in order with the filter label, the filter text, the
		// refresh button and the auto-refresh control.
		final Composite top = new Composite(this, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		top.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		top.setLayoutData(data);
		
		this.reverseProvider = new ReverseProvider() {

			@Override
			public Connection getConnection() {
				return SchemaDatastoreReverserComposite.this.getConnection();
			}

			@Override
			public MdNode getParent() {
				return SchemaDatastoreReverserComposite.this.getSchema();
			}

			@Override
			public void handleEvent() {
				// The page counts as complete when the control holds at least one selected
				// element, and the subclass learns this before its own handleEvent runs.
				if (datastores.getSelection().size() > 0) {
					SchemaDatastoreReverserComposite.this.handlePageComplete(true);
				} else {
					SchemaDatastoreReverserComposite.this.handlePageComplete(false);
				}
				SchemaDatastoreReverserComposite.this.handleEvent();
			}
		};
		final Label label = new Label(top, SWT.NONE);
		label.setText(Messages.SchemaDatastoreReverserComposite_0);
		this.filter = new Text(top, SWT.BORDER);
		this.filter.setSize(70, 20);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 20;
		this.filter.setLayoutData(data);
		
		this.reverseProvider.setFilter(this.filter);
		
		// The refresh control is cast to Button so a mouse listener can record the first refresh
		// without replacing the provider's own handling.
		Button refreshButton = (Button) reverseProvider.createRefresh(top);
		refreshButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                setRefreshButtonAlreadyClicked(true);
                super.mouseDown(e);
            }
		});
		reverseProvider.createAutoRefresh(top);


		// Create composite
		this.compoTypes = new Composite(this, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 4;
		this.compoTypes.setLayout(layout);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		this.compoTypes.setLayoutData(data);
		
		// Create no Datastore Label notification
		this.noObjectReturned = new Label(this, SWT.NONE);
		this.noObjectReturned.setText(Messages.SchemaDatastoreReverserComposite_NoResultInformationText);
		this.noObjectReturned.setVisible(false);
		this.noObjectReturned.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		// Not grabbing space and starting hidden; handleInputChanged shows it and also clears the
		// exclude flag when a refresh returns nothing.
		this.labelLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		this.noObjectReturned.setLayoutData(labelLayoutData);
		
		// Select / Deselect composite
		final Composite compoSelection = new Composite(this, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 4;
		compoSelection.setLayout(layout);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		compoSelection.setLayoutData(data);

		

		// Select All Button
		final Button selectAll = new Button(compoSelection, SWT.NONE);
		selectAll.setText(Messages.SchemaDatastoreReverserComposite_3);
		// Deselect All Button
		final Button deselectAll = new Button(compoSelection, SWT.NONE);
		deselectAll.setText(Messages.SchemaDatastoreReverserComposite_4);
		// Select Existing Button
		final Button selectExisting = new Button(compoSelection, SWT.NONE);
		selectExisting.setText(Messages.SchemaDatastoreReverserComposite_5);
		selectExisting.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Without a schema nothing changes, not even the count label.
				MdNode schema = getSchema();
				if (schema != null) {
					Object input = datastores.getControl().getInput();
					// Any input that is not a collection checks nothing, but the count label is
					// still refreshed below.
					if (input instanceof Collection<?>) {
						// An element is checked when a child of the schema has the same name. The
						// continue skips the rest of the children after the first match, and
						// checkedCount rises only for elements that were not checked before.
						outer: for (Object o : (Collection<?>) input) {
							if (o instanceof MdNode) {
								for (MdNode n : schema.getNode()) {
									if (n.getName().equals(((MdNode) o).getName())) {
										if (!((CheckboxTreeViewer) datastores.getControl()).getChecked(o)) {
											//Add item to checked list. 
											((CheckboxTreeViewer) datastores.getControl()).setChecked(o, true);
											checkedObject.put(((MdNode)o).getName(), (MdNode)o);
											checkedCount++;
										}
										continue outer;
									}
								}
							}
						}
					}
					refreshCountLabels();
				}

			}
		});
		CheckboxTreeViewer ctv = MdControl.createTreeViewer(this, 8, false);
		// Nodes in reversedList come first, in that list's order, and the others follow by name.
		// Example: reversedList [B, A] with input [A, C, B] sorts to B, A, C.
		ctv.setSorter(new ViewerSorter() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (reversedList.contains(e1) && reversedList.contains(e2)) {
					return (Integer.valueOf(reversedList.indexOf(e1))).compareTo(Integer.valueOf(reversedList.indexOf(e2)));
				}
				if (reversedList.contains(e1)) {
					return -1;
				}
				if (reversedList.contains(e2)) {
					return 1;
				}
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
				return ((MdNode) e1).getName().compareTo(((MdNode) e2).getName());
				
			}
		});
		this.textLayout = new TextLayout(ctv.getTree().getDisplay());
		// Freed with the tree too, as dispose() is not called when a parent disposes this composite.
		ctv.getTree().addDisposeListener(e -> this.textLayout.dispose());
		this.textLayout.setOrientation(SWT.LEFT_TO_RIGHT);
		this.textLayout.setAlignment(SWT.LEFT);
		this.datastores = new MdControl(ctv, null, MdControl.REF_TREE_TYPE) {
		
			@Override
			public void refreshControl(List elements) {
				// The copy is taken before super refreshes, so the sorter and the painter already
				// see the new order while the tree is rebuilt.
				SchemaDatastoreReverserComposite.this.reversedList = new ArrayList(elements);
				super.refreshControl(elements);
				
			}
			
			@Override
			public void handleInputChanged(List elements) {
				// count is taken before checked nodes are appended below. With 5 fetched nodes and
				// 2 earlier checked nodes not among them, the list grows to 7 but the label reads
				// "2 items selected / 5".
				if (elements != null) {
					count = elements.size();
				} else {
					count = 0;
				}
				if (elements != null) {
					// Only names that are already checked get their map entry swapped for the
					// freshly fetched node, so contains and setCheckedElements below match objects
					// of the new list.
					for (Object o : elements) {
						if (checkedObject.get(((MdNode)o).getName()) != null) {
							checkedObject.put(((MdNode)o).getName(), (MdNode)o);
						}
					}
				}
				// Checked nodes missing from the new list are appended so they stay visible and
				// checked; with a null list nothing is appended.
				for (Object o : checkedObject.values()) {
					if (elements != null && !elements.contains(o)) {
						elements.add(o);
					}
				}
				// The counter is reset to the map size, so changes made by the select buttons are
				// brought back in line on each new input.
				checkedCount = checkedObject.size();
				((CheckboxTreeViewer) this.getControl()).refresh();
				((CheckboxTreeViewer) this.getControl()).setCheckedElements(checkedObject.values().toArray(new Object[checkedObject.values().size()]));
				// add notification Label if needed
				boolean displayNoResultLabel = (count == 0 && isRefreshButtonAlreadyClicked());
				noObjectReturned.setVisible(displayNoResultLabel);
				labelLayoutData.exclude = !displayNoResultLabel;
				noObjectReturned.getParent().layout();
				refreshCountLabels();
			}
		};

		// getServer runs here during construction, before any subclass field initializers, so it
		// must not depend on them. The level codes below the schema level, except the function
		// folder, tell the provider which node types to list.
		final List<Level> levels = ((StbMdResourceImpl)this.getServer().eResource())
				.getChildrenLevel("com.stambia.rdbms.schema");
		final List<String> codes = new ArrayList<String>();
		for (final Level level : levels) {
			if ("com.stambia.rdbms.functionFolder".equals(level.getCode())) {
				continue;
			}
			codes.add(level.getCode());
		}
		// Array form for addControl, keeping the level order.
		String[] codeArray = new String[codes.size()];
		for (int i = 0; i < codeArray.length; i++) {
			codeArray[i] = codes.get(i);
		}
		
		this.reverseProvider.addControl(this.datastores, codeArray);
		// The tree takes the remaining space in both directions.
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		ctv.getTree().setLayoutData(gridData);
		

		// Select all 
		selectAll.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				// Only top-level items are checked. TreeItem.setChecked fires no check listener,
				// so the map is filled here directly, and handlePageComplete(true) is called once
				// per item and never for an empty tree.
				for (TreeItem item : ctv.getTree().getItems()) {
					handlePageComplete(true);
					item.setChecked(true);
					checkedObject.put(((MdNode) item.getData()).getName(), (MdNode) item.getData());

				}
				// The label total becomes count, the number of fetched elements.
				SchemaDatastoreReverserComposite.this.checkedCount = count;
				refreshCountLabels();

			}
		});

		// Deselect all
		deselectAll.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				// The map is cleared before the items are unchecked, and handlePageComplete(false)
				// is called once per item.
				checkedObject.clear();
				for (TreeItem item : ctv.getTree().getItems()) {
					handlePageComplete(false);
					item.setChecked(false);

				}
				SchemaDatastoreReverserComposite.this.checkedCount = 0;
				refreshCountLabels();

			}
		});
		// Spans the four columns; shows the initial message until the first input change or
		// selection rewrites it.
		this.selectedObjectCount = new Label(this, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = 4;
		selectedObjectCount.setLayoutData(data);
		selectedObjectCount.setText(Messages.SchemaDatastoreReverserComposite_6);
		
		// Only user toggles reach this listener, each moving the counter by one. Nodes are keyed
		// by name, so two nodes with one name share one map entry.
		ctv.addCheckStateListener((event) -> {
			
			if (event.getChecked()) {
				checkedCount++;
				checkedObject.put(((MdNode)event.getElement()).getName(), (MdNode)event.getElement()); //add checked object to list
			} else {
				checkedCount--;
				checkedObject.remove(((MdNode)event.getElement()).getName());
			}
			refreshCountLabels();
		});
		
		// Owner drawing is installed last, once the tree, its label provider and the text layout
		// all exist.
		customizeViewer(ctv); 
		
	}

	/**
	 * Owner-draws the tree items: already reversed entries in black, the others in gray,
	 * with a separator line under the last reversed entry.
	 */
	private void customizeViewer(final CheckboxTreeViewer  ctv) {
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				MdNode entry = (MdNode) event.item.getData();
				// Items without a node keep the tree's default drawing.
				if (entry == null) {
					return;
				}
				switch (event.type) {
				case SWT.MeasureItem:
					measure(event);
					break;
				case SWT.PaintItem:
					paint(event);
					break;
				case SWT.EraseItem:
					erase(event);
					break;
				}
			}
			private void erase(Event event) {
				// Clearing the foreground bit stops the native text drawing, so paint draws the
				// name itself.
				event.detail &= ~SWT.FOREGROUND;
			}
			private void measure(Event event) {
				final MdNode node = (MdNode) event.item.getData();
				Tree tree = ((TreeItem) event.item).getParent();
				textLayout.setFont(tree.getFont());
				Image image = getImage(node);
				Rectangle imageRect = image.getBounds();
				// Column 0 width is image width + 4 + text width, and its height is the largest of
				// the current height, image height + 2 and text height + 2. Example: a 16x16
				// image, 50x15 text and height 18 give width 70 and height 18. Other columns
				// measure whatever text the layout last held.
				event.width = 0;
				switch (event.index) {
				case 0:
					textLayout.setFont(tree.getFont());
					event.width += imageRect.width + 4;
					event.height = Math.max(event.height, imageRect.height + 2);
					textLayout.setText(node.getName());
					break;
				}
				Rectangle rect = textLayout.getBounds();
				event.width += rect.width;
				event.height = Math.max(event.height, rect.height + 2);
			}
			private Image getImage(Object obj) {
				return ((ILabelProvider) ctv.getLabelProvider()).getImage(obj);
			}
			private void paint(Event event) {
				final MdNode node = (MdNode) event.item.getData();
				Tree tree = ((TreeItem) event.item).getParent();
				textLayout.setFont(tree.getFont());
				event.width = 0;
				Rectangle bounds;
				switch (event.index) {
				case 0:
					textLayout.setFont(tree.getFont());
					Image image = getImage(node);
					// The image is drawn one pixel in from the item's corner, and the text starts
					// 20 pixels in, leaving room for a 16-pixel image plus a gap of 4.
					event.gc.drawImage(image, event.x + 1, event.y + 1);
					textLayout.setText(node.getName());
					Rectangle availableBounds = ((TreeItem) event.item).getTextBounds(event.index);
					Rectangle requiredBounds = textLayout.getBounds();
					// Nodes from the latest list are black and nodes outside it are gray.
					if (reversedList.contains(node)) {
						event.gc.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
					} else {
						event.gc.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY));
					}
					// Centers the text in the item's text bounds with integer division: a bounds
					// height of 18 and a text height of 15 give an offset of 1.
					textLayout.draw(event.gc, event.x + 16 + 4, availableBounds.y
							+ (availableBounds.height - requiredBounds.height) / 2);
					break;
				}
				// A gray line under the last node of reversedList, from x = 10 to the item's right
				// edge, is drawn only while the input also holds nodes outside that list, which
				// sort after it.
				if (!reversedList.isEmpty() && reversedList.indexOf(node) == reversedList.size() - 1 && !reversedList.containsAll((List) ctv.getInput())) {
					event.gc.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY));
					bounds = ((TreeItem) event.item).getBounds(event.index);
					event.gc.drawLine(10, bounds.y + bounds.height - 1, bounds.x + bounds.width, bounds.y + bounds.height - 1);
				}
			}
		};
		ctv.getTree().addListener(SWT.MeasureItem, listener);
		ctv.getTree().addListener(SWT.PaintItem, listener);
		ctv.getTree().addListener(SWT.EraseItem, listener);
	}

	/**
	 * Update object Count labels
	 */
	private void refreshCountLabels() {
		// Only counts above one are pluralized: 0 gives "0 item selected / 5", 1 gives "1 item
		// selected / 5" and 3 gives "3 items selected / 5".
		this.selectedObjectCount.setText(checkedCount + " item" + (checkedCount > 1 ? "s" : "")+" selected / " + count);
	}

	//Number of items displayed 
	int count = 0;

	//Number of items checked
	int checkedCount = 0;

	/** Boolean memorizing if the reverse procedure can be launched */
	protected boolean isComplete = false;

	/** Controls Reverse operation */
	private ReverseProvider reverseProvider;

	/** Controls allowing to select data-store to reverse */
	private MdControl datastores;

	/**
	 * @return the reverseProvider
	 */
	public ReverseProvider getReverseProvider() {
		return this.reverseProvider;
	}

	/**
	 * @return the connection
	 */
	public abstract Connection getConnection();

	/**
	 * Called when the reverse provider raises an event
	 */
	public abstract void handleEvent();

	/**
	 * Handle page completed or not
	 * 
	 * @param b
	 */
	public abstract void handlePageComplete(boolean b);

	/**
	 * Guards the one-time creation of the type and option boxes; it is set before the fetch, so a
	 * failed fetch is not retried.
	 */
	private boolean typeAlreadyDone = false;

	/**
	 * Option flags read by reverse(); both stay false until createReverseOptionsControls sets
	 * their defaults and its check boxes update them.
	 */
	private boolean deleteUnexistentColumnSelected;
	private boolean reverseFkSelected;

	/**
	 * Gets the reverse method for the schema, attaches the optional listener and passes both
	 * options as "true"/"false" string properties. The node is then built from the datastore
	 * control, the connection and the schema.
	 */
	public MdReverserNode reverse(final ReverseListener listener) throws ReverseException {
		final List<Object> datastoreList = new ArrayList<>();

		final MdReverse reverse = ReverseUtil.retrieveMethod(getSchema());
		if (listener != null) {
			reverse.addReverseListener(listener);
		}
		reverse.setProperty("reverseFk", String.valueOf(reverseFkSelected));
		reverse.setProperty("deleteUnexistentColumn", String.valueOf(deleteUnexistentColumnSelected));


		// Stays null when the option is off, and otherwise asks for incremental deletion of
		// columns only.
		Map<String, Boolean> incrementalDelete = null;
		if (deleteUnexistentColumnSelected) {
			incrementalDelete = new HashMap<>();
			incrementalDelete.put("com.stambia.rdbms.column", Boolean.TRUE);
		}

		// Passed empty, so no matching strategy is set for any type.
		Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseMode = new HashMap<>();
		return MdReverserNode.createNode(this.datastores, reverse, getConnection(), getSchema(),
				incrementalDelete, reverseMode);
	}

	public abstract MdNode getSchema();

	protected abstract MdNode getServer();



	/**
	 * @return the filter
	 */
	public Text getFilter() {
		return filter;
	}

	
	public boolean isRefreshButtonAlreadyClicked() {
		return isRefreshButtonAlreadyClicked;
	}

	public void setRefreshButtonAlreadyClicked(boolean isRefreshButtonAlreadyClicked) {
		this.isRefreshButtonAlreadyClicked = isRefreshButtonAlreadyClicked;
	}

	public void createReverseOptionsControls() {
		try {
			// The element list is refreshed on every call. A failure is only logged, and the type
			// setup below still runs.
			reverseProvider.refreshElements(1, false);
		} catch (final ReverseException e) {
			logger.warn("unexpected", e);
		}

		if (!this.typeAlreadyDone) {
			try {

				this.typeAlreadyDone = true;
				// Asks the server, through the connection, for its datastore type names.
				List types = ReverseUtil.getChildren("getDataStoreTypes", this.getServer(), this.getConnection(), null, null,
						new String[] {});
				List<String> excludesDataTypes;
				try {
					// Excluded type names come from the product's settings; an XPath failure
					// leaves the list empty, so no type beyond SYSTEM TABLE starts unchecked.
					excludesDataTypes = (List<String>) this.getSchema()
							.evaluateMdSet("ancestor::product/datastoreExcludeType/string(text())");
				} catch (final XPathExpressionException e1) {
					excludesDataTypes = Collections.emptyList();
				}

				// With no types, neither the all-types box nor any type filter is created, but the
				// two option boxes still are.
				if (!types.isEmpty()) {
					// One button for all types
					Button allTypes = new Button(this.compoTypes, SWT.CHECK);
					allTypes.setText(Messages.SchemaDatastoreReverserComposite_15);
					allTypes.setSelection(true);
					reverseProvider.setDisableTypeFilter(allTypes);

					for (Object childType : types) {
						String type = (String) childType;
						// The name is trimmed before it is compared and shown; the excluded names
						// are compared as read.
						type = type.trim();
						Button typeButton = new Button(this.compoTypes, SWT.CHECK);


						if (type.equals("SYSTEM TABLE") || excludesDataTypes.contains(type)) {
							// Do not reverse SYSTEM TABLEs and excluded types by default
						} else {
							typeButton.setSelection(true);
						}
						typeButton.setText(type);
						reverseProvider.addTypeFilter(typeButton);
					}
				}

				Button reverseFk = new Button(this.compoTypes, SWT.CHECK);
				// Foreign keys are reversed by default. The value is read back on each selection,
				// by mouse or keyboard, after the button has changed it.
				this.reverseFkSelected = true;
				reverseFk.setSelection(this.reverseFkSelected);
				reverseFk.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						SchemaDatastoreReverserComposite.this.reverseFkSelected = reverseFk.getSelection();
					}
				});
				reverseFk.setText(Messages.SchemaDatastoreReverserComposite_17);

				Button deleteUnexistantColumn = new Button(this.compoTypes, SWT.CHECK);
				deleteUnexistantColumn.setText(Messages.SchemaDatastoreReverserComposite_18);
				// Spans two columns of the four-column grid.
				GridData gd = new GridData();
				gd.horizontalSpan = 2;
				deleteUnexistantColumn.setLayoutData(gd);
				// Deleting missing columns is off by default, and it is read back on each selection
				// like the foreign key option.
				this.deleteUnexistentColumnSelected = false;
				deleteUnexistantColumn.setSelection(this.deleteUnexistentColumnSelected);
				deleteUnexistantColumn.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						SchemaDatastoreReverserComposite.this.deleteUnexistentColumnSelected = deleteUnexistantColumn.getSelection();
					}

				});

				// Lays out again so that the newly added buttons get space.
				layout();

			} catch (final ReverseException e1) {
				// When fetching the types fails, the option boxes are never created and, since
				// typeAlreadyDone is already true, never retried; both flags keep their earlier
				// values.
				E4InjectorHelper.getService(LogService.class)
						.getLogger(SchemaDatastoreReverserComposite.class).warn("Failed to getChildren", e1);
			}

		}
	}
}
