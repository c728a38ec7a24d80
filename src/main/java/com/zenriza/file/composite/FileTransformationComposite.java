/*
 * Builds an SWT form split by a vertical sash into a multi-line script editor and a preview of the
 * file's content, for the node returned by the subclass's getFile(). The script text is bound
 * through an MdControlManager to the attribute given by the xpathScriptAccess constructor
 * argument. After init(), each change the manager reports goes to the abstract handleModification,
 * and isComplete asks the same manager. The refresh button reads a line count and fills the
 * read-only preview from FileUtil.getPreviewData.
 */
package com.zenriza.file.composite;

import com.zenriza.addons.Messages;
import com.zenriza.file.FileUtil;
import com.zenriza.md.ui.editor.ui.MdControlManager;
import com.stambia.md.MdNode;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Composite used to edit a file's script field, with a preview of the file
 */
public abstract class FileTransformationComposite
        extends Composite
{
    private MdControlManager mcm;

    /**
     * Called from the constructor, before a subclass constructor body has run, so an
     * implementation must already return the node at that point.
     */
    public abstract MdNode getFile();

    public boolean isComplete()
    {
        return mcm.isComplete();
    }

    protected FileTransformationComposite(Composite parent, int style, String xpathScriptAccess )
    {
        super( parent, style );
        Composite composite = this;
        GridLayout layout = new GridLayout();
        composite.setLayout( layout );
        composite.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        composite.setFont( parent.getFont() );
        
        SashForm form = new SashForm( composite, SWT.VERTICAL );
        form.setLayout( new FillLayout() );
        form.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        form.setFont( parent.getFont() );
        
        Composite nameGroup = new Composite( form, SWT.NONE );
        layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginWidth = 10;
        nameGroup.setLayout( layout );
        GridData data = new GridData( SWT.FILL, SWT.FILL, true, true );
        nameGroup.setLayoutData( data );

        Text script = new Text( nameGroup, SWT.MULTI | SWT.RESIZE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        // The font is created here and disposed together with the script widget, since an SWT Font
        // made by the program holds a system resource until disposed.
        Font font = new Font( getShell().getDisplay(), new FontData( "Lucida Console", 9, SWT.NORMAL ) );
        script.setFont( font );
        script.addDisposeListener( e -> font.dispose() );
        data = new GridData( SWT.FILL, SWT.FILL, true, false );
        data.horizontalSpan = 3;
        // Starting height of the script area; the sash lets the user change the split.
        data.heightHint = 300;
        script.setLayoutData( data );
        mcm = new MdControlManager();
        // The script is the only control registered with this manager, so isComplete reflects it
        // alone.
        mcm.addControl( script, getFile(), xpathScriptAccess, 1, true, false );
        
        
        Group previewGroup = new Group( form, SWT.NONE );
        previewGroup.setText( Messages.FileTransformationComposite_1 ); 
        layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginWidth = 10;
        previewGroup.setLayout( layout );
        data = new GridData( SWT.FILL, SWT.FILL, true, true );
        previewGroup.setLayoutData( data );

        Label labelNbPreview = new Label( previewGroup, SWT.NONE );
        labelNbPreview.setText( Messages.FileTransformationComposite_2 ); 

        Text nbLine = new Text( previewGroup, SWT.BORDER );
        nbLine.setText( "100" ); //$NON-NLS-1$

        Button refresh = new Button( previewGroup, SWT.NONE );
        refresh.setText( Messages.FileTransformationComposite_4 );
        data = new GridData( GridData.FILL_HORIZONTAL );
        refresh.setLayoutData( data );

        TextViewer preview = new TextViewer( previewGroup, SWT.MULTI | SWT.READ_ONLY | SWT.RESIZE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION );
        data = new GridData( SWT.FILL, SWT.FILL, true, true );

        data.horizontalSpan = 3;
        preview.getControl().setLayoutData( data );
        preview.getControl().setFont( FileUiUtil.getTextFont() );
        preview.setDocument( new Document() );

        mcm.init();

        mcm.addListener( this::handleModification );

        refresh.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseUp(MouseEvent e)
            {
                preview.getDocument().set( "" ); //$NON-NLS-1$

                try
                {
                    // An empty count is read as 0; since this field has no input filter, a
                    // non-numeric or too large value makes valueOf throw, and the catch below
                    // reports it.
                    int lineCount = nbLine.getText().equals( "" ) ? 0 : Integer.valueOf( nbLine.getText() ); //$NON-NLS-1$
                    String previewText = FileUtil.getPreviewData( getFile(), lineCount, true );
                    preview.getControl().setFont( FileUiUtil.getTextFont() );
                    preview.getDocument().set( previewText );
                }
                catch( Exception e2 )
                {
                    // The failure is both logged and shown to the user through the workbench
                    // status manager, with com.zenriza.addons as the status source.
                    IStatus status = new Status( IStatus.ERROR, "com.zenriza.addons", Messages.FileTransformationComposite_3, e2 ); //$NON-NLS-1$
                    StatusManager.getManager().handle( status, StatusManager.LOG | StatusManager.SHOW );
                }
            }
        } );
    }

    /**
     * Called for each change the control manager reports after init().
     */
    public abstract void  handleModification( Object event );

}
