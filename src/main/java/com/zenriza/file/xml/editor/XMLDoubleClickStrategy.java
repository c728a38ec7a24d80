/*
 * Handles a double-click within the caret's line. It first looks back from the caret for an
 * unclosed quote and, if a closing quote follows later on the line, selects the text between them.
 * Otherwise it widens the selection over word characters on both sides. An offset outside the
 * document ends the handling with nothing selected.
 */
package com.zenriza.file.xml.editor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

/**
 * Selects the quoted value, or else the word (tag or attribute name), under the caret.
 */
public class XMLDoubleClickStrategy implements ITextDoubleClickStrategy {

  @Override
  public void doubleClicked(ITextViewer viewer) {
    int pos = viewer.getSelectedRange().x;
    IDocument doc = viewer.getDocument();
    try {
      int lineStart = doc.getLineOffset(doc.getLineOfOffset(pos));
      int lineEnd = lineStart + doc.getLineLength(doc.getLineOfOffset(pos));
      // a quote before the caret on the line, not closed before it, opens a quoted value
      int start = pos - 1;
      // The scan also stops at '<' or '>', so only a quote after the nearest tag bracket can open
      // the value.
      while (start >= lineStart && doc.getChar(start) != '"' && doc.getChar(start) != '<' && doc.getChar(start) != '>') {
        start--;
      }
      if (start >= lineStart && doc.getChar(start) == '"' && isOpeningQuote(doc, lineStart, start)) {
        int end = pos;
        while (end < lineEnd && doc.getChar(end) != '"') {
          end++;
        }
        if (end < lineEnd) {
          viewer.setSelectedRange(start + 1, end - start - 1);
          return;
        }
      }
      start = pos;
      while (start > lineStart && isWordPart(doc.getChar(start - 1))) {
        start--;
      }
      int end = pos;
      while (end < lineEnd && isWordPart(doc.getChar(end))) {
        end++;
      }
      viewer.setSelectedRange(start, end - start);
    } catch (BadLocationException e) {
      // nothing selected
    }
  }

  private static boolean isOpeningQuote(IDocument doc, int lineStart, int quote) throws BadLocationException {
    int count = 0;
    for (int i = lineStart; i < quote; i++) {
      if (doc.getChar(i) == '"') {
        count++;
      }
    }
    // An even count means the quote opens a value: in a="x" b="y", the quote before y has two
    // quotes before it, so it opens.
    return count % 2 == 0;
  }

  private static boolean isWordPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':';
  }
}
