package com.zenriza.file.xml.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenriza.ui.custom.out.Activator;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.graphics.Color;
import org.junit.jupiter.api.Test;

import sun.reflect.ReflectionFactory;

class XmlTextListenerTest {

  @Test
  void stylesTagNamesAttributesAndComments() throws Exception {
    // Only StyledText makes a LineStyleEvent (its constructor is not public); the listener reads lineText and lineOffset.
    LineStyleEvent event = (LineStyleEvent) ReflectionFactory.getReflectionFactory()
        .newConstructorForSerialization(LineStyleEvent.class, Object.class.getDeclaredConstructor()).newInstance();
    event.lineText = "<item id=\"1\">x</item> <!-- c -->";
    event.lineOffset = 100;
    new XmlTextListener().lineGetStyle(event);

    Color tag = Activator.getDefault().getColor(ColorManager.TAG);
    String styles = Arrays.stream(event.styles)
        .map(s -> s.start + "+" + s.length + (s.foreground == tag ? "T" : s.foreground == Activator.getDefault().getColor(ColorManager.STRING) ? "S" : "?"))
        .collect(Collectors.joining(" "));
    // "<item" tag, " id="1"" attributes, ">" tag, text unstyled, "</item>" tag, "<!--" tag, " c --" attributes colour, ">" tag
    assertEquals("100+5T 105+7S 112+1T 114+7T 122+4T 126+5S 131+1T", styles);
  }
}
