package com.zenriza.file.composite;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;

/**
 * File GUI related utilities.
 */
public class FileUiUtil
{
    private static Font _font = null;

    /**
     * Returns the font.
     * 
     * @return {@code Font} the font.
     */
    public static Font get_Font() 
    {
        // Fetched once and shared by all previews. The font belongs to the JFace registry, so it
        // is never disposed here.
        if( _font == null )
        { 
            _font = JFaceResources.getFont( JFaceResources.TEXT_FONT );
        }
        return _font;
    }
}
