/*
 * Text editor for XML that puts a row of three controls above the usual text viewer. Format
 * rewrites the whole document through XmlFormater, Validate checks it against the input's XSD and
 * marks the problems, and a check box switches XmlTextListener colouring on or off.
 * XMLConfiguration and XMLDocumentProvider are wired in at construction. For an XmlEditorInput, an
 * adapter on its XSD path enables Validate only while a non-empty path is set. During a save, an
 * XsdValidationException becomes an error dialog and a cancelled monitor.
 */
package com.zenriza.file.xml.editor;

import com.zenriza.addons.Messages;
import com.zenriza.file.xml.IXsdProvider;
import com.zenriza.file.xml.XmlEditorInput;
import com.zenriza.file.xml.XmlFormater;
import com.zenriza.jdbc.editor.Activator;
import com.zenriza.ui.out.qa.InternalIdentifier;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;

import javax.xml.stream.XMLInputFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.xml.sax.SAXParseException;

public class XMLEditor extends TextEditor {

  public final static String         ID                  = "com.zenriza.file.xml.editor.XMLEditor";                         //$NON-NLS-1$

  private final Logger               logger              = LogManager.getLogger(getClass());

  /**
   * Created once with the editor so the check box adds and later removes this same object from the
   * text widget.
   */
  private XmlTextListener            textListener;
  /**
   * Null until createPartControl runs. It is held as a field because both the XSD-path adapter and
   * createPartControl change its enabled state.
   */
  private Button                     validate;

  public XMLEditor() {
    super();

    setSourceViewerConfiguration(new XMLConfiguration());
    setDocumentProvider(new XMLDocumentProvider());
    textListener = new XmlTextListener();
  }

  @Override
  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    super.init(site, input);

    // Only an XmlEditorInput has an XSD path to watch; for other inputs the button keeps whatever
    // state createPartControl gave it.
    if (input instanceof XmlEditorInput) {
      ((XmlEditorInput) input).adaptXsdPathAttribute(new AdapterImpl() {
        @Override
        public void notifyChanged(Notification msg) {
          // A null or empty new path disables the button; any other string enables it.
          boolean enabled = false;
          if (msg.getNewStringValue() != null && !msg.getNewStringValue().isEmpty()) {
            enabled = true;
          }
          final boolean state = enabled;
          // The widget is touched only through syncExec on the display thread. The null and
          // disposed checks cover notifications arriving before the controls exist or after they
          // are gone.
          Display.getDefault().syncExec(() -> {
            if (validate != null && !validate.isDisposed()) {
              validate.setEnabled(state);
            }
          });
        }
      });
    }
  }

  /**
   * Follows the usual save sequence but keeps aboutToChange paired with changed in the finally
   * block, whatever the save throws.
   */
  @Override
  protected void performSave(boolean overwrite, IProgressMonitor progressMonitor) {
    IDocumentProvider provider = getDocumentProvider();
    if (provider == null) {
      return;
    }

    try {
      provider.aboutToChange(getEditorInput());
      IEditorInput input = getEditorInput();
      provider.saveDocument(progressMonitor, input, getDocumentProvider().getDocument(input), overwrite);
      editorSaved();
    } catch (XsdValidationException x) {
      openSaveErrorDialog(Messages.XMLEditor_2, Messages.XMLEditor_3, x);
      progressMonitor.setCanceled(true);
      return;
    } catch (CoreException x) {
      IStatus status = x.getStatus();
      // A CANCEL status is dropped without a message; any other core failure goes to the inherited
      // save handling.
      if (status != null && status.getSeverity() == IStatus.CANCEL) {
        return;
      }
      handleExceptionOnSave(x, progressMonitor);
    } finally {
      provider.changed(getEditorInput());
    }
  }

  /**
   * Runs under a busy cursor through the workbench progress service. It removes old markers,
   * validates the current text, turns each status child into a warning or error annotation at the
   * start of the reported line, then shows an error dialog.
   */
  private void validateDocument() {
    IRunnableWithProgress rwp = new IRunnableWithProgress() {

      @Override
      public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

        // Both casts assume this editor's own provider and an XmlEditorInput. A failure here
        // happens outside the inner try and ends in the catch around busyCursorWhile, which only
        // logs it.
        XMLDocumentProvider provider = (XMLDocumentProvider) getDocumentProvider();
        XmlEditorInput input = (XmlEditorInput) getEditorInput();
        IDocument doc = provider.getDocument(input);
        IAnnotationModel model = provider.getAnnotationModel(input);
        // Only a plain AnnotationModel is cleared here; with another model type, markers from an
        // earlier run remain.
        if (model instanceof AnnotationModel) {
          ((AnnotationModel) model).removeAllAnnotations();
        }
        try {
          // With no XSD this passes null, and validate then does nothing.
          provider.validate(provider.getDocument(input), input.getXsdFile());
        } catch (XsdValidationException ex) {
          Activator.error(ex.getMessage(), ex);
          // The cast relies on validate building the exception from a MultiStatus whose children
          // each carry a SAXParseException.
          MultiStatus ms = (MultiStatus) ex.getStatus();

          // Mark each validation problem on the line where it was reported
          for (IStatus s : ms.getChildren()) {
            SAXParseException spe = (SAXParseException) s.getException();
            String annotationType = null;
            if (s.getSeverity() == IStatus.WARNING) {
              annotationType = "org.eclipse.ui.workbench.texteditor.warning";
            } else if (s.getSeverity() == IStatus.ERROR) {
              annotationType = "org.eclipse.ui.workbench.texteditor.error";
            }
            try {
              provider.getAnnotationModel(input).addAnnotation(new Annotation(annotationType, false, spe.getMessage()),
                  new Position(doc.getLineOffset(spe.getLineNumber() - 1)));
            } catch (Exception ex2) {
              Activator.error(ex2.getMessage(), ex2);
            }
          }

          // The dialog is modal and must be built on the UI thread, so syncExec holds this
          // runnable until the user closes it.
          Display.getDefault().syncExec(() -> {
            monitor.setCanceled(true);
            ErrorDialog errorDialog = new ErrorDialog(getSite().getShell(),
                Messages.XMLEditor_14, ex.getMessage(),
                ex.getStatus(), IStatus.ERROR);
            errorDialog.open();
          });
        } catch (Exception ex) {
          StatusManager.getManager().handle(
              new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", Messages.XMLEditor_15, ex), StatusManager.SHOW);
        }
      }
    };
    IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
    try {
      progressService.busyCursorWhile(rwp);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag that catching InterruptedException cleared, so callers further
      // up can still see it.
      Thread.currentThread().interrupt();
      Activator.error(ex.getMessage(), ex);
    } catch (Exception ex) {
      Activator.error(ex.getMessage(), ex);
    }
  }

  public static String ERROR_TYPE  = "error.type";

  public static Image  ERROR_IMAGE = null;

  @Override
  protected IOverviewRuler createOverviewRuler(ISharedTextColors sharedColors) {
    // Adds the error annotation type that validateDocument uses, so those markers also appear in
    // the overview ruler.
    IOverviewRuler ruler = super.createOverviewRuler(sharedColors);
    ruler.addAnnotationType("org.eclipse.ui.workbench.texteditor.error");
    return ruler;
  }

  @Override
  public void createPartControl(Composite parent) {

    // The part is split into a three-column control row that keeps its natural height and a viewer
    // area that fills the rest. The inherited editor controls are built inside viewerArea rather
    // than directly in parent.
    Composite editorArea = new Composite(parent, SWT.NONE);
    editorArea.setLayout(new GridLayout());

    Composite main = new Composite(editorArea, SWT.NONE);
    main.setLayout(new GridLayout(3, false));
    main.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

    Button format = new Button(main, SWT.PUSH);
    format.setLayoutData(new GridData());
    format.setData("qa", InternalIdentifier.XML_EDITOR_BUTTON_FORMAT_FILE.getId());

    format.setText(Messages.XMLEditor_6);
    format.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // On any failure, such as a declared encoding that getBytes does not support, the document
        // is left unchanged and the error is shown.
        String baseString = getSourceViewer().getDocument().get();
        try {
          XmlFormater formatter = new XmlFormater();
          // The text is handed over in the encoding it declares (UTF-8 when it declares none), as the parser reads it.
          String enc = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(baseString))
              .getCharacterEncodingScheme();
          String formatted = formatter.format(new ByteArrayInputStream(baseString.getBytes(enc != null ? enc : "UTF-8")));
          // The formatted result replaces the entire text in a single set call.
          getSourceViewer().getDocument().set(formatted);
        } catch (Exception ex) {
          StatusManager.getManager().handle(
              new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", "Failed to format document", ex), StatusManager.SHOW);
        }
      }
    });

    validate = new Button(main, SWT.PUSH);
    validate.setLayoutData(new GridData());
    validate.setData("qa", InternalIdentifier.XML_EDITOR_BUTTON_VALIDATE_XML.getId());

    validate.setText(Messages.XMLEditor_9);

    validate.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        validateDocument();
      }
    });

    // Passes null to adaptXsdPathAttribute when the button is disposed, pairing with the adapter
    // installed in init.
    validate.addDisposeListener(e -> {
      IEditorInput input = getEditorInput();
      if (input instanceof XmlEditorInput) {
        ((XmlEditorInput) input).adaptXsdPathAttribute(null);
      }

    });

    try {
      // The initial state depends on whether the input adapts to IXsdProvider, not on the XSD path
      // the init adapter watches. An exception from this lookup leaves the button enabled.
      if (getEditorInput().getAdapter(IXsdProvider.class) == null) {
        validate.setEnabled(false);
      }
    } catch (Exception ex) {
      logger.debug("unexpected", ex);
    }

    Button syntaxColoring = new Button(main, SWT.CHECK);
    syntaxColoring.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
    syntaxColoring.setData("qa", InternalIdentifier.XML_EDITOR_CHECK_SYNTAX_COLORING.getId());

    syntaxColoring.setText(Messages.XMLEditor_11);
    syntaxColoring.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        Button b = (Button) e.widget;
        // Checking adds the shared listener and unchecking removes it. The redraw makes the change
        // show at once rather than at the next repaint.
        if (b.getSelection()) {
          getSourceViewer().getTextWidget().addLineStyleListener(textListener);
        } else {
          getSourceViewer().getTextWidget().removeLineStyleListener(textListener);
        }

        getSourceViewer().getTextWidget().redraw();
      }

    });

    Composite viewerArea = new Composite(editorArea, SWT.NONE);
    viewerArea.setLayoutData(new GridData(GridData.FILL_BOTH));
    viewerArea.setLayout(new FillLayout());

    super.createPartControl(viewerArea);
  }

}
