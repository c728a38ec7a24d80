package com.zenriza.file.xml.editor;

import org.eclipse.swt.graphics.RGB;

/**
 * Colour keys of the XML syntax colouring; the Color objects are cached per key by
 * com.zenriza.ui.custom.out.Activator.getColor, so the same key always gives the same instance.
 */
public class ColorManager {

  public static final RGB TAG    = new RGB(0, 0, 128);
  public static final RGB STRING = new RGB(0, 128, 0);
}
