/*
 * Colours one line of XML at a time for a StyledText widget, scanning characters left to right
 * with no memory of earlier lines. From each '<' up to the first whitespace gets the tag colour,
 * the rest of the tag up to '>' gets the string colour, and '>' itself is tag-coloured. Text
 * outside tags gets no colour. Colours are looked up through Activator.getDefault().getColor on
 * each use and compared by identity, so the scan relies on that call returning the same object for
 * the same key.
 */
package com.zenriza.file.xml.editor;

import com.zenriza.ui.custom.out.Activator;

import java.util.Vector;

import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

public class XmlTextListener implements LineStyleListener {

  // Colours tag names and the attribute part of tags on each line
  @Override
  public void lineGetStyle(LineStyleEvent event) {
    Vector<StyleRange> styles = new Vector<StyleRange>();
    int startPos;

    Color current = null;

    // True only between a '<' and the next '>'. Outside a tag, current is reset to null.
    boolean withinTag = false;

    startPos = 0;
    for (int i = 0; i < event.lineText.length(); i++) {
      char c = event.lineText.charAt(i);
      if (c == '<') {
        current = Activator.getDefault().getColor(ColorManager.TAG);
        startPos = i;
        withinTag = true;
      } else if (c == '>') {

        // Reached with the string colour after whitespace was seen: the attribute part runs up to
        // but not including '>', and '>' gets its own one-character tag range. For <a b='1'> that
        // gives <a, then b='1' with its leading space, then >. The branch is also taken for a '>'
        // with no '<' before it on the line: the text from startPos gets a range with no colour,
        // and '>' is still tag-coloured.
        if (current != Activator.getDefault().getColor(ColorManager.TAG)) {
          styles.add(new StyleRange(event.lineOffset + startPos, i - startPos, current, null));
          current = Activator.getDefault().getColor(ColorManager.TAG);
          startPos = i;
          styles.add(new StyleRange(event.lineOffset + startPos, 1, Activator.getDefault().getColor(ColorManager.TAG), null));
        } else {
          // No whitespace since '<', so the whole tag including both brackets is one tag-coloured
          // range; <a> gives one range of length 3.
          styles.add(new StyleRange(event.lineOffset + startPos, i - startPos + 1, Activator.getDefault().getColor(
              ColorManager.TAG), null));
        }

        withinTag = false;
      } else {

        if (withinTag) {
          // Only the first whitespace in a tag switches colour, since current is no longer the tag
          // colour afterwards. A tag still open at the end of the line adds no range for its
          // remaining text; for example <abc adds nothing.
          if (Character.isWhitespace(c) && current == Activator.getDefault().getColor(ColorManager.TAG)) {
            styles.add(new StyleRange(event.lineOffset + startPos, i - startPos, current, null));
            current = Activator.getDefault().getColor(ColorManager.STRING);
            startPos = i;
          }

        } else {
          current = null;
        }

      }
    }

    event.styles = new StyleRange[styles.size()];
    styles.copyInto(event.styles);
  }
}
