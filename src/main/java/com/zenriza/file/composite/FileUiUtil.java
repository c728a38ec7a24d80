package com.zenriza.file.composite;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;

/**
 * File GUI related utilities.
 */
public class FileUiUtil
{
    private static Font font = null;

    /**
     * Returns the JFace text font.
     * 
     * @return {@code Font} the font.
     */
    public static Font getTextFont() 
    {
        // Fetched once and shared by all previews. The font belongs to the JFace registry, so it
        // is never disposed here.
        if( font == null )
        { 
            font = JFaceResources.getFont( JFaceResources.TEXT_FONT );
        }
        return font;
    }
}
