/*
 * Sets up the source viewer for the XML editor. It reports no content types, keeps the inherited
 * formatter, and returns a presentation reconciler with nothing registered on it, so the viewer
 * adds no colouring of its own. It also hands out one lazily created double-click strategy.
 */
package com.zenriza.file.xml.editor;

import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

public class XMLConfiguration extends SourceViewerConfiguration {

  private XMLDoubleClickStrategy doubleClickStrategy;
  private ContentAssistant       assistant;

  public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
    return new String[0];
  }

  public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
    // The strategy is created on the first request and then returned for every content type the
    // viewer asks about.
    if (doubleClickStrategy == null) {
      doubleClickStrategy = new XMLDoubleClickStrategy();
    }
    return doubleClickStrategy;
  }

  @Override
  public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {
    return super.getContentFormatter(sourceViewer);
  }

  public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
    PresentationReconciler reconciler = new PresentationReconciler();

    return reconciler;
  }
}
