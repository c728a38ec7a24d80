/*
 * An abstract SWT form edits the field definitions of a flat-file metadata node, which subclasses
 * supply through getFile, and previews that file's data. The upper group reverses fields either
 * from pasted helper values or by sampling rows through FileUtil, writes them into the node, and
 * lists them in an MdTableViewer whose edit callbacks recompute the fields' start and end
 * positions. The lower group shows a read-only preview. For POSITIONAL files, the Regioner turns
 * startPositions and endPositions into colored column regions, with overlapping parts in a
 * separate color, so refreshPosition must run before Regioner.init. The paste dialog edits a copy
 * of fieldDescriptorHelper and stores it as helper attributes on the file node only when OK is
 * pressed.
 */
package com.zenriza.file.composite;

import com.zenriza.addons.Messages;
import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.file.FieldDescriptor;
import com.zenriza.file.FileUtil;
import com.zenriza.jdbc.editor.Activator;
import com.zenriza.md.ui.edit.custom.MdTableViewer;
import com.zenriza.md.ui.editor.ui.MdControlManager;
import com.stambia.md.MdNode;
import com.stambia.tech.Level;
import com.stambia.tech.Property;

import java.awt.Point;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * The master detail form for position file .
 * 
 * 
 */
public abstract class FileFieldPropertiesComposite extends Composite {

	/**
	 * First color for user selection in preview data field.
	 */
	private final static Color ALTERNATE_1 = new Color(Display.getDefault(), 163, 186, 211);
	/**
	 * Second for alternate color for user selection in preview.
	 */
	private final static Color ALTERNATE_2 = new Color(Display.getDefault(), 147, 186, 120);
	/**
	 * Color for overlapping fields in preview data field.
	 */
	private final static Color ERROR = new Color(Display.getDefault(), 255, 170, 85);

	/**
	 * Auto-refresh preview mode.
	 */
	private boolean autoRefreshMode = false;

	/**
	 * MdNode manager control use with MdTableViewer.
	 */
	private MdControlManager mcm;

	/**
	 * Position field table.
	 */
	private MdTableViewer tv;

	/**
	 * Number of rows to analyze for generate position field.
	 */
	private Text nbAnalyzeRows;

	/**
	 * List of starting position for field inside preview data field.
	 */
	private Integer[] startPositions;

	/**
	 * Paint listener for the preview data field.
	 */
	private PaintListener paintListener;

	/**
	 * Preview data field.
	 */
	private TextViewer sourceViewer;

	/**
	 * Position field description.
	 */
	private List<FieldDescriptor> fieldDescriptorList;

	/**
	 * Checkbox for generate name position field.
	 */
	private Button chkName;

	/**
	 * Checkbox for generate physical name with field name.
	 */
	private Button chkPhysicalName;

	/**
	 * Checkbox for generate size position field.
	 */
	private Button chkSize;

	/**
	 * Checkbox for generate type position field.
	 */
	private Button chkType;

	/**
	 * Checkbox for position size change.
	 */
	private Button chkPositionIfSize;

	/**
	 * Text zone for add number of preview data field row.
	 */
	private Text nbRefreshRows;

	/**
	 * List of ending position for field inside preview data field.
	 */
	private Integer[] endPositions;

	/**
	 * Chooser for minimal size of String for reverse delimited field
	 * definition.
	 */
	private Text stringMinSize;

	/**
	 * Chooser for minimal size (in percent) of add at column size.
	 */
	private Text stringSafetyMarginSize;

	/**
	 * Checkbox used to know if we search decimal field.
	 */
	private Button determineDatatype;

	/**
	 * Chooser for minimal size of numeric for reverse delimited field
	 * definition. This is only define if preciser minimal size is true.
	 */
	private Text numericMinSize;

	/**
	 * Chooser for minimal size (in percent) of add at column size.
	 */
	private Text numericSafetyMarginSize;

	/**
	 * Group field refresh part.
	 */
	private Group refreshGroup;

	/**
	 * Helper for generate overlapp in preview data field.
	 */
	private Regioner regioner = new Regioner();

	/**
	 * List of field description.
	 */
	List<FieldDescriptor> fieldDescriptorHelper = new ArrayList<FieldDescriptor>();

	/**
	 * Temporary help for display field definition.
	 */
	List<FieldDescriptor> tmpFieldDescriptorHelper;

	/**
	 * Reports completion unconditionally; nothing about the fields is checked here.
	 */
	public boolean isComplete() {
		return true;
	}

	/**
	 * Refresh the <code>TextViewer</code> which define preview data field.
	 * 
	 * @param loadFile
	 *            parameter for force loading data.
	 */
	final void refreshTable(boolean loadFile) {
		// An empty row box counts as 0 rows. The verify listener on nbRefreshRows admits only
		// digits, so valueOf normally sees a digit string.
		int rowCount = 0;
		String type = null;
		try {
			rowCount = nbRefreshRows.getText().equals("") ? 0 : Integer.valueOf(nbRefreshRows.getText());
			// The file type is read from the nearest file element at or above the node. It selects
			// both how the preview text is produced and whether column coloring is active.
			type = getFile().evaluate("ancestor-or-self::file/@type");
			// Isolate to positional
			if (loadFile) {
				String previewText = "";
				// Positional files show raw lines, colored from the current start and end
				// positions. Other types are rendered with fieldDescriptorList, which
				// refreshPosition rebuilt from the model, and coloring is switched off.
				if (type.equals("POSITIONAL")) {
					previewText = FileUtil.getPreviewData(getFile(), rowCount, false);
					regioner.init();
				} else {
					previewText = FileUtil.getFormatedData(getFile(), rowCount, fieldDescriptorList);
					regioner.disable();
				}
				// When the viewer already has a document, its text is replaced in place; a new
				// Document is attached only when none exists.
				if (sourceViewer.getDocument() != null) {
					sourceViewer.getDocument().set(previewText);
				} else {
					sourceViewer.setDocument(new Document(previewText));
				}
			} else {
				// Without a reload the text stays as it is. For positional files the regions are
				// rebuilt from the current positions and the viewer is refreshed, so lineGetStyle
				// repaints every line with the new regions.
				if (type.equals("POSITIONAL")) {
					regioner.init();
					sourceViewer.refresh();
					regioner.init();
				} else {
					regioner.disable();
				}
			}
		} catch (Exception ex) {

			// Any failure, such as an unparsable row count, an XPath error or a read error, is
			// printed and shown in an error dialog, and the preview is left unchanged.
			ex.printStackTrace();
			MessageDialog.openError(this.getShell(), Messages.FileFieldPropertiesComposite_5, ex.getMessage());
		}
	}

	/**
	 * Reverse the flat file with the file descriptor.
	 * 
	 * @see FileUtil#reverseWithFileDescriptor(List, MdNode, boolean, boolean,
	 *      boolean, boolean, boolean)
	 */
	public void reverseFile() {
		// Computed once, before the runnable, and used only by the helper branch to decide how
		// positions and sizes are checked.
		final boolean delimited = FileUtil.getType(getFile()).equals("DELIMITED");
		try {
			// fork=false runs the body on the UI thread and cancelable=false hides cancelling, so
			// the body can read widgets such as nbAnalyzeRows directly.
			new ProgressMonitorDialog(getShell()).run(false, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

					try {
						// The row limit falls back to 10 when the box text is not an integer, for
						// example when it is empty or only "-".
						int limit = 10;
						try {
							limit = new Integer(FileFieldPropertiesComposite.this.nbAnalyzeRows.getText());
						} catch (Exception e1) {
							e1.printStackTrace();
							limit = 10;
						}
						boolean positionMode = false;
						// Pasted helper values take priority over sampling the file. When any
						// helper rows exist, the file data is not analysed at all.
						if (fieldDescriptorHelper != null && fieldDescriptorHelper.size() > 0) {
							// helper
							fieldDescriptorList = new ArrayList<FieldDescriptor>();
							for (int i = 0; i < fieldDescriptorHelper.size(); i++) {
								FieldDescriptor pasted = fieldDescriptorHelper.get(i);
								// Each helper is copied into a fresh descriptor, so the positions
								// and sizes computed below never change the stored helper list.
								FieldDescriptor fd = new FieldDescriptor();
								fieldDescriptorList.add(fd);
								fd.name = pasted.name;
								fd.noName = pasted.noName;
								fd.decimal = pasted.decimal;
								fd.format = pasted.format;
								fd.position = pasted.position;
								fd.type = pasted.type;
								fd.size = pasted.size;
								// Positional rows need at least a position or a size. Delimited
								// rows take their ordinal as position (row 0 becomes 1) and must
								// carry a size.
								if (!delimited) {
									if (fd.position == -1 && fd.size == null) {
										throw new Exception("Helper Error no position and no size for field: " + i);
									}
								} else {
									fd.position = i + 1;
									if (fd.size == null) {
										throw new Exception("Helper Error no size for field: " + i);
									}
								}
								// A missing type defaults to String, but a missing name aborts the
								// whole reverse with an error naming the row index.
								if (fd.type == null) {
									fd.type = "String";
								}
								if (fd.name == null) {
									throw new Exception("Helper Error no name for field: " + i);
								}
								// compute missing position and size
								if (!delimited) {
									// A missing position continues from the previous field: a
									// previous field at 11 with size 5 puts this one at 16. The
									// first row starts at 1. If the previous size is null,
									// unboxing fails and this is reported as an undeterminable
									// position.
									if (fd.position == -1) {
										try {
											if (i > 0) {
												fd.position = fieldDescriptorList.get(i - 1).position + fieldDescriptorList.get(i - 1).size;
											} else {
												fd.position = 1;
											}
										} catch (Exception e) {
											throw new Exception("Helper Error impossible to determine position of field: " + i);
										}
									}
									// size for positionnal
									if (fd.size == null) {
										try {
											// The size is the gap to the next helper row's pasted
											// position: this field at 11 and the next pasted at 25
											// gives size 14. The last row gets 50. If the next row
											// has no pasted position (-1), the size stays null.
											int followPosition = 0;
											// The size is the distance to the next pasted
											// position. The last field gets 50 columns.
											if (fieldDescriptorHelper.size() > i + 1) {
												followPosition = fieldDescriptorHelper.get(i + 1).position;
											} else {
												followPosition = fd.position + 50;
											}
											if (followPosition > -1) {
												fd.size = followPosition - fd.position;
											}
										} catch (Exception e) {
											throw new Exception("Helper Error impossible to determine size of field: " + i);

										}
									}
								}
							}
						} else {
							// Sampling path: delimited files use the minimum sizes and safety
							// margins from the four boxes. Their focus listeners refill empty
							// boxes with "0", so new Integer gets a number.
							if (FileUtil.getType(getFile()).equals("DELIMITED")) {
								fieldDescriptorList = FileUtil.getDelimitedFieldDescriptor(getFile(), limit, new Integer(stringMinSize.getText()),
										new Integer(stringSafetyMarginSize.getText()), determineDatatype.getSelection(), new Integer(numericMinSize.getText()),
										new Integer(numericSafetyMarginSize.getText()));
							} else {
								// Only this branch sets positionMode, so helper-based reverses are
								// written with positionMode false even for positional files.
								fieldDescriptorList = FileUtil.getPositionalFieldDescriptor(getFile(), limit, determineDatatype.getSelection());
								positionMode = true;
							}
						}
						// The descriptors are written into the file node as the four checkboxes
						// allow, then the table is reloaded. Positions are recomputed before the
						// preview reload, because Regioner.init inside refreshTable reads
						// startPositions and endPositions.
						FileUtil.reverseWithFileDescriptor(fieldDescriptorList, getFile(), chkName.getSelection(), chkSize.getSelection(), chkType.getSelection(),
								chkPhysicalName.getSelection(), positionMode);
						tv.setInput(getFile());
						refreshPosition();
						refreshTable(true);
					} catch (Exception e2) {
						// Both Exceptions and Errors thrown inside the runnable are shown to the
						// user and logged. Only the dialog title key differs between them.
						String message = "Error during reverse"; //$NON-NLS-1$
						MessageDialog.openError(getShell(), Messages.FileFieldPropertiesComposite_15, e2.getMessage());
						Activator.error(message, e2);
					} catch (Error e2) {
						String message = "Error during reverse"; //$NON-NLS-1$
						MessageDialog.openError(getShell(), Messages.FileFieldPropertiesComposite_0, e2.getMessage());
						Activator.error(message, e2);
					}
				}
			});
		} catch (InvocationTargetException e2) {
			// Exceptions from the body are caught above, so these handlers only print what the
			// dialog itself reports.
			e2.printStackTrace();
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

	}

	/**
	 * Default constructor.
	 * 
	 * @param parent
	 *            composite parent.
	 * @param style
	 *            style of the composite.
	 */
	public FileFieldPropertiesComposite(Composite parent, int style) {

		// The composite uses a FormLayout. The reverse group fills the top 65 percent and the
		// preview group the rest, as attached at the end of the constructor.
		super(parent, style);
		Composite composite = this;
		composite.setLayout(new FormLayout());

		Group reverseGroup = new Group(composite, SWT.NONE);
		reverseGroup.setText(Messages.FileFieldPropertiesComposite_18);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		layout.marginWidth = 10;
		reverseGroup.setLayout(layout);
		Label label = new Label(reverseGroup, SWT.NONE);
		label.setText(Messages.FileFieldPropertiesComposite_19);
		nbAnalyzeRows = new Text(reverseGroup, SWT.BORDER);
		// Rows sampled by reverseFile default to 1000; an unparsable entry makes reverseFile use
		// 10 instead.
		nbAnalyzeRows.setText("1000");
		GridData analyzeRowsData = new GridData();
		analyzeRowsData.grabExcessHorizontalSpace = false;
		analyzeRowsData.grabExcessVerticalSpace = false;
		analyzeRowsData.horizontalAlignment = SWT.FILL;
		analyzeRowsData.verticalAlignment = SWT.FILL;
		analyzeRowsData.widthHint = 30;
		analyzeRowsData.minimumWidth = 30;
		nbAnalyzeRows.setLayoutData(analyzeRowsData);
		// Only the inserted fragment e.text is checked: it must be an optional minus followed by
		// digits. Deletions carry empty text and pass.
		final VerifyListener numericVerif = new VerifyListener() {

			public void verifyText(VerifyEvent e) {
				if (e.text.matches("[\\-]?[0-9]*")) {
					e.doit = true;
				} else {
					e.doit = false;
				}
			}
		};
		nbAnalyzeRows.addVerifyListener(numericVerif);
		Button reverse = new Button(reverseGroup, SWT.NONE);
		reverse.setText(Messages.FileFieldPropertiesComposite_22);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		reverse.setLayoutData(data);
		// The reverse starts when the mouse button is released over the button.
		reverse.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
				FileFieldPropertiesComposite.this.reverseFile();
			}
		});

		Button paste = new Button(reverseGroup, SWT.PUSH);
		paste.setText(Messages.FileFieldPropertiesComposite_23);
		// The clipboard is disposed together with this composite through the dispose listener.
		final Clipboard clipboard = new Clipboard(getDisplay());
		addDisposeListener(e -> clipboard.dispose());
		paste.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event e) {
				// The paste dialog opens on the currently active shell and edits a copy of
				// fieldDescriptorHelper.
				new DialogHelper(getDisplay().getActiveShell()).open();

			}
		});
		Group reverseOptionGroup = new Group(reverseGroup, SWT.NONE);
		reverseOptionGroup.setText(Messages.FileFieldPropertiesComposite_24);
		layout = new GridLayout();
		layout.numColumns = 10;
		reverseOptionGroup.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 4;
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		data.verticalAlignment = GridData.FILL;
		data.minimumHeight = 50;
		reverseOptionGroup.setLayoutData(data);
		// The four options all start checked and are passed to FileUtil.reverseWithFileDescriptor
		// as name, size, type and physical-name flags.
		chkName = new Button(reverseOptionGroup, SWT.CHECK);
		chkName.setSelection(true);
		chkName.setText(Messages.FileFieldPropertiesComposite_25);
		chkPhysicalName = new Button(reverseOptionGroup, SWT.CHECK);
		chkPhysicalName.setSelection(true);
		chkPhysicalName.setText(Messages.FileFieldPropertiesComposite_26);
		chkSize = new Button(reverseOptionGroup, SWT.CHECK);
		chkSize.setSelection(true);
		chkSize.setText(Messages.FileFieldPropertiesComposite_27);
		chkType = new Button(reverseOptionGroup, SWT.CHECK);
		chkType.setSelection(true);
		chkType.setText(Messages.FileFieldPropertiesComposite_28);

		Group sizeManagement = new Group(reverseGroup, SWT.NONE);
		sizeManagement.setText(Messages.FileFieldPropertiesComposite_29);
		layout = new GridLayout();
		layout.numColumns = 6;
		sizeManagement.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 4;
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		data.verticalAlignment = GridData.FILL;
		data.minimumHeight = 50;
		sizeManagement.setLayoutData(data);

		new Label(sizeManagement, SWT.NONE).setText(Messages.FileFieldPropertiesComposite_30);
		new Label(sizeManagement, SWT.NONE).setText(Messages.FileFieldPropertiesComposite_31);
		// Defaults are string minimum 50, string margin 50, numeric minimum 12 and numeric margin
		// 0. The focus listeners put "0" back into any box left empty.
		stringMinSize = new Text(sizeManagement, SWT.NONE);
		stringMinSize.setText("50");
		stringMinSize.addVerifyListener(numericVerif);
		stringMinSize.addFocusListener(new NumericFocusListener(stringMinSize));
		GridData gd = new GridData();
		gd.minimumWidth = 40;
		gd.grabExcessHorizontalSpace = true;
		stringMinSize.setLayoutData(gd);
		new Label(sizeManagement, SWT.NONE).setText(Messages.FileFieldPropertiesComposite_33);
		stringSafetyMarginSize = new Text(sizeManagement, SWT.NONE);
		stringSafetyMarginSize.addVerifyListener(numericVerif);
		stringSafetyMarginSize.setText("50");
		stringSafetyMarginSize.addFocusListener(new NumericFocusListener(stringSafetyMarginSize));
		gd = new GridData();
		gd.minimumWidth = 40;
		gd.grabExcessHorizontalSpace = true;
		stringSafetyMarginSize.setLayoutData(gd);

		determineDatatype = new Button(sizeManagement, SWT.CHECK);
		determineDatatype.setText(Messages.FileFieldPropertiesComposite_35);
		determineDatatype.setSelection(true);
		// Turning off datatype detection disables the two numeric boxes; setVisible re-enables
		// them for delimited files whatever this box shows.
		determineDatatype.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				if (determineDatatype.getSelection()) {
					numericMinSize.setEnabled(true);
					numericSafetyMarginSize.setEnabled(true);
				} else {
					numericMinSize.setEnabled(false);
					numericSafetyMarginSize.setEnabled(false);
				}
			}
		});

		new Label(sizeManagement, SWT.NONE).setText(Messages.FileFieldPropertiesComposite_36);

		new Label(sizeManagement, SWT.NONE).setText(Messages.FileFieldPropertiesComposite_37);
		numericMinSize = new Text(sizeManagement, SWT.NONE);
		numericMinSize.addVerifyListener(numericVerif);
		numericMinSize.setText("12");
		numericMinSize.addFocusListener(new NumericFocusListener(numericMinSize));
		gd = new GridData();
		gd.minimumWidth = 40;
		gd.grabExcessHorizontalSpace = true;
		numericMinSize.setLayoutData(gd);
		new Label(sizeManagement, SWT.NONE).setText(Messages.FileFieldPropertiesComposite_39);
		numericSafetyMarginSize = new Text(sizeManagement, SWT.NONE);
		numericSafetyMarginSize.setText("0");
		numericSafetyMarginSize.addFocusListener(new NumericFocusListener(numericSafetyMarginSize));
		numericSafetyMarginSize.addVerifyListener(numericVerif);
		gd = new GridData();
		gd.minimumWidth = 40;
		gd.grabExcessHorizontalSpace = true;
		numericSafetyMarginSize.setLayoutData(gd);
		new Label(sizeManagement, SWT.NONE);

		// Although it is created after the size group, its parent is reverseOptionGroup, so it
		// sits after the type checkbox in the options row.
		chkPositionIfSize = new Button(reverseOptionGroup, SWT.CHECK);
		chkPositionIfSize.setSelection(true);
		chkPositionIfSize.setText(Messages.FileFieldPropertiesComposite_41);

		// The table is built inside the reverse group. This calls the abstract getFile while this
		// constructor is still running, before any subclass constructor body or field initializer
		// has run.
		createTable(reverseGroup); 

		refreshGroup = new Group(composite, SWT.NONE);
		refreshGroup.setText(Messages.FileFieldPropertiesComposite_42);
		layout = new GridLayout();
		layout.numColumns = 4;
		layout.marginWidth = 10;
		refreshGroup.setLayout(layout);
		label = new Label(refreshGroup, SWT.NONE);
		label.setText(Messages.FileFieldPropertiesComposite_43);
		nbRefreshRows = new Text(refreshGroup, SWT.BORDER);
		// The preview loads 100 rows by default.
		nbRefreshRows.setText("100");
		gd = new GridData();
		gd.grabExcessHorizontalSpace = false;
		gd.grabExcessVerticalSpace = false;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		gd.widthHint = 30;
		gd.minimumWidth = 30;
		nbRefreshRows.setLayoutData(gd);

		Button refresh = new Button(refreshGroup, SWT.NONE);
		refresh.setText(Messages.FileFieldPropertiesComposite_45); 
		data = new GridData(GridData.FILL_HORIZONTAL);
		refresh.setLayoutData(data);
		Button autoRefresh = new Button(refreshGroup, SWT.CHECK);
		autoRefresh.setText(Messages.FileFieldPropertiesComposite_46); 
		autoRefresh.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		autoRefresh.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// When set, the table callbacks reload the coloring after size, position, add,
				// move and remove edits, without re-reading the file text.
				autoRefreshMode = ((Button) (e.widget)).getSelection();

			}
		});
		// The preview row count accepts digits only, with no minus sign, unlike the other numeric
		// boxes.
		nbRefreshRows.addVerifyListener(new VerifyListener() {

			public void verifyText(VerifyEvent e) {
				if (e.text.matches("[0-9]*")) {
					e.doit = true;
				} else {
					e.doit = false;
				}
			}
		});
		// The viewer is read-only and uses the text font from FileUiUtil, presumably so character
		// columns line up with field positions.
		sourceViewer = new TextViewer(refreshGroup, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		sourceViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		sourceViewer.getControl().setFont(FileUiUtil.getTextFont());
		sourceViewer.setDocument(new Document());
		// The same regions are applied to every line, relative to the line start. Field positions
		// are 1-based, hence the -1: a field at position 1 with size 5 on a line at offset 120
		// styles characters 120 to 124.
		sourceViewer.getTextWidget().addLineStyleListener(new LineStyleListener() {

			public void lineGetStyle(LineStyleEvent event) {
				Vector styles = new Vector(regioner.ordered.size());
				// For non-positional files the regioner is disabled and lines get no background
				// styles.
				if (!regioner.isEnabled()) {
					event.styles = null;
					return;
				}
				Color last = null;
				for (Region r : regioner.ordered) {
					if (regioner.isOverlap(r)) {
						styles.add(new StyleRange(event.lineOffset + r.getOffset() - 1, r.getLength(), null, ERROR));
					} else {
						// Non-overlapping regions alternate between the two colors in the order of
						// regioner.ordered (normals first), and overlapping parts are painted in
						// ERROR instead.
						if (last == null || last == ALTERNATE_2) {
							last = ALTERNATE_1;
						} else {
							last = ALTERNATE_2;
						}
						styles.add(new StyleRange(event.lineOffset + r.getOffset() - 1, r.getLength(), null, last));
					}
				}
				event.styles = new StyleRange[styles.size()];
				styles.copyInto(event.styles);
			}
		});
		// Positions are computed once here, so Regioner.init has arrays to read on the first
		// preview refresh.
		refreshPosition();
		refresh.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}

			// The refresh button reloads the text from the file with the current row count.
			public void mouseUp(MouseEvent e) {
				try {
					refreshTable(true);
				} catch (Exception e2) {
					String message = "Error during reverse"; //$NON-NLS-1$
					MessageDialog.openError(getShell(), Messages.FileFieldPropertiesComposite_49, e2.getMessage());
					Activator.error(message, e2);
				}
			}
		});

		paintListener = new PaintListener() {

			public void paintControl(PaintEvent e) {
				boolean positionMode = !FileUtil.getType(getFile()).equals("DELIMITED");

				if (positionMode && startPositions != null) {
					for (int i = 0; i < startPositions.length; i++) {
						Integer integer = startPositions[i];
					}
					return;
				}
			}

		};
		// The reverse group ends at 65 percent of the height; the preview group is attached below
		// it and stretches to the bottom.
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		fd.left = new FormAttachment(0, 0);
		fd.bottom = new FormAttachment(65, 0);
		reverseGroup.setLayoutData(fd);
		fd = new FormData();
		fd.right = new FormAttachment(100, 0);
		fd.left = new FormAttachment(0, 0);
		fd.top = new FormAttachment(reverseGroup, 0);
		fd.bottom = new FormAttachment(100, 0);
		refreshGroup.setLayoutData(fd);

	}

	/**
	 * Supplies the file metadata node that every part of this form reads and writes. It is called
	 * during construction as well as afterwards.
	 */
	abstract public MdNode getFile();

	/**
	 * Getter for the field list.
	 * 
	 * @return child field nodes list.
	 */
	final List<MdNode> getFields() {
		// Selects the field children that have neither an ancestorLevel above '0' nor a non-empty
		// expression, then sorts them with MdNode.compare. It returns null when the XPath fails.
		try {
			List<MdNode> fields = (List<MdNode>) getFile().evaluateMdSet("field[not(@ancestorLevel>'0') and not(@expression!='')]");
			Collections.sort(fields, new Comparator<MdNode>() {

				@Override
				public int compare(MdNode first, MdNode second) {
					return first.compare(second);
				}
			});
			return fields;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Refresh the start and end position of each field in the preview data.
	 */
	public void refreshPosition() {
		// Delimited files have no character columns, so their start is derived as a running sum of
		// the node positions below, instead of the node position itself.
		boolean positionMode = !FileUtil.getType(getFile()).equals("DELIMITED");
		List<MdNode> fields = getFields();
		// The arrays get one spare slot beyond the field count, or none when there are no fields;
		// slots left null are skipped by Regioner.init.
		startPositions = new Integer[fields.size() > 0 ? fields.size() + 1 : 0];
		endPositions = new Integer[startPositions.length];
		// The index i advances for every field, including fields without a position, so each slot
		// stays tied to its field's place in sorted order.
		int i = 0;
		// reinitialize the temporary field descriptor list.
		fieldDescriptorList = new ArrayList<FieldDescriptor>();
		int position = 0;
		for (MdNode node : fields) {
			if (node.getPosition() != null) {
				// Compute shift between position and incremental position.
				position += node.getPosition().intValue();
				// Create the new field descriptor and synchronize it with the
				// model.
				FieldDescriptor fd = new FieldDescriptor();
				fieldDescriptorList.add(fd);
				FileUtil.synchronizeFieldDescriptor(fd, node);

				String strPosition = "0"; //$NON-NLS-1$
				// Positional: a field at 11 with size 5 gives start 11 and end 16, which
				// Regioner.init turns into Region(11, 5). Delimited positions 1, 2, 3 give starts
				// 1, 3 and 6.
				if (positionMode) {
					strPosition = node.getPosition().toString();
				} else {
					strPosition = new Integer(position).toString();
				}
				// A field without a size attribute leaves both slots null, so it gets no preview
				// region.
				String size = node.getAttributeValueByShortCode("size");
				// update start and end position.
				if (strPosition != null && size != null) {
					startPositions[i] = new Integer(strPosition);
					endPositions[i] = startPositions[i].intValue() + new Integer(size).intValue();
				}

			}
			i++;
		}
	}

	/**
	 * Creates the position field table and its buttons.
	 * 
	 * @param comp
	 *            parent composite.
	 */
	public void createTable(Composite comp) {
	
		// The table allows a single row selection with both scrollbars.
		int style = SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.SINGLE | SWT.BORDER | SWT.HIDE_SELECTION;
		// The anonymous viewer routes every model edit through the handle callbacks below, which
		// keep the start and end positions and the preview coloring in step with the table.
		tv = new MdTableViewer(comp, style, getFile(), "com.stambia.file.field") {

			// Rows come from getFields, so formula fields and fields inherited from ancestor
			// levels are not listed.
			public Object[] getElements() {
				List<MdNode> fields = getFields();
				if (fields != null) {
					return fields.toArray();
				} else {
					return null;
				}
			}

			// Positions are recomputed before the side effects below and again after them. With
			// auto-refresh on, a size or position edit recolors the preview both times.
			public void handleModification(MdNode node, String property, Object newValue, Object oldValue) {
				refreshPosition();
				if (("size".equals(property) || "position".equals(property)) && autoRefreshMode) {
					refreshTable(false);
				}

				// A name edit also changes the physical name, but only while the physical name
				// still equals the old name. Renaming A to B turns physical name A into B, while
				// physical name X stays X.
				if (property.equals("name")) {
					String physical = node.getAttributeValueByShortCode("physicalName");
					if (Objects.equals(physical, oldValue)) {
						node.setAttribute("physicalName", newValue.toString(), true);
					}
				} else if (chkPositionIfSize.getSelection() && property.equals("size") && FileUtil.getType(getFile()).equals("POSITIONAL")) {
					// On modifie la position uniquement
					// dans le cas positionel

					int oldPosition = new Integer(oldValue.toString());

					// A size change shifts the later fields by the difference: size 10 changed to
					// 14 gives diff 4, so later fields at 21 and 31 move to 25 and 35.
					int diff = new Integer(newValue.toString()) - new Integer(oldValue.toString());
					if (diff != 0) {
						try {
							// This query returns every field child, unlike getFields, which
							// filters some out, so filtered fields are shifted too.
							List<MdNode> list = (List<MdNode>) getFile().evaluate("field", XPathConstants.NODESET);
							Collections.sort(list, new Comparator<MdNode>() {

								public int compare(MdNode first, MdNode second) {
									return first.compare(second);
								}
							});
							// Shifting starts with the field after the edited node. It stops for
							// good at the first field whose position is not above oldPosition, and
							// positions that would fall below 1 are left unchanged.
							boolean start = false;
							boolean ok = true;
							for (MdNode field : list) {

								if (field == node) {
									start = true;
								} else if (start && ok) {
									ok = oldPosition < field.getPosition().intValue();
									if (ok) {
										int newPosition = field.getPosition().intValue() + diff;
										if (newPosition >= 1) {
											field.setPosition(new BigInteger(new Integer(newPosition).toString()));
										}
									}
								}
							}

						} catch (XPathExpressionException e) {
							e.printStackTrace();
						}
					}
				}
				// Recomputes once more so the arrays reflect the positions shifted above.
				refreshPosition();
				if (("size".equals(property) || "position".equals(property)) && autoRefreshMode) {
					refreshTable(false);
				}
			}

			@Override
			public void handleSelection(SelectionEvent e) {
			}

			@Override
			public void handleAddNode(MdNode node) {
				// In positional files a new field is placed right after its predecessor: a
				// predecessor at 11 with size 5 puts the new node at 16. This reads the
				// predecessor's size attribute as an integer.
				if (FileUtil.getType(getFile()).equals("POSITIONAL")) {
					MdNode previous = node.getPreviousNode();
					if (previous != null) {
						BigInteger position = new BigInteger(new Integer(previous.getPosition().intValue() + new Integer(previous.getAttributeValueByShortCode("size")).intValue())
								.toString());
						node.setPositionWithTransaction(position);
						tv.refresh();
					}
				}
				refreshPosition();
				if (autoRefreshMode) {
					refreshTable(false);
				}
			}

			@Override
			public void handleMoveNode(MdNode node, MdNode permut) {

				// Moving or removing a field changes the sorted order, so positions are recomputed
				// and, with auto-refresh, recolored.
				refreshPosition();
				if (autoRefreshMode) {
					refreshTable(false);
				}

			}

			@Override
			public void handleRemoveNode(MdNode node) {

				refreshPosition();
				if (autoRefreshMode) {
					refreshTable(false);
				}

			}
		};
		// The table spans three of the reverse group's four columns; the fourth holds the button
		// column built below.
		GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		data.horizontalSpan = 3;
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		data.verticalAlignment = SWT.FILL;
		data.grabExcessVerticalSpace = true;
		data.heightHint = 120;
		tv.getTable().setLayoutData(data);
		// Rows are sorted by the position attribute.
		tv.setSorter(tv.new MdSorter("position"));
		Composite compTable = new Composite(comp, SWT.NONE);
		compTable.setLayout(new GridLayout());
		compTable.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, true));
		// The viewer wires delete, add, up and down actions onto these buttons; additions reach
		// handleAddNode above.
		Button delete = new Button(compTable, SWT.NONE);
		tv.addDeleteButton(delete);
		Button add = new Button(compTable, SWT.NONE);
		tv.addNewButton(add);
		Button up = new Button(compTable, SWT.NONE);
		tv.addUpButton(up);
		Button down = new Button(compTable, SWT.NONE);
		tv.addDownButton(down);
		tv.setDefaultLabelProvider();
		tv.setInput(getFile());
	}

	/**
	 * Method which initialize the input and the field table composite when it set visible.
	 * 
	 * @param visible
	 *            the true value for set the composite visible.
	 * @see org.eclipse.swt.widgets.Control#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		// Each time the form is shown, the helper attributes are merged into fieldDescriptorHelper
		// row by row, so entries beyond the stored row count keep their earlier values.
		if (visible) {

			setHelpers();
			// Delimited files get the size and margin boxes but no position shifting. Positional
			// files get the opposite.
			if (FileUtil.getType(getFile()).equals("DELIMITED")) {
				chkPositionIfSize.setEnabled(false);
				stringMinSize.setEnabled(true);
				stringSafetyMarginSize.setEnabled(true);
				numericMinSize.setEnabled(true);
				numericSafetyMarginSize.setEnabled(true);
			} else {
				chkPositionIfSize.setEnabled(true);
				stringMinSize.setEnabled(false);
				stringSafetyMarginSize.setEnabled(false);
				numericMinSize.setEnabled(false);
				numericSafetyMarginSize.setEnabled(false);
			}
		}
		super.setVisible(visible);
	}

	/**
	 * Update a helper to set attribute of <code>MdNode</code>.
	 * 
	 * @param data
	 *            attribute value.
	 * @param mode
	 *            int value for define attribute name.
	 * @param list
	 *            list of field definition for update the title attribute.
	 */
	private void updateHelper(String data, int mode, List<FieldDescriptor> list) {

		// Values are split on newlines or semicolons, so a column copied from a spreadsheet and a
		// stored "A;B;C" are read the same way; trim also drops a trailing carriage return. Null
		// or empty data leaves the list unchanged.
		String pasted = data;
		pasted = pasted == null || pasted.isEmpty() ? null : pasted;

		String helper[] = pasted != null ? pasted.split("\n|;") : new String[0]; //$NON-NLS-1$
		// Row n updates descriptor n and appends a new descriptor when the list is shorter.
		// "A;B;C" on an empty list in mode 0 creates three descriptors named A, B and C.
		for (int row = 0; row < helper.length; row++) {
			FieldDescriptor item = null;
			if (list.size() > row) {
				item = list.get(row);
			}
			if (item == null) {
				item = new FieldDescriptor();
				list.add(item);
			}
			// Mode codes: 0 name, 1 position, 2 size, 3 type, 4 decimal, 5 format. They match the
			// helper dialog's column listener indexes and the order used by setHelpers.
			if (mode == 0) {
				try {
					item.name = helper[row].trim();
					item.noName = false;
				} catch (Exception e) {
					item.name = null;
					item.noName = true;
				}
			}
			if (mode == 1) {
				try {
					// An unparsable position becomes -1, the "no position" marker checked by
					// reverseFile and recordHelper. Unparsable sizes and decimals become null
					// instead.
					item.position = Integer.valueOf(helper[row].trim());
				} catch (Exception e) {
					item.position = -1;
				}
			}
			if (mode == 2) {
				try {
					item.size = Integer.valueOf(helper[row].trim());
				} catch (Exception e) {
					item.size = null;
				}
			}
			if (mode == 3) {
				try {
					item.type = helper[row].trim();
				} catch (Exception e) {
					item.type = null;
				}
			}
			if (mode == 4) {
				try {
					item.decimal = Integer.valueOf(helper[row].trim());
				} catch (Exception e) {
					item.decimal = null;
				}
			}
			if (mode == 5) {
				try {
					item.format = helper[row].trim();
				} catch (Exception e) {
					item.format = null;
				}
			}

		}
	}

	/**
	 * Method which set helper inside field descriptor list.
	 */
	private void setHelpers() {
		try {
			// Loads each of the six helper attributes into the shared list, using the mode code
			// that matches it.
			updateHelper(getFile().evaluate("@nameHelper"), 0, fieldDescriptorHelper); //$NON-NLS-1$
			updateHelper(getFile().evaluate("@positionHelper"), 1, fieldDescriptorHelper); //$NON-NLS-1$
			updateHelper(getFile().evaluate("@sizeHelper"), 2, fieldDescriptorHelper); //$NON-NLS-1$
			updateHelper(getFile().evaluate("@typeHelper"), 3, fieldDescriptorHelper); //$NON-NLS-1$
			updateHelper(getFile().evaluate("@decimalHelper"), 4, fieldDescriptorHelper); //$NON-NLS-1$
			updateHelper(getFile().evaluate("@formatHelper"), 5, fieldDescriptorHelper); //$NON-NLS-1$
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Method which registered all node util.
	 */
	private void recordHelper() {
		// Joins each property across the helper rows with ";" and leaves an empty slot for a
		// missing value, so the columns stay aligned by row: names A, null, C give "A;;C".
		String fieldNameHelper = ""; //$NON-NLS-1$
		String fieldPositionHelper = ""; //$NON-NLS-1$
		String fieldSizeHelper = ""; //$NON-NLS-1$
		String fieldPrecisionHelper = ""; //$NON-NLS-1$
		String fieldTypeHelper = ""; //$NON-NLS-1$
		String fieldFormatHelper = ""; //$NON-NLS-1$
		if (fieldDescriptorHelper.size() > 0) {
			String sep = ""; //$NON-NLS-1$
			for (int i = 0; i < fieldDescriptorHelper.size(); i++) {
				FieldDescriptor ti = fieldDescriptorHelper.get(i);
				if (i > 0) {
					sep = ";"; //$NON-NLS-1$
				}
				if (ti.name != null) {
					fieldNameHelper = fieldNameHelper + (sep + ti.name);
				} else {
					fieldNameHelper = fieldNameHelper + (sep);
				}
				// A position of -1 means none and is stored as an empty slot.
				if (ti.position > -1) {
					fieldPositionHelper = fieldPositionHelper + (sep + ti.position);
				} else {
					fieldPositionHelper = fieldPositionHelper + (sep);
				}
				if (ti.size != null) {
					fieldSizeHelper = fieldSizeHelper + (sep + ti.size);
				} else {
					fieldSizeHelper = fieldSizeHelper + (sep);
				}
				if (ti.decimal != null) {
					fieldPrecisionHelper = fieldPrecisionHelper + (sep + ti.decimal);
				} else {
					fieldPrecisionHelper = fieldPrecisionHelper + (sep);
				}
				if (ti.type != null) {
					fieldTypeHelper = fieldTypeHelper + (sep + ti.type);
				} else {
					fieldTypeHelper = fieldTypeHelper + (sep);
				}
				if (ti.format != null) {
					fieldFormatHelper = fieldFormatHelper + (sep + ti.format);
				} else {
					fieldFormatHelper = fieldFormatHelper + (sep);
				}
			}
			// A property string made only of separators has length rows minus one (three rows with
			// no names give ";;"), and is written as null instead.
			if (fieldNameHelper.length() == fieldDescriptorHelper.size() - 1) {
				fieldNameHelper = null;
			}
			if (fieldPositionHelper.length() == fieldDescriptorHelper.size() - 1) {
				fieldPositionHelper = null;
			}
			if (fieldSizeHelper.length() == fieldDescriptorHelper.size() - 1) {
				fieldSizeHelper = null;
			}
			if (fieldPrecisionHelper.length() == fieldDescriptorHelper.size() - 1) {
				fieldPrecisionHelper = null;
			}
			if (fieldTypeHelper.length() == fieldDescriptorHelper.size() - 1) {
				fieldTypeHelper = null;
			}
			if (fieldFormatHelper.length() == fieldDescriptorHelper.size() - 1) {
				fieldFormatHelper = null;
			}
		} else {
			fieldNameHelper = null;
			fieldPositionHelper = null;
			fieldSizeHelper = null;
			fieldPrecisionHelper = null;
			fieldTypeHelper = null;
			fieldFormatHelper = null;
		}
		// All six attributes are written on every call; an empty helper list writes null for each.
		getFile().setAttribute("nameHelper", fieldNameHelper, true); //$NON-NLS-1$
		getFile().setAttribute("positionHelper", fieldPositionHelper, true); //$NON-NLS-1$
		getFile().setAttribute("sizeHelper", fieldSizeHelper, true); //$NON-NLS-1$
		getFile().setAttribute("decimalHelper", fieldPrecisionHelper, true); //$NON-NLS-1$
		getFile().setAttribute("typeHelper", fieldTypeHelper, true); //$NON-NLS-1$
		getFile().setAttribute("formatHelper", fieldFormatHelper, true); //$NON-NLS-1$

	}

	abstract public void handleModification();

	/**
	 * Class which provide dialog for type value inside the clipboard.
	 * 
	 * 
	 */
	class DialogHelper extends Dialog {

		/**
		 * Table for help.
		 */
		private Table table;

		/**
		 * flag for define if is a delimited field.
		 */
		boolean delimited;

		/**
		 * Constructor of the dialog helper.
		 * 
		 * @param parentShell
		 *            parent shell.
		 */
		protected DialogHelper(Shell parentShell) {
			// The dialog reads fieldDescriptorHelper when its area is created and replaces it only
			// when OK is pressed.
			super(parentShell);
		}

		@Override
		protected boolean isResizable() {
			return true;
		}

		@Override
		protected void okPressed() {
			// The edited copy replaces the shared list and is stored on the file node. Cancelling
			// leaves both unchanged.
			fieldDescriptorHelper = tmpFieldDescriptorHelper;
			recordHelper();
			super.okPressed();
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			// Delimited files have no position column, because reverseFile derives delimited
			// positions from row order.
			delimited = FileUtil.getType(getFile()).equals("DELIMITED");
			// The dialog edits copies of the descriptors, and recordHelper runs only on OK.
			tmpFieldDescriptorHelper = new ArrayList<FieldDescriptor>();
			for (FieldDescriptor fd : fieldDescriptorHelper) {
				FieldDescriptor copy = new FieldDescriptor();
				copy.name = fd.name;
				copy.noName = fd.noName;
				copy.position = fd.position;
				copy.size = fd.size;
				copy.type = fd.type;
				copy.decimal = fd.decimal;
				copy.format = fd.format;
				tmpFieldDescriptorHelper.add(copy);
			}
			final ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
			 Composite composite = new Composite(scrolled, SWT.NONE);
			
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			composite.setLayoutData(gd);
			GridLayout layout = new GridLayout();
			composite.setLayout(layout);
			// Clearing empties only the dialog copy; the stored helpers change only if OK follows.
			final Button clear = new Button(composite, SWT.NONE);
			clear.setText(Messages.FileFieldPropertiesComposite_57);
			table = new Table(composite, SWT.NONE);
			final TableViewer tableViewer = new TableViewer(table);
			clear.addMouseListener(new MouseListener() {

				public void mouseDoubleClick(MouseEvent e) {
				}

				public void mouseDown(MouseEvent e) {
				}

				public void mouseUp(MouseEvent e) {
					tmpFieldDescriptorHelper.clear();
					tableViewer.refresh();
				}
			});
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			table.setLayoutData(gd);
			TableLayout tableLayout = new TableLayout();
			table.setLayout(tableLayout);
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			// A clipboard for the dialog, disposed together with its table.
			final Clipboard cb = new Clipboard(FileFieldPropertiesComposite.this.getDisplay());
			table.addDisposeListener(e -> cb.dispose());
			TableColumn objectColumn = new TableColumn(table, SWT.NONE);
			// Clicking a column header pastes the clipboard text into that column. Each listener
			// carries the mode code for updateHelper, not the visual column index.
			objectColumn.addSelectionListener(new HelperListener(0, tableViewer, cb));
			objectColumn.setText(Messages.FileFieldPropertiesComposite_58);
			objectColumn.setWidth(100);
			if (!delimited) {

				objectColumn = new TableColumn(table, SWT.NONE);
				objectColumn.addSelectionListener(new HelperListener(1, tableViewer, cb));
				objectColumn.setWidth(60);
				objectColumn.setText(Messages.FileFieldPropertiesComposite_59);
			}
			objectColumn = new TableColumn(table, SWT.NONE);
			objectColumn.addSelectionListener(new HelperListener(2, tableViewer, cb));
			objectColumn.setWidth(50);
			objectColumn.setText(Messages.FileFieldPropertiesComposite_60);
			objectColumn = new TableColumn(table, SWT.NONE);
			objectColumn.addSelectionListener(new HelperListener(3, tableViewer, cb));
			objectColumn.setWidth(70);
			objectColumn.setText(Messages.FileFieldPropertiesComposite_61);
			objectColumn = new TableColumn(table, SWT.NONE);
			objectColumn.addSelectionListener(new HelperListener(4, tableViewer, cb));
			objectColumn.setWidth(70);
			objectColumn.setText(Messages.FileFieldPropertiesComposite_62);
			objectColumn = new TableColumn(table, SWT.NONE);
			objectColumn.addSelectionListener(new HelperListener(5, tableViewer, cb));
			objectColumn.setWidth(70);
			objectColumn.setText(Messages.FileFieldPropertiesComposite_63);

			// Sizes the scrolled area to the finished content.
			ScrolledCompositeWizardHelper.adaptToContent(scrolled, composite);

			tableViewer.setContentProvider(new IStructuredContentProvider() {

				public Object[] getElements(Object inputElement) {
					// Rows are always read from the dialog copy, so refresh shows pasted and
					// cleared data immediately.
					return tmpFieldDescriptorHelper.toArray();
				}

				public void dispose() {
				}

				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				}
			});
			tableViewer.setLabelProvider(new ITableLabelProvider() {

				public Image getColumnImage(Object element, int columnIndex) {
					return null;
				}

				public String getColumnText(Object element, int columnIndex) {
					// Delimited tables lack the position column, so later visual indexes are one
					// lower than the mode codes: in a delimited table, visual column 1 shows size.
					int offset = delimited ? 1 : 0;
					if (columnIndex == 0) {
						if (((FieldDescriptor) element).name != null) {
							return ((FieldDescriptor) element).name;
						}
					} else if (!delimited && columnIndex == 1) {
						if (((FieldDescriptor) element).position > -1) {
							return String.valueOf(((FieldDescriptor) element).position);
						}
					} else if (columnIndex == 2 - offset) {
						if (((FieldDescriptor) element).size != null) {
							return String.valueOf(((FieldDescriptor) element).size);
						}
					} else if (columnIndex == 3 - offset) {
						if (((FieldDescriptor) element).type != null) {
							return ((FieldDescriptor) element).type;
						}
					} else if (columnIndex == 4 - offset) {
						if (((FieldDescriptor) element).decimal != null) {
							return String.valueOf(((FieldDescriptor) element).decimal);
						}
					} else if (columnIndex == 5 - offset) {
						if (((FieldDescriptor) element).format != null) {
							return String.valueOf(((FieldDescriptor) element).format);
						}
					}
					// A missing value returns null, which leaves the cell empty.
					return null;
				}

				public void addListener(ILabelProviderListener listener) {
				}

				public void dispose() {
				}

				public boolean isLabelProperty(Object element, String property) {
					return false;
				}

				public void removeListener(ILabelProviderListener listener) {
				}
			});

			tableViewer.setInput(tmpFieldDescriptorHelper);
			return composite;
		}
	}

	/**
	 * Class which provide the listener for click on property table column.
	 * 
	 * 
	 */
	class HelperListener implements SelectionListener {

		/**
		 * Viewer for refresh tab data.
		 */
		Viewer viewer;

		/**
		 * the clipboard.
		 */
		Clipboard cb;

		/**
		 * The index column.
		 */
		int index;

		/**
		 * The constructor of the listener.
		 * 
		 * @param index
		 *            index column.
		 * @param viewer
		 *            viewer update tab data.
		 * @param cb
		 *            clipboard data.
		 */
		public HelperListener(int index, Viewer viewer, Clipboard cb) {
			// Index holds the updateHelper mode code for the column this listener is attached to.
			this.cb = cb;
			this.index = index;
			this.viewer = viewer;
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			TextTransfer transfer = TextTransfer.getInstance();
			// The clipboard yields null when it holds no text, and updateHelper then changes
			// nothing.
			String data = (String) cb.getContents(transfer);
			// Pasted values go into the dialog copy and reach the file node only through
			// okPressed.
			updateHelper(data, index, tmpFieldDescriptorHelper);
			viewer.refresh();

		}

	}

	/**
	 * Class which provide listener for focus text zone.
	 * 
	 * 
	 */
	class NumericFocusListener implements FocusListener {

		/**
		 * Text field for update text.
		 */
		Text text;

		/**
		 * Constructor of the inner class.
		 * 
		 * @param text
		 *            the text update text field.
		 */
		private NumericFocusListener(Text text) {
			this.text = text;
		}

		public void focusGained(FocusEvent e) {
		}

		/**
		 * An emptied box is reset to "0", so reverseFile can parse it with new Integer.
		 */
		public void focusLost(FocusEvent e) {
			if (text.getText().isEmpty()) {
				text.setText("0");
			}

		}
	}

	/**
	 * Used for determine ovelapp input.
	 * 
	 * 
	 */
	private class Regioner {

		/**
		 * Flag for define if when overlap.
		 */
		private boolean enabled = false;

		/**
		 * List of overlapp region start at first.
		 */
		private List<Region> overlapping = new ArrayList<Region>();

		/**
		 * List of all normal Overlapp.
		 */
		private List<Region> normals = new ArrayList<Region>();

		/**
		 * List of all Overlapp order by offset.
		 */
		private List<Region> ordered = new ArrayList<Region>();

		/**
		 * Helper for know if the region overlapp the next region.
		 * 
		 * @param r
		 *            current region.
		 * @return true if overlapp.
		 */
		public boolean isOverlap(Region r) {
			// The check goes through list.contains, which compares regions by equality, so an
			// equal region built elsewhere counts as overlapping too.
			return overlapping.contains(r);
		}

		/**
		 * Initialize the overlapp region.
		 */
		void init() {
			// Rebuilds the three lists from scratch on each call, from the positions
			// refreshPosition last computed.
			overlapping = new ArrayList<Region>();
			normals = new ArrayList<Region>();
			ordered = new ArrayList<Region>();
			List<Region> regions = new ArrayList<Region>();
			for (int i = 0; i < startPositions.length; i++) {
				Region r = null;
				if (startPositions[i] != null) {
					if (endPositions[i] == null) {
						r = new Region(startPositions[i], -1);
					} else {
						// Region offsets are 1-based field positions and lengths are end minus
						// start: start 11 and end 16 give Region(11, 5).
						r = new Region(startPositions[i], endPositions[i] - startPositions[i]);
					}
					regions.add(r);
				}
			}
			// The unsplit field regions are kept for the multi-overlap count after the loop.
			List<Region> original = new ArrayList<Region>(regions);
			boolean overlaping = true;
			// extract overlapp regions.
			while (overlaping && regions.size() > 0) {
				for (Region r : regions) {
					for (Region r2 : regions) {
						if (r == r2) {
							continue;
						}

						// Two identical fields become one region marked as overlapping; the
						// duplicate is dropped from the working list.
						if (r.equals(r2)) {
							// exact overlapp
							overlaping = true;
							normals.remove(r);
							normals.remove(r2);
							addOverlap(r);
							// One of the two equal regions leaves the list, as a replaced pair does.
							regions.remove(r2);
							break;

						} else {
							overlaping = isOverlaping(r, r2);
							if (overlaping) {
								// replace region
								normals.remove(r);
								normals.remove(r2);
								overlapping.remove(r);
								overlapping.remove(r2);
								regions.remove(r2);
								regions.remove(r);
								// The pieces hold the parts covered by only one region, followed
								// by the shared part as the last element, which is recorded as the
								// overlap.
								Region[] pieces = desoverlap(r, r2);

								for (int i = 0; i < pieces.length; i++) {

									if (i == pieces.length - 1) {
										// less region is overlap.
										addOverlap(pieces[i]);
									} else {
										// this region is normal.
										addNormal(pieces[i]);
									}
									// A piece equal to a region still in the list is not added
									// twice. Added pieces can be split again on a later pass.
									boolean contains = false;
									for (Region known : regions) {
										if (known.equals(pieces[i])) {
											contains = true;
											break;
										}
									}
									if (!contains) {
										regions.add(pieces[i]);
									}

								}
								break;
							}
						}
					}
					// After a replacement the scan restarts. When only one region remains, it is
					// recorded as normal and the loop stops.
					if (overlaping) {
						if (regions.size() == 1) {
							overlaping = false;
							addNormal(r);

						}
						break;
					} else {
						addNormal(r);
					}
				}
			}
			// Normals come before overlaps, and this order decides the alternating colors in
			// lineGetStyle.
			ordered.addAll(normals);
			ordered.addAll(overlapping);

			// check for multiple overlapp
			for (Region o : ordered) {
				int countRegion = 0;
				for (Region r : original) {
					if (isOverlaping(r, o)) {
						countRegion++;
					}
				}
				if (countRegion > 1) {
					normals.remove(o);
					addOverlap(o);
				}
			}
			// Enabling makes lineGetStyle apply these regions.
			enabled = true;
		}

		/**
		 * Add Normal Region.
		 * 
		 * @param region
		 */
		private void addNormal(Region region) {
			// A region already known as normal or as overlapping is not added, so overlap status
			// wins over normal.
			for (Region o : normals) {
				if (o.equals(region)) {
					return;
				}
			}
			for (Region r : overlapping) {
				if (r.equals(region)) {
					return;
				}
			}
			normals.add(region);
		}

		/**
		 * Add Overlapp.
		 * 
		 * @param region
		 */
		private void addOverlap(Region region) {
			// Duplicates by equality are skipped, so each overlapping span is listed once.
			for (Region o : overlapping) {
				if (o.equals(region)) {
					return;
				}
			}
			overlapping.add(region);
		}

		/**
		 * Helper for desoverlap two region.
		 * 
		 * @param r1
		 *            first region.
		 * @param r2
		 *            second region.
		 * @return array of overlapp.
		 */
		Region[] desoverlap(Region r1, Region r2) {
			// Identical regions return as a single piece, which init then records as the overlap.
			if (r1.equals(r2)) {
				return new Region[] { r1 };
			}
			List<Region> l = new ArrayList<Region>();
			l.add(r1);
			l.add(r2);

			// Splitting walks the columns one at a time. For (1,10) and (5,10), columns 1-4 belong
			// only to the first, columns 5-10 to both and columns 11-14 only to the second, giving
			// pieces (1,4), (11,4) and the overlap (5,6).
			Region lower = findMin(l);
			l.remove(lower);
			Region other = l.get(0);
			int max = -1;
			// max is the column just past the farther end of the two regions; the walk stops
			// there.
			if (lower.getOffset() + lower.getLength() > other.getOffset() + other.getLength()) {
				max = lower.getOffset() + lower.getLength();
			} else {
				max = other.getOffset() + other.getLength();
			}
			int currentPos = lower.getOffset();
			List<Point> normal = new ArrayList<Point>();
			List<Point> overlap = new ArrayList<Point>();
			Point current = null;
			boolean overlaping = false;
			while (currentPos < max) {
				if (currentPos > lower.getOffset() + lower.getLength() && currentPos < other.getOffset() || currentPos > lower.getOffset() + lower.getLength()
						&& currentPos > other.getOffset() + other.getLength() || currentPos < lower.getOffset()) {
					// normal case
					if (overlaping) {
						if (current != null) {
							overlap.add(current);
						}
						current = null;
						overlaping = false;
					}

				} else {
					// overleft case
					if (currentPos == other.getOffset() && currentPos < lower.getOffset() + lower.getLength()) {

						if (current != null) {

							normal.add(current);
						}
						current = new Point();
						current.x = currentPos;
						overlaping = true;

					}
					// overright case
					else if (overlaping && (currentPos == lower.getOffset() + lower.getLength() || currentPos == other.getOffset() + other.getLength())) {
						overlap.add(current);
						overlaping = false;
						current = new Point();
						current.x = currentPos;
					} else {
						if (current == null) {

							current = new Point();
							current.x = currentPos;
						}
					}
				}
				if (current != null) {
					// Each column visited adds one to the open segment's length.
					current.y++;
				}
				currentPos++;
			}
			if (current != null) {
				if (!overlaping) {
					normal.add(current);
				} else {
					overlap.add(current);
				}

			}

			List<Region> result = new ArrayList<Region>();
			for (Point p : normal) {
				result.add(new Region(p.x, p.y));
			}
			// Only the first overlap segment is returned, placed last. init relies on that order,
			// treating every earlier piece as normal.
			result.add(new Region(overlap.get(0).x, overlap.get(0).y));
			return result.toArray(new Region[result.size()]);
		}

		/**
		 * Provide a testout for check if the region overlapp.
		 * 
		 * @param r
		 *            first region.
		 * @param r2
		 *            second region.
		 * @return boolean for checking overlapp
		 */
		boolean isOverlaping(Region r, Region r2) {
			// Regions are treated as half-open: (1,4) and (5,3) do not overlap, because 1+4 equals
			// 5. Two regions with the same offset always count as overlapping.
			if (r.getOffset() < r2.getOffset()) {
				if (r.getOffset() + r.getLength() > r2.getOffset()) {
					return true;
				}
				return false;
			} else if (r2.getOffset() < r.getOffset()) {
				if (r2.getOffset() + r2.getLength() > r.getOffset()) {
					return true;
				}
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Method which extract minimal region.
		 * 
		 * @param l
		 *            list of regions.
		 * @return minimal region.
		 */
		Region findMin(List<Region> l) {
			// Returns the region with the smallest offset; desoverlap uses it as the lower of its
			// two regions.
			Region current = null;
			for (Region r : l) {
				if (current == null || r.getOffset() < current.getOffset()) {
					current = r;
				}
				if (current.getOffset() == r.getOffset() && r.getLength() < current.getOffset()) {
					current = r;
				}
			}
			return current;
		}

		/**
		 * Disabled the regioner.
		 */
		public void disable() {
			// Disabling makes lineGetStyle return no styles, without clearing the computed lists.
			enabled = false;
		}

		/**
		 * Function which know if the regioner is enabled or not.
		 * 
		 * @return true if enabled.
		 */
		public boolean isEnabled() {
			return enabled;
		}
	}

	/**
	 * The viewer label provider for the MdNode type file.
	 * 
	 * 
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * Method override for get the text output associates to the node.
		 * 
		 * @param obj
		 *            node associated to the table add.
		 * @param index
		 *            column index.
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object,
		 *      int)
		 */
		public String getColumnText(Object obj, int index) {

			// Column 0 shows the node name, column 1 its position, or null when it has none.
			if (index == 0) {
				return ((MdNode) obj).getName();
			} else if (index == 1) {
				return ((MdNode) obj).getPosition() == null ? null : ((MdNode) obj).getPosition().toString();
			} else {
				// Later columns map to the level's attribute list from index 2 on (column 3 reads
				// attribute 1), and the value is read through an XPath on that attribute's XML
				// name.
				int attributeIndex = index - 2;
				Level level = ((MdNode) obj).getLevel();
				Property p = level.getAttribute().get(attributeIndex);
				try {

					return ((MdNode) obj).evaluateMdString("@" + p.getXmlName());
				} catch (XPathExpressionException e) {
					e.printStackTrace();
				}
			}

			// Also reached when that XPath fails, leaving the cell empty.
			return null;
		}

		/**
		 * Method override for get the image output associates to the node.
		 * 
		 * @param obj
		 *            node associated to the table add.
		 * @param index
		 *            column index.
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object,
		 *      int)
		 */
		public Image getColumnImage(Object obj, int index) {
			// Columns carry no images; the row icon comes from getImage instead.
			return null;
		}

		/**
		 * Method which returns the shared element image for any node.
		 * 
		 * @param obj
		 *            node associated to the table.
		 * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
		 */
		@Override
		public Image getImage(Object obj) {
			// Every node gets the workbench's shared element icon, whatever its content.
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
	}

}
