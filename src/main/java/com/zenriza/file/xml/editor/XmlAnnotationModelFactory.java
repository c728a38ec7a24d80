/*
 * Gives every file buffer a new, empty AnnotationModel, whatever its location. That plain model
 * type is what lets the XML editor clear old validation markers with removeAllAnnotations.
 */
package com.zenriza.file.xml.editor;

import org.eclipse.core.filebuffers.IAnnotationModelFactory;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;

public class XmlAnnotationModelFactory implements IAnnotationModelFactory {

  /*
   * (non-Javadoc)
   *
   * @see
   * org.eclipse.core.filebuffers.IAnnotationModelFactory#createAnnotationModel(org.eclipse.core.runtime.IPath)
   */
  @Override
  public IAnnotationModel createAnnotationModel(IPath location) {
    return new AnnotationModel();
  }

}
