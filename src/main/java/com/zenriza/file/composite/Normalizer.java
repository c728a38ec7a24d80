package com.zenriza.file.composite;

/**
 * Turns a file name into a valid metadata name.
 */
@SuppressWarnings("PMD.ClassNamingConventions")
class Normalizer {

    /**
     * Constructor.
     */
    private Normalizer() { 
    }
    
    /**
     * Strips an extension of at most 4 characters after a non-leading dot, prefixes "A" before a
     * leading digit, drops accents, and maps other non-word characters to "_". For example, "1
     * été.csv" becomes "A1_ete".
     */
    static String normalize(String name)
    {
        int index = name.lastIndexOf( "." ); //$NON-NLS-1$
        int length = name.length() - index - 1;

        if( index > 0 && length <= 4 )
        {
            name = name.substring( 0, index );
        }

        if( name.substring( 0, 1 ).matches( "[0-9]" ) )
        {
            name = "A" + name; //$NON-NLS-1$
        }

        name = name.replace( " ", "_" ); //$NON-NLS-1$ //$NON-NLS-2$
        name = java.text.Normalizer.normalize( name, java.text.Normalizer.Form.NFD );
        name = name.replaceAll( "[^\\p{ASCII}]", "" ); //$NON-NLS-1$ // $NON-NLS-2$
        return name.replaceAll( "[^\\w]", "_" ); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
