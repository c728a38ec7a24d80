/*
 * Builds an SWT form for a JSON metadata node: name, optional file path, encoding and source
 * paths, each tied to an attribute of the node through an MdControlManager. Buttons reverse JSON
 * from a URL, a file, a JSON schema file or the clipboard. Each successful reverse stores its tree
 * in jSonReverseNode, clears the error, posts a message and reports completeness through the
 * abstract callbacks; failures go to handleErrorMessage. Subclasses supply the node through
 * getRoot. The form counts as complete only with a non-empty name and a reverse result, and
 * completeness is re-reported whenever a bound value changes.
 */
package com.zenriza.addons.json.composite;

import com.zenriza.addons.Messages;
import com.zenriza.addons.json.actions.ReverseJsonAction;
import com.zenriza.md.ui.editor.ui.MdControlManager;
import com.zenriza.ui.custom.out.services.IJsonSchemaConverter;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdNode;
import com.stambia.md.util.MdAttributeNativeEvaluator;
import com.stambia.md.util.MdAttributeReader;
import com.stambia.tech.Property;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class JSonReverseComposite
  extends Composite
{
  /**
   * Width hint, in pixels, for each text field and the encoding combo.
   */
  private static final int SIZING_TEXT_FIELD_WIDTH = 250;
  private MdControlManager mcm;
  private Text nameField;
  private Text filePath;
  private Text reverseFilePath;
  private Text reverseURLPath;
  private boolean nameIsSet = false;
  
  private boolean pathIsSet = false;
  private Button reverseFilePathButton;
  private Button reverseURLPathButton;
  private Combo encoding;
  /**
   * Last reverse result: null until a reverse succeeds, and reset to null whenever a file is
   * picked through a browse button, which makes isComplete false again.
   */
  public MdNode jSonReverseNode;
  
  /**
   * getRoot is called throughout this constructor, so a subclass must be able to answer it before
   * its own constructor body has run.
   */
  public JSonReverseComposite(Composite parent, int style)
  {
    super(parent, style);
    Composite composite = this;
    GridLayout layout = new GridLayout();
    composite.setLayout(layout);
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));
    composite.setFont(parent.getFont());
    
    Composite nameGroup = new Composite(composite, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 4;
    layout.marginWidth = 10;
    nameGroup.setLayout(layout);
    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    
    nameGroup.setLayoutData(data);
    
    Group reverseGroup = new Group(composite, SWT.NONE);
    reverseGroup.setText(Messages.JSonReverseComposite_0);
    layout = new GridLayout();
    layout.numColumns = 4;
    layout.marginWidth = 10;
    reverseGroup.setLayout(layout);
    data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    
    reverseGroup.setLayoutData(data);
    
    this.mcm = new MdControlManager();
    Label label = new Label(nameGroup, SWT.WRAP);
    label.setText("Name");
    this.nameField = new Text(nameGroup, SWT.BORDER);
    // Each addControl call registers a widget against an attribute of getRoot(); mcm.init runs
    // only after every control is registered, at the end of the constructor.
    this.mcm.addControl(this.nameField, getRoot(), null, MdControlManager.NAME, true, false);
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 3;
    data.widthHint = SIZING_TEXT_FIELD_WIDTH;
    this.nameField.setLayoutData(data);
    // The file path row appears only when the root's container def type starts with
    // "com.stambia.json".
    if (((MdNode)getRoot().eContainer()).getDefType().startsWith("com.stambia.json"))
    {
      label = new Label(nameGroup, SWT.WRAP);
      this.mcm.addControl(label, getRoot(), "filePath", MdControlManager.LABEL, false, false);
      this.filePath = new Text(nameGroup, SWT.BORDER);
      this.filePath.addModifyListener(new ModifyListener()
      {
        public void modifyText(ModifyEvent e) {}
      });
      this.mcm.addControl(this.filePath, getRoot(), "filePath", MdControlManager.VALUE, true, true);
      data = new GridData(GridData.FILL_HORIZONTAL);
      data.widthHint = SIZING_TEXT_FIELD_WIDTH;
      this.filePath.setLayoutData(data);
      Button browse = new Button(nameGroup, SWT.NONE);
      browse.setText(Messages.JSonReverseComposite_4);
      browse.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // This browse button writes the chosen path into the filePath field and, with updateRootName
      // left at its default true, fills an empty name from the file name.
      FileSelectionAdapter fsa = new FileSelectionAdapter();
      fsa.text = this.filePath;
      fsa.attributeName = "filePath";
      fsa.xpath = "@filePath";
      browse.addSelectionListener(fsa);
    }
    label = new Label(nameGroup, SWT.WRAP);
    this.mcm.addControl(label, getRoot(), "encoding", MdControlManager.LABEL, false, false);
    this.encoding = new Combo(nameGroup, SWT.BORDER);
    this.encoding.setItems(new String[] { "UTF-8", "UTF-16", "UTF-32" });
    this.mcm.addControl(this.encoding, getRoot(), "encoding", MdControlManager.VALUE, true, true);
    // UTF-8 is the starting text, the same value ReverseJsonAction falls back to when the node's
    // encoding is empty.
    this.encoding.setText("UTF-8");
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 3;
    data.widthHint = SIZING_TEXT_FIELD_WIDTH;
    this.encoding.setLayoutData(data);
    
    label = new Label(reverseGroup, SWT.WRAP);
    this.mcm.addControl(label, getRoot(), "reverseURLPath", MdControlManager.LABEL, false, false);
    this.reverseURLPath = new Text(reverseGroup, SWT.BORDER);
    this.reverseURLPath.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        // The URL reverse button is enabled only while the URL field holds text.
        if (JSonReverseComposite.this.reverseURLPath.getText().isEmpty()) {
          JSonReverseComposite.this.reverseURLPathButton.setEnabled(false);
        } else {
          JSonReverseComposite.this.reverseURLPathButton.setEnabled(true);
        }
      }
    });
    this.mcm.addControl(this.reverseURLPath, getRoot(), "reverseURLPath", MdControlManager.VALUE, true, true);
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 2;
    data.widthHint = SIZING_TEXT_FIELD_WIDTH;
    this.reverseURLPath.setLayoutData(data);
    this.reverseURLPathButton = new Button(reverseGroup, SWT.NONE);
    this.reverseURLPathButton.setText(Messages.JSonReverseComposite_10);
    this.reverseURLPathButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent event)
      {
        try
        {
          // Type 1 reads only @reverseURLPath, and with incremental merging off the parsed tree is
          // just kept in jSonReverseNode.
          JSonReverseComposite.this.jSonReverseNode = ReverseJsonAction.reverse(JSonReverseComposite.this.getRoot(), 1, null, false);
          // Each reverse handler follows the same order: clear the error, post the success
          // message, then report completeness.
          JSonReverseComposite.this.handleErrorMessage(null);
          JSonReverseComposite.this.handleMessage(Messages.JSonReverseComposite_11);
          JSonReverseComposite.this.handleIsComplete(JSonReverseComposite.this.isComplete());
        }
        catch (Exception e)
        {
          JSonReverseComposite.this.handleErrorMessage(e.getMessage());
          e.printStackTrace();
        }
      }
    });
    label = new Label(reverseGroup, SWT.WRAP);
    this.mcm.addControl(label, getRoot(), "reverseFilePath", MdControlManager.LABEL, false, false);
    this.reverseFilePath = new Text(reverseGroup, SWT.BORDER);
    this.reverseFilePath.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        if (JSonReverseComposite.this.reverseFilePath.getText().isEmpty()) {
          JSonReverseComposite.this.reverseFilePathButton.setEnabled(false);
        } else {
          JSonReverseComposite.this.reverseFilePathButton.setEnabled(true);
        }
      }
    });
    this.mcm.addControl(this.reverseFilePath, getRoot(), "reverseFilePath", MdControlManager.VALUE, true, true);
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.widthHint = SIZING_TEXT_FIELD_WIDTH;
    this.reverseFilePath.setLayoutData(data);
    Button reverseBrowse = new Button(reverseGroup, SWT.NONE);
    reverseBrowse.setText(Messages.JSonReverseComposite_14);
    reverseBrowse.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    // attributeName keeps its default, reverseFilePath, which picks both the extension hint and
    // the raw value used when a file is chosen.
    FileSelectionAdapter reverseFsa = new FileSelectionAdapter();
    reverseFsa.text = this.reverseFilePath;
    reverseFsa.xpath = "@reverseFilePath";
    reverseBrowse.addSelectionListener(reverseFsa);
    this.reverseFilePathButton = new Button(reverseGroup, SWT.NONE);
    this.reverseFilePathButton.setText(Messages.JSonReverseComposite_16);
    this.reverseFilePathButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent event)
      {
        try
        {
          // Type 2 reads only @reverseFilePath.
          JSonReverseComposite.this.jSonReverseNode = ReverseJsonAction.reverse(JSonReverseComposite.this.getRoot(), 2, null, false);
          JSonReverseComposite.this.handleErrorMessage(null);
          JSonReverseComposite.this.handleMessage(Messages.JSonReverseComposite_17);
          JSonReverseComposite.this.handleIsComplete(JSonReverseComposite.this.isComplete());
        }
        catch (Exception e)
        {
          JSonReverseComposite.this.handleErrorMessage(e.getMessage());
          e.printStackTrace();
        }
      }
    });
    label = new Label(reverseGroup, SWT.WRAP);
    this.mcm.addControl(label, getRoot(), "reverseJsonSchemaFilePath", MdControlManager.LABEL, false, false);
    // The reverseFilePath field is reassigned here to the schema-path text, so from now on
    // references to that field read this widget.
    this.reverseFilePath = new Text(reverseGroup, SWT.BORDER);
    this.reverseFilePath.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        if (JSonReverseComposite.this.reverseFilePath.getText().isEmpty()) {
          JSonReverseComposite.this.reverseFilePathButton.setEnabled(false);
        } else {
          JSonReverseComposite.this.reverseFilePathButton.setEnabled(true);
        }
      }
    });
    this.mcm.addControl(this.reverseFilePath, getRoot(), "reverseJsonSchemaFilePath", MdControlManager.VALUE, true, true);
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.widthHint = SIZING_TEXT_FIELD_WIDTH;
    this.reverseFilePath.setLayoutData(data);
    Button schemaBrowse = new Button(reverseGroup, SWT.NONE);
    schemaBrowse.setText(Messages.JSonReverseComposite_14);
    schemaBrowse.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    FileSelectionAdapter schemaFsa = new FileSelectionAdapter();
    schemaFsa.text = this.reverseFilePath;
    schemaFsa.attributeName = "reverseJsonSchemaFilePath";
    schemaFsa.xpath = "@reverseJsonSchemaFilePath";
    // Picking a schema file leaves the name alone, because the schema button below sets the name
    // from the converted node.
    schemaFsa.updateRootName = false;
    schemaBrowse.addSelectionListener(schemaFsa);
    this.reverseFilePathButton = new Button(reverseGroup, SWT.NONE);
    this.reverseFilePathButton.setText(Messages.JSonReverseComposite_16);
    this.reverseFilePathButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent event)
      {
        try
        {
          // The encoding and schema path are read back from the root's attributes, not from the
          // widgets.
          String encoding = JSonReverseComposite.this.getRoot().evaluate("@encoding");
          String filePath = JSonReverseComposite.this.getRoot().evaluate(schemaFsa.xpath);
          // The converter is looked up through the E4 service injector on every click.
          IJsonSchemaConverter<MdNode> parser = E4InjectorHelper.getService(
            IJsonSchemaConverter.class);
          MdNode n;
          // try-with-resources closes the schema file even when conversion throws.
          try (FileInputStream in = new FileInputStream(filePath)) {
            n = parser.convertJsonSchema(in, 1, encoding);
          }
          // Without a name on the converted node, the full file name is used, extension included:
          // /data/order.schema.json gives order.schema.json.
          if (n.getName() != null) {
            JSonReverseComposite.this.nameField.setText(n.getName());
          } else {
            JSonReverseComposite.this.nameField.setText(new File(filePath).getName());
          }
          // Unlike the other sources, the schema path changes the root's def type at once, inside
          // a transaction, and the converted node takes the root's substitute container.
          JSonReverseComposite.this.getRoot().setDefTypeWithTransaction(n.getDefType());
          n.setSubstituteContainer(JSonReverseComposite.this.getRoot().getSubstituteContainer());
          JSonReverseComposite.this.jSonReverseNode = n;
          JSonReverseComposite.this.handleErrorMessage(null);
          JSonReverseComposite.this.handleMessage(Messages.JSonReverseComposite_17);
          JSonReverseComposite.this.handleIsComplete(JSonReverseComposite.this.isComplete());
        }
        catch (Exception e)
        {
          JSonReverseComposite.this.handleErrorMessage(e.getMessage());
          e.printStackTrace();
        }
      }
    });
    label = new Label(reverseGroup, SWT.WRAP);
    label.setText(Messages.JSonReverseComposite_18);
    // The clipboard is bound to this composite's display and released with the composite.
    final Clipboard clipboard = new Clipboard(getDisplay());
    addDisposeListener(e -> clipboard.dispose());
    Button button = new Button(reverseGroup, SWT.WRAP);
    button.setText(Messages.JSonReverseComposite_19);
    // Acts on mouse release only; an empty clipboard, or one with no text, does nothing and leaves
    // any earlier message in place.
    button.addMouseListener(new MouseListener()
    {
      public void mouseUp(MouseEvent e)
      {
        TextTransfer transfer = TextTransfer.getInstance();
        String data = (String)clipboard.getContents(transfer);
        if ((data != null) && (!data.isEmpty())) {
          try
          {
            // Type 3 parses the clipboard text itself, encoded with the node's encoding or UTF-8.
            JSonReverseComposite.this.jSonReverseNode = ReverseJsonAction.reverse(JSonReverseComposite.this.getRoot(), 3, data, false);
            JSonReverseComposite.this.handleErrorMessage(null);
            JSonReverseComposite.this.handleMessage(Messages.JSonReverseComposite_20);
            JSonReverseComposite.this.handleIsComplete(JSonReverseComposite.this.isComplete());
          }
          catch (Exception ex)
          {
            JSonReverseComposite.this.handleErrorMessage(ex.getMessage());
            ex.printStackTrace();
          }
        }
      }
      
      public void mouseDown(MouseEvent e) {}
      
      public void mouseDoubleClick(MouseEvent e) {}
    });
    button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));
    // The footer is added after the reverse group, so it sits at the bottom of the form; a
    // subclass can override createFooter.
    createFooter(composite);
    this.mcm.init();
    // After init, every bound value change re-runs isComplete and hands the result to the
    // subclass.
    this.mcm.addListener(new MdControlManager.MdControlListener()
    {
      public void modifyValue(MdControlManager.MdControlEvent event)
      {
        JSonReverseComposite.this.handleIsComplete(JSonReverseComposite.this.isComplete());
      }
    });
  }
  
  /**
   * Browse handler shared by the file, reverse-file and schema rows. Its fields choose the widget,
   * attribute and XPath it works on; they default to the reverse-file row with name filling on.
   */
  class FileSelectionAdapter
    extends SelectionAdapter
  {
    Text text;
    String xpath;
    String attributeName;
    boolean updateRootName;
    
    FileSelectionAdapter()
    {
      this.text = JSonReverseComposite.this.reverseFilePath;
      this.xpath = "@reverseFilePath";
      this.attributeName = "reverseFilePath";
      this.updateRootName = true;
    }
    
    public void widgetSelected(SelectionEvent event)
    {
      FileDialog fdlg = new FileDialog(
        JSonReverseComposite.this
        .getShell(), SWT.OPEN);
      String fileExtension = "*.json";
      // A file-editor extensions hint on the attribute's property in the root's level replaces the
      // default *.json filter; *.* is always offered too.
      Property prop = JSonReverseComposite.this.getRoot().getLevel().getAttributeByShortCode(this.attributeName);
      if (prop != null)
      {
        String s = prop.getHint().get(
          "com.zenriza.ui.custom.out.common.properties.hint.fileditor.extensions");
        if (s != null) {
          fileExtension = s;
        }
      }
      fdlg.setFilterExtensions(new String[] { fileExtension, "*.*" });
      String path = null;
      try
      {
        // The dialog starts from the attribute's current value; a failing XPath only leaves the
        // starting path unset.
        path = JSonReverseComposite.this.getRoot().evaluate(this.xpath);
      }
      catch (XPathExpressionException e)
      {
        e.printStackTrace();
        
        path = null;
      }
      if (path != null) {
        fdlg.setFilterPath(path);
      }
      String file = fdlg.open();
      if (file != null)
      {
        File f = new File(file);
        try
        {
          // Choosing a new file discards any earlier reverse, so the form stays incomplete until a
          // reverse runs again.
          JSonReverseComposite.this.jSonReverseNode = null;
          // The new absolute path goes through MdAttributeNativeEvaluator together with the
          // attribute's current raw value; on any exception the plain absolute path is written
          // instead.
          this.text.setText(
            MdAttributeNativeEvaluator.preserveNatuveEvaluationBlock(JSonReverseComposite.this.getRoot(), 
            MdAttributeReader.readAttribute(this.attributeName, 
            JSonReverseComposite.this.getRoot()), f
            .getAbsolutePath()));
        }
        catch (Exception e)
        {
          this.text.setText(f.getAbsolutePath());
        }
        // The name is filled only when updateRootName is set and the name is empty, using the file
        // name up to its first dot: report.v2.json gives report. A name such as .json is kept
        // whole, because index 0 is not above 0.
        if ((this.updateRootName) && ((JSonReverseComposite.this.nameField.getText() == null) || (JSonReverseComposite.this.nameField.getText().isEmpty())))
        {
          int index = f.getName().indexOf(".");
          if (index > 0) {
            JSonReverseComposite.this.nameField.setText(f.getName().substring(0, index));
          } else {
            JSonReverseComposite.this.nameField.setText(f.getName());
          }
        }
      }
    }
  }
  
  /**
   * Adds a plain area of two informational labels below the reverse group.
   */
  protected void createFooter(Composite composite)
  {
    Composite nameGroup = new Composite(composite, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 10;
    nameGroup.setLayout(layout);
    Label label = new Label(nameGroup, SWT.WRAP);
    label.setText(Messages.JSonReverseComposite_3);
    label = new Label(nameGroup, SWT.WRAP);
    label.setText(Messages.JSonReverseComposite_5);
  }
  
  public abstract MdNode getRoot();
  
  /**
   * Both conditions are needed: a name typed without any reverse, or a reverse with an empty name,
   * stays incomplete.
   */
  public boolean isComplete()
  {
    if ((!this.nameField.getText().isEmpty()) && (this.jSonReverseNode != null)) {
      return true;
    }
    return false;
  }
  
  public abstract void handleIsComplete(boolean complete);
  
  /**
   * Called with null to clear a shown error before a success message.
   */
  public abstract void handleErrorMessage(String message);
  
  public abstract void handleMessage(String message);
}
