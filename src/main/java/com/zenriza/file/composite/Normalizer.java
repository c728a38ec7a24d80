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
    static String normalize(String tmp)
    {
        int index = tmp.lastIndexOf( "." ); //$NON-NLS-1$
        int length = tmp.length() - index - 1;

        if( index > 0 && length <= 4 )
        {
            tmp = tmp.substring( 0, index );
        }

        if( tmp.substring( 0, 1 ).matches( "[0-9]" ) )
        {
            tmp = "A" + tmp; //$NON-NLS-1$
        }

        tmp = tmp.replace( " ", "_" ); //$NON-NLS-1$ //$NON-NLS-2$
        tmp = java.text.Normalizer.normalize( tmp, java.text.Normalizer.Form.NFD );
        tmp = tmp.replaceAll( "[^\\p{ASCII}]", "" ); //$NON-NLS-1$ // $NON-NLS-2$
        return tmp.replaceAll( "[^\\w]", "_" ); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
