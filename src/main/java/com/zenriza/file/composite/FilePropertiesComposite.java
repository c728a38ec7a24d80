/*
 * Builds an SWT form that edits the main properties of a file metadata node returned by the
 * subclass's getFile(), with a preview pane of the file's content below it. Each input is
 * registered with an MdControlManager against an attribute of that node. After init(), the manager
 * reports changes to handleModification and to a listener that enables or disables the separator
 * inputs when the type changes. addComboText pairs a combo of allowed values with a hex text field
 * and keeps the two in step through a shared Flag. The browse button fills the physical name from
 * a file chosen in the container's directory, and fills the name field too while it is empty;
 * isNameValid checks the name field on demand.
 */
package com.zenriza.file.composite;

import com.zenriza.addons.Messages;
import com.zenriza.file.FileUtil;
import com.zenriza.libraries.build.utils.StringUtils;
import com.zenriza.md.ui.editor.ui.MdControlManager;
import com.zenriza.ui.custom.out.Activator;
import com.stambia.md.MdNode;

import java.io.File;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Composite used to edit a file's main properties.
 */
public abstract class FilePropertiesComposite
        extends Composite
{
    private static final Logger LOGGER = LogManager.getLogger( FilePropertiesComposite.class );
    /**
     * XML attribute names of optional settings; each of these rows is built only when the file's
     * level declares that attribute.
     */
    private static final String LINE_TO_SKIP = "lineToSkip";
    private static final String LAST_LINE_TO_SKIP = "lastLineToSkip";
    private static final String LINE_SIZE = "lineSize";
    /**
     * Width hint shared by the text and combo inputs of the properties grid.
     */
    private static final int SIZING_TEXT_FIELD_WIDTH = 250;
    /**
     * Created in the constructor before any control is added; addComboText and isComplete both
     * rely on it being set.
     */
    private MdControlManager mcm;
    /**
     * Kept as fields because the browse handler and isNameValid read or write them after
     * construction.
     */
    private Text nameField;
    private Text fileName;
    /**
     * Kept as a field so the manager listener can tell a change of the type combo apart from other
     * changes.
     */
    private Combo type;

    /**
     * Called repeatedly from the constructor, before a subclass constructor body has run, so an
     * implementation must already return the node at that point.
     */
    public abstract MdNode getFile();

    /**
     * Delegates to the control manager that holds the bound controls.
     */
    public boolean isComplete()
    {
        return mcm.isComplete();
    }

    public FilePropertiesComposite(Composite parent, int style)
    {
        super( parent, style );
        Composite composite = this;
        GridLayout layout = new GridLayout();
        composite.setLayout( layout );
        composite.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        composite.setFont( parent.getFont() );

        // The grid has three columns: most rows are a label plus an input spanning two columns,
        // while rows with a browse button or a hex text field fill all three cells separately.
        Composite nameGroup = new Composite( composite, SWT.NONE );
        layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginWidth = 10;
        nameGroup.setLayout( layout );
        GridData data = new GridData( SWT.FILL, SWT.CENTER, true, false );
        nameGroup.setLayoutData( data );
        
        mcm = new MdControlManager();
        Label label = new Label( nameGroup, SWT.WRAP );
        label.setText( "Name" );
        nameField = new Text( nameGroup, SWT.BORDER );
        mcm.addControl( nameField, getFile(), null, 3, true, false );
        data = new GridData( GridData.FILL_HORIZONTAL );
        data.horizontalSpan = 2;
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        nameField.setLayoutData( data );

        label = new Label( nameGroup, SWT.WRAP );
        mcm.addControl( label, getFile(), "physicalName", 0, false, false );
        fileName = new Text( nameGroup, SWT.BORDER );
        mcm.addControl( fileName, getFile(), "physicalName", 1, true, true );
        data = new GridData( GridData.FILL_HORIZONTAL );
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        fileName.setLayoutData( data );

        Button browse = new Button( nameGroup, SWT.NONE );
        browse.setText( Messages.FilePropertiesComposite_2 );
        browse.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

        label = new Label( nameGroup, SWT.WRAP );
        mcm.addControl( label, getFile(), "type", 0, false, false );
        type = new Combo( nameGroup, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN );
        mcm.addControl( type, getFile(), "type", 1, true, false );
        data = new GridData( GridData.FILL_HORIZONTAL );
        data.horizontalSpan = 2;
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        type.setLayoutData( data );

        // The charset row exists only if the level declares charsetName; it is not hex-encoded, so
        // its combo is bound directly and the empty label fills the third cell.
        if( getFile().getLevel().getAttributeByXmlName( "charsetName" ) != null )
        {
            // CharSet
            label = new Label( nameGroup, SWT.WRAP );
            Combo comboEncoding = new Combo( nameGroup, SWT.BORDER );
            new Label( nameGroup, SWT.NONE );
            addComboText( nameGroup, "charsetName", label, comboEncoding, null, false );
        }

        // Line separator
        addComboText( nameGroup, "lineSeparator", null, null, null, true );

        // Field separator
        label = new Label( nameGroup, SWT.WRAP );
        Combo comboFieldSeparator = new Combo( nameGroup, SWT.BORDER );
        Text fieldSeparator = new Text( nameGroup, SWT.BORDER );

        // For a locale starting with fr_, a fixed default value is passed for the field separator;
        // other locales pass none.
        String region = Activator.getDefault().readProperty( "osgi.nl" );
        if( region != null && region.startsWith( "fr_" ) )
        {
            addComboText( nameGroup, "fieldSeparator", label, comboFieldSeparator, fieldSeparator, true, "3B" );
        }
        else
        {
            addComboText( nameGroup, "fieldSeparator", label, comboFieldSeparator, fieldSeparator, true );
        }
        // At build time, only the POSITIONAL type disables these inputs; once the type changes,
        // the listener at the end of the constructor enables them only for DELIMITED.
        if( FileUtil.getType( getFile() ).equals( "POSITIONAL" ) )
        {
            comboFieldSeparator.setEnabled( false );
            fieldSeparator.setEnabled( false );
        }

        // String delimiter
        label = new Label( nameGroup, SWT.WRAP );
        Combo comboStringDelimiter = new Combo( nameGroup, SWT.BORDER );
        Text stringDelimiter = new Text( nameGroup, SWT.BORDER );
        addComboText( nameGroup, "stringDelimiter", label, comboStringDelimiter, stringDelimiter, true );
        if( FileUtil.getType( getFile() ).equals( "POSITIONAL" ) )
        {
            comboStringDelimiter.setEnabled( false );
            stringDelimiter.setEnabled( false );
        }

        addComboText( nameGroup, "decimalSeparator", null, null, null, true );

        // Escape char
        Label labelEscapeChar = new Label( nameGroup, SWT.NONE );
        // The information decoration stays visible without focus and shows its description on
        // hover beside the escape char label.
        ControlDecoration deco = new ControlDecoration( labelEscapeChar, SWT.RIGHT | SWT.CENTER );

        deco.setDescriptionText( Messages.FilePropertiesComposite_61 );
        deco.setImage( FieldDecorationRegistry.getDefault().getFieldDecoration( FieldDecorationRegistry.DEC_INFORMATION ).getImage() );
        deco.setShowHover( true );
        deco.setShowOnlyOnFocus( false );
        mcm.addControl( labelEscapeChar, getFile(), "escapeChar", 0, false, false );

        Text escapeChar = new Text( nameGroup, SWT.BORDER );
        mcm.addControl( escapeChar, getFile(), "escapeChar", 1, true, false );
        data = new GridData( GridData.FILL_HORIZONTAL );
        data.horizontalSpan = 2;
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        escapeChar.setLayoutData( data );
        
        // The content as it would be after the edit is checked, so a minus sign is only taken
        // in front.
        VerifyListener numericVerif = e -> {
            String old = ( (Text) e.widget ).getText();
            // Example: with text 12, a minus typed at position 0 gives -12 and passes, while one
            // typed at the end gives 12- and is rejected; an empty result also passes.
            if( ( old.substring( 0, e.start ) + e.text + old.substring( e.end ) ).matches( "[\\-]?[0-9]*" ) )
            {
                e.doit = true;
            }
            else
            {
                e.doit = false;
            }
        };

        // Only the lines-to-skip and header inputs get numericVerif; the last-line-to-skip and
        // line-size inputs take any text.
        if( getFile().getLevel().getAttributeByXmlName( LINE_TO_SKIP ) != null )
        {
            Label labelLineToSkip = new Label( nameGroup, SWT.NONE );
            mcm.addControl( labelLineToSkip, getFile(), LINE_TO_SKIP, 0, false, false );

            Text nbLineToSkip = new Text( nameGroup, SWT.BORDER );
            mcm.addControl( nbLineToSkip, getFile(), LINE_TO_SKIP, 1, true, false );
            data = new GridData( GridData.FILL_HORIZONTAL );
            data.horizontalSpan = 2;
            data.widthHint = SIZING_TEXT_FIELD_WIDTH;
            nbLineToSkip.setLayoutData( data );

            // Only integers are allowed
            nbLineToSkip.addVerifyListener( numericVerif );
        }

        if( getFile().getLevel().getAttributeByXmlName( LAST_LINE_TO_SKIP ) != null )
        {
            Label labelLastLineToSkip = new Label( nameGroup, SWT.NONE );
            mcm.addControl( labelLastLineToSkip, getFile(), LAST_LINE_TO_SKIP, 0, false, false );

            Text lastLineToSkip = new Text( nameGroup, SWT.BORDER );
            mcm.addControl( lastLineToSkip, getFile(), LAST_LINE_TO_SKIP, 1, true, false );
            data = new GridData( GridData.FILL_HORIZONTAL );
            data.horizontalSpan = 2;
            data.widthHint = SIZING_TEXT_FIELD_WIDTH;
            lastLineToSkip.setLayoutData( data );

        }

        if( getFile().getLevel().getAttributeByXmlName( LINE_SIZE ) != null )
        {
            Label labelLineSize = new Label( nameGroup, SWT.NONE );
            mcm.addControl( labelLineSize, getFile(), LINE_SIZE, 0, false, false );

            Text lineSize = new Text( nameGroup, SWT.BORDER );
            mcm.addControl( lineSize, getFile(), LINE_SIZE, 1, true, false );
            data = new GridData( GridData.FILL_HORIZONTAL );
            data.horizontalSpan = 2;
            data.widthHint = SIZING_TEXT_FIELD_WIDTH;
            lineSize.setLayoutData( data );

        }

        Label labelHeader = new Label( nameGroup, SWT.NONE );
        mcm.addControl( labelHeader, getFile(), "header", 0, false, false );

        Text nbHeader = new Text( nameGroup, SWT.BORDER );
        mcm.addControl( nbHeader, getFile(), "header", 1, true, false );
        data = new GridData( GridData.FILL_HORIZONTAL );
        data.horizontalSpan = 2;
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        nbHeader.setLayoutData( data );
        nbHeader.addVerifyListener( numericVerif );

        Group previewGroup = new Group( composite, SWT.NONE );
        previewGroup.setText( Messages.FilePropertiesComposite_26 );
        layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginWidth = 10;
        previewGroup.setLayout( layout );
        data = new GridData( SWT.FILL, SWT.FILL, true, true );
        previewGroup.setLayoutData( data );

        Label labelNbPreview = new Label( previewGroup, SWT.NONE );
        labelNbPreview.setText( Messages.FilePropertiesComposite_27 );

        Text nbLine = new Text( previewGroup, SWT.BORDER );
        // Default number of lines to show in the preview.
        nbLine.setText( "100" ); //$NON-NLS-1$

        Button refresh = new Button( previewGroup, SWT.NONE );
        refresh.setText( Messages.FilePropertiesComposite_29 );
        data = new GridData( GridData.FILL_HORIZONTAL );
        refresh.setLayoutData( data );

        TextViewer preview = new TextViewer( previewGroup, SWT.MULTI | SWT.READ_ONLY | SWT.RESIZE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION );
        data = new GridData( SWT.FILL, SWT.FILL, true, true );

        data.horizontalSpan = 3;
        data.heightHint = 75;
        preview.getControl().setLayoutData( data );
        preview.getControl().setFont( FileUiUtil.getTextFont() );
        preview.setDocument( new Document() );

        mcm.init();

        // Each change reported by the manager reaches the subclass's handleModification.
        mcm.addListener( this::handleModification );

        browse.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                // currentPath and parentFile come from the INTERNAL_PATH expression of the file
                // and of its container; if evaluation throws, they keep their null values after a
                // logged warning.
                String currentPath = null;
                EObject container =  getFile().eContainer();
                File parentFile = null;
                
                try {
                    currentPath = getFile().evaluateXpathExpression( "INTERNAL_PATH" );
                    parentFile = new File( ((MdNode)container).evaluateXpathExpression( "INTERNAL_PATH" ) );
                } catch( XPathExpressionException e ) {
                    LOGGER.warn( "unexpected", e );
                } 
                
                File curFile = new File( currentPath );
                String filter = null;
                
                // The dialog opens at the current file when it exists as a regular file, otherwise
                // at the container's directory, otherwise at the current path as given.
                if (curFile.exists()	&& curFile.isFile()) {
                	filter = currentPath;
                } else if (parentFile != null) {
                	filter = parentFile.getAbsolutePath();
                } else {
                	filter = currentPath;
                }
                
                FileDialog fdlg = new FileDialog( getShell(), SWT.OPEN );
                fdlg.setFilterPath( filter );
                String file = fdlg.open();
                if( file != null )
                {
                    File f = new File( file );
                    // A chosen file is accepted only if its directory matches the container's
                    // path, compared case-insensitively, and only its simple name is stored as the
                    // physical name.
                    if( parentFile != null && f.getParentFile().getAbsolutePath().equalsIgnoreCase( parentFile.getAbsolutePath() ) )
                    {
                        // The logical name is filled only while empty, through Normalizer: for
                        // example, 9 sales.csv loses its short extension, gains a leading A
                        // because it starts with a digit and becomes A9_sales.
                        if( nameField.getText() == null || nameField.getText().equals( "" ) )
                        {
                            nameField.setText( Normalizer.normalize( f.getName() ) );
                        }
                        fileName.setText( f.getName() );
                    }
                    else
                    {
                        // Otherwise an information dialog names the current path and neither field
                        // changes.
                        MessageDialog.openInformation( getShell(),
                                        Messages.FilePropertiesComposite_4,
                                        NLS.bind( Messages.FilePropertiesComposite_5, currentPath ) );
                    }
                }
            }

        } );

        // A selection in the type combo also calls handleModification directly.
        type.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                handleModification( e );
            }
        } );

        // Only the inserted text is checked, so typed or pasted digits pass and deletions, whose
        // text is empty, always pass; unlike numericVerif, no minus sign is accepted.
        nbLine.addVerifyListener( e -> {
            if( e.text.matches( "[0-9]*" ) )//$NON-NLS-1$
            {
                e.doit = true;
            }
            else
            {
                e.doit = false;
            }
        } );

        refresh.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseUp(MouseEvent e)
            {
                // Cleared first, so a failed refresh leaves the preview empty.
                preview.getDocument().set( "" ); //$NON-NLS-1$

                try
                {
                    // An empty count is read as 0; a value too large for an int makes valueOf
                    // throw, and the catch below reports it like any other preview failure.
                    int lineCount = nbLine.getText().equals( "" ) ? 0 : Integer.valueOf( nbLine.getText() ); //$NON-NLS-1$
                    String previewText = FileUtil.getPreviewData( getFile(), lineCount, true );
                    preview.getControl().setFont( FileUiUtil.getTextFont() );
                    preview.getDocument().set( previewText );
                }
                catch( Exception e2 )
                {
                    String message = "Error during refresh"; //$NON-NLS-1$
                    // The exception message goes to an error dialog, and the exception itself goes
                    // to Activator.error with a fixed message.
                    MessageDialog.openError( getShell(), Messages.FilePropertiesComposite_48, e2.getMessage() );
                    com.zenriza.jdbc.editor.Activator.error( message, e2 );
                }
            }
        } );

        // Reacts only to the type combo: the type is re-read from the node's @type attribute, and
        // the separator and delimiter inputs are enabled for DELIMITED and disabled for any other
        // or missing value.
        mcm.addListener( event -> {
            if( event.control.equals( type ) )
            {
                try
                {
                    String fileType = event.node.evaluate( "@type" ); //$NON-NLS-1$
                    if( fileType != null && fileType.equals( "DELIMITED" ) ) //$NON-NLS-1$
                    {
                        comboFieldSeparator.setEnabled( true );
                        fieldSeparator.setEnabled( true );
                        comboStringDelimiter.setEnabled( true );
                        stringDelimiter.setEnabled( true );
                    }
                    else
                    {
                        comboFieldSeparator.setEnabled( false );
                        fieldSeparator.setEnabled( false );
                        comboStringDelimiter.setEnabled( false );
                        stringDelimiter.setEnabled( false );
                    }
                }
                catch( XPathExpressionException e )
                {
                    LOGGER.warn( "unexpected", e );
                }
            }
        } );
    }

    public Text getNameField()
    {
        return nameField;
    }

    /**
     * Adds the combo and the parameter label to the composite
     * 
     * @param composite
     * @param name
     * @param paramLabel
     * @param paramCombo
     * @param paramText
     * @param hexa
     */
    public void addComboText(Composite composite, String name, Label paramLabel, Combo paramCombo, Text paramText, boolean hexa)
    {
        // Public overload that passes no default value.
        addComboText( composite, name, paramLabel, paramCombo, paramText, hexa, null );
    }

    @SuppressWarnings("unchecked")
    private void addComboText(Composite composite, String name, Label paramLabel, Combo paramCombo, Text paramText, boolean hexa, String defaultValue)
    {
        // Caller-supplied widgets are reused, so the caller fixes their place in the grid; missing
        // ones are created here in grid order: label, combo, then text.
        Label label = paramLabel != null ? paramLabel : new Label( composite, SWT.WRAP );
        Combo combo = paramCombo != null ? paramCombo : new Combo( composite, SWT.BORDER );

        mcm.addControl( label, getFile(), name, 0, false, false );

        try
        {
            // Allowed values come from the attribute's metadata access path evaluated on the node;
            // a result that is not a List leaves the combo empty, and an evaluation error only
            // logs a warning.
            String xpath = getFile().getLevel().getAttributeByXmlName( name ).getMdXpathAccess();
            Object list = getFile().evaluateMdSet( xpath );
            if( list instanceof List )
            {
                for( Object str : (List<Object>) list )
                {
                    if( hexa )
                    {
                        // In hex mode the listed values are hex strings, so they are decoded
                        // before they are shown.
                        combo.add( StringUtils.decodeHexString( str.toString(), true ) );
                    }
                    else
                    {
                        combo.add( str.toString() );
                    }
                }
            }
        }
        catch( XPathExpressionException e1 )
        {
        	LOGGER.warn( "unexpected", e1 );
        }

        GridData data = new GridData( GridData.FILL_HORIZONTAL );
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        combo.setLayoutData( data );

        // In hex mode the text field is the bound control and holds the hex form, while the combo
        // shows the decoded form; otherwise the combo itself is bound.
        if( hexa )
        {
            Text text = paramText != null ? paramText : new Text( composite, SWT.BORDER );

            text.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

            // The default value is passed to the manager only in this hex branch.
            mcm.addControl( text, getFile(), name, 1, true, defaultValue, false ); 

            // Each edit in one widget writes into the other, which fires that widget's modify
            // listener in turn; the shared flag stops the echo.
            final Flag flagObject = new Flag();

            text.addModifyListener( e -> {
                // Trace: the user types in the text while the value is 0, so this listener sets 1
                // and updates the combo; the combo listener sees 1, sets -1 and stops. The next
                // user edit sees -1, which is not above 0, so it propagates again.
                if( flagObject.value > 0 )
                {
                    flagObject.value = -1;
                }
                else
                {
                    flagObject.value = 1;
                    combo.setText( StringUtils.decodeHexString( text.getText(), true ) );
                }
            } );

            combo.addModifyListener( e -> {
                if( flagObject.value > 0 )
                {
                    flagObject.value = -1;
                }
                else
                {
                    flagObject.value = 1;
                    // Reverse direction: the combo text is encoded back to hex for the bound text
                    // field.
                    text.setText( StringUtils.encodeHexString( combo.getText(), true ) );
                }
            } );
        }
        else
        {
            mcm.addControl( combo, getFile(), name, 1, true, false );
        }

    }

    /**
     * Receives both manager events and type-combo selection events, hence the Object parameter.
     */
    public abstract void handleModification(Object event);

    /**
     * Mutable holder so both modify-listener lambdas can share and change one value: 0 at start, 1
     * while an update is being echoed, -1 once the echo is consumed.
     */
    class Flag
    {
        int value = 0;
    }

    /**
     * Returns an error message if the name is not valid
     * 
     * @return
     */
    public String isNameValid() 
    {
        // Checks run in order and the first failure wins: a name starting with é gets the
        // first-character message, not the non-ASCII one, and a1-b passes the first three checks
        // and fails the last.
        String name = nameField.getText();
        if( name == null || name.isEmpty() ) 
        {
            return Messages.FilePropertiesComposite_60;
        }
        else if( ! name.substring( 0, 1 ).matches( "[A-Za-z]" ) )
        {
            return Messages.FilePropertiesComposite_55;
        }
        else if( name.matches( ".*[^\\p{ASCII}].*" ) )
        {
            return Messages.FilePropertiesComposite_57;
        }
        else if( ! name.matches( "[A-Za-z0-9_]*" ) )
        {
            return Messages.FilePropertiesComposite_59;
        }
        return null; // nothing to report, the name is valid
    }
}
