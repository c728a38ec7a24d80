/*
 * Opens the SQL of an ISQLEditorInput in an in-memory text editor with name completion from the
 * input's dictionary. The anonymous document provider builds the document from the input and
 * discards saves, the source viewer configuration plugs in DictionaryProcessor, and createActions
 * binds that assistant to the standard content-assist command so proposals come only when that
 * command is invoked.
 */
package com.zenriza.ui.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.ContentAssistAction;

/**
 * Editor com.zenriza.ui.sql.sqlEditor: shows the SQL of an {@link ISQLEditorInput}; Ctrl+Space
 * completes the names of its dictionary. The text lives in memory only.
 */
public class SQLEditor extends TextEditor {

	public static final String ID = "com.zenriza.ui.sql.sqlEditor"; //$NON-NLS-1$

	public SQLEditor() {
		setDocumentProvider(new AbstractDocumentProvider() {
			@Override
			protected IDocument createDocument(Object element) {
				// The editor input must be an ISQLEditorInput, else this cast fails; a null SQL
				// opens an empty document.
				String sql = ((ISQLEditorInput) element).getSQL();
				return new Document(sql == null ? "" : sql); //$NON-NLS-1$
			}

			@Override
			protected IAnnotationModel createAnnotationModel(Object element) {
				return new AnnotationModel();
			}

			@Override
			public boolean isModifiable(Object element) {
				return true;
			}

			@Override
			public boolean isReadOnly(Object element) {
				return false;
			}

			// Saving writes nothing anywhere, and with Save As refused as well, edits never leave
			// memory.
			@Override
			protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite) throws CoreException {
				// in memory only
			}

			@Override
			protected IRunnableContext getOperationRunner(IProgressMonitor monitor) {
				return null;
			}
		});
		setSourceViewerConfiguration(new SourceViewerConfiguration() {
			@Override
			public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
				ContentAssistant assistant = new ContentAssistant();
				// The processor is registered for the default content type only, which is the one
				// partition of a Document with no partitioner.
				assistant.setContentAssistProcessor(new DictionaryProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
				return assistant;
			}
		});
	}

	@Override
	protected void createActions() {
		super.createActions();
		// The action's label, tooltip and image come from the text editor's message bundle under
		// the Editor.ContentAssistProposal. prefix.
		ContentAssistAction action = new ContentAssistAction(ResourceBundle.getBundle("org.eclipse.ui.texteditor.ConstructedEditorMessages"), "Editor.ContentAssistProposal.", this); //$NON-NLS-1$
		// Binding to the content-assist command id lets that command's key binding trigger this
		// action, and the name passed to setAction lets the editor find it.
		action.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
		setAction("ContentAssistProposal", action); //$NON-NLS-1$
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/** Proposes the dictionary's labels (children included) that start with the word typed. */
	private class DictionaryProcessor implements IContentAssistProcessor {
		@Override
		public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
			String text = viewer.getDocument().get();
			// Walks back from the caret over identifier characters to find the word being typed; a
			// dot or space stops it, so for "orders.cu" with the caret at the end the prefix is
			// "cu".
			int start = offset;
			while (start > 0 && (Character.isJavaIdentifierPart(text.charAt(start - 1)))) {
				start--;
			}
			// Lower-casing both sides makes the match case-insensitive, so "cu" matches
			// "CUSTOMER"; an empty prefix matches every label.
			String prefix = text.substring(start, offset).toLowerCase();
			List<ICompletionProposal> proposals = new ArrayList<>();
			// Each proposal replaces the typed word, offset - start characters from start, with
			// the full label.
			add(((ISQLEditorInput) getEditorInput()).getDictionary().getItems(), prefix, start, offset - start, proposals);
			return proposals.toArray(new ICompletionProposal[0]);
		}

		private void add(List<ISQLDictionary.Item> items, String prefix, int start, int length, List<ICompletionProposal> into) {
			for (ISQLDictionary.Item i : items) {
				if (i.getLabel().toLowerCase().startsWith(prefix)) {
					// The cursor goes to the end of the inserted label: "cu" replaced by
					// "CUSTOMER" leaves it 8 characters after start.
					into.add(new CompletionProposal(i.getLabel(), start, length, i.getLabel().length()));
				}
				// Children are searched whether or not their parent matched, so a matching child
				// under a non-matching item is still offered, and a label found in several places
				// is offered once per place.
				add(i.getChildren(), prefix, start, length, into);
			}
		}

		@Override
		public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
			return null;
		}

		@Override
		public char[] getCompletionProposalAutoActivationCharacters() {
			// With no auto-activation characters, proposals appear only when the command is
			// invoked.
			return null;
		}

		@Override
		public char[] getContextInformationAutoActivationCharacters() {
			return null;
		}

		@Override
		public String getErrorMessage() {
			return null;
		}

		@Override
		public IContextInformationValidator getContextInformationValidator() {
			return null;
		}
	}
}
