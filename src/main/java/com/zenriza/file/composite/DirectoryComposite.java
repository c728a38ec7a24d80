/*
 * Builds a three-column form: a name field, then a path label, a path field and a browse button,
 * all registered with an MdControlManager on the node getDirectory() returns. After mcm.init(),
 * each change the manager reports re-checks the name pattern and shows or hides an error
 * decoration beside the name field. It then passes isComplete() to handleIsComplete. The browse
 * button fills the path from a folder dialog and fills the name from the chosen folder when the
 * name is still empty.
 */
package com.zenriza.file.composite;

import com.zenriza.addons.Messages;
import com.zenriza.md.ui.editor.ui.MdControlManager;
import com.stambia.md.MdNode;

import java.io.File;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Composite used to edit a directory's name and path.
 */
public abstract class DirectoryComposite
        extends Composite
{
    private static final int SIZING_TEXT_FIELD_WIDTH = 250;
    private MdControlManager mcm;
    private Text nameField;

    /**
     * Called from the constructor, so implementations must not depend on subclass fields.
     */
    public abstract MdNode getDirectory();

    /**
     * Called after every change with the new completion state.
     */
    public abstract void handleIsComplete(boolean valid);

    /**
     * Complete when the name follows the file name rule and the name and path are filled in.
     */
    public boolean isComplete()
    {
        return isNameValid() && mcm.isComplete();
    }

    private boolean isNameValid()
    {
        // The whole text must match: a letter first, then letters, digits or underscores, so
        // "dir_1" passes while "1dir", "my-dir" and the empty string fail.
        return nameField.getText().matches( "[A-Za-z][A-Za-z0-9_]*" );
    }

    public DirectoryComposite(Composite parent, int style)
    {
        super( parent, style );
        setLayout( new GridLayout() );
        setLayoutData( new GridData( GridData.FILL_BOTH ) );
        setFont( parent.getFont() );

        Composite nameGroup = new Composite( this, SWT.NONE );
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginWidth = 10;
        nameGroup.setLayout( layout );
        nameGroup.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

        // All controls are added first, init() runs once they are registered, and only then is the
        // change listener attached.
        mcm = new MdControlManager();
        new Label( nameGroup, SWT.WRAP ).setText( "Name" );
        nameField = new Text( nameGroup, SWT.BORDER );
        mcm.addControl( nameField, getDirectory(), null, 3, true, false ).setMandatory( true );
        GridData data = new GridData( GridData.FILL_HORIZONTAL );
        // A span of 2 makes the name field fill the second and third columns, so it lines up with
        // the path field and browse button on the next row.
        data.horizontalSpan = 2;
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        nameField.setLayoutData( data );
        ControlDecoration nameError = new ControlDecoration( nameField, SWT.LEFT | SWT.TOP );
        nameError.setDescriptionText( Messages.DirectoryComposite_2 );
        nameError.setImage( FieldDecorationRegistry.getDefault().getFieldDecoration( FieldDecorationRegistry.DEC_ERROR ).getImage() );
        // Hidden at first so an empty form shows no error; from then on the change listener
        // decides whether it is visible.
        nameError.hide();

        Label label = new Label( nameGroup, SWT.WRAP );
        mcm.addControl( label, getDirectory(), "path", 0, false, false );
        Text path = new Text( nameGroup, SWT.BORDER );
        mcm.addControl( path, getDirectory(), "path", 1, true, true ).setMandatory( true );
        data = new GridData( GridData.FILL_HORIZONTAL );
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        path.setLayoutData( data );

        Button browse = new Button( nameGroup, SWT.NONE );
        browse.setText( Messages.DirectoryComposite_0 );
        browse.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

        mcm.init();
        mcm.addListener( event -> {
            // An empty name is left to the mandatory check, so the decoration marks only a
            // non-empty name that breaks the pattern; completion is recomputed on every change.
            if( isNameValid() || nameField.getText().isEmpty() )
            {
                nameError.hide();
            }
            else
            {
                nameError.show();
            }
            handleIsComplete( isComplete() );
        } );

        browse.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                DirectoryDialog dialog = new DirectoryDialog( getShell() );
                dialog.setMessage( Messages.DirectoryComposite_1 );
                // The dialog opens at the current path. A cancelled dialog returns null and leaves
                // both fields unchanged.
                dialog.setFilterPath( path.getText() );
                String dir = dialog.open();
                if( dir != null )
                {
                    // The logical name is taken from the folder only while the user has not typed
                    // one.
                    if( nameField.getText().isEmpty() )
                    {
                        nameField.setText( Normalizer.normalize( new File( dir ).getName() ) );
                    }
                    path.setText( dir );
                }
            }
        } );
    }
}
