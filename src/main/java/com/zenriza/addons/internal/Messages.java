/*
 * Holds localized message strings that NLS.initializeMessages loads by field name from the
 * com.zenriza.addons.internal.messages bundle.
 */
package com.zenriza.addons.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME =  "com.zenriza.addons.internal.messages";	 //$NON-NLS-1$
    
	public static String ComponentExternalValueResolver_11;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
