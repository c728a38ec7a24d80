/*
 * Loads this package's localized strings; NLS fills each public static field from the bundle entry
 * with the same name.
 */
package com.zenriza.jdbc.editor;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME = "com.zenriza.jdbc.editor.messages"; //$NON-NLS-1$
  public static String        JdbcEditConnection_0;

  static {
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {
  }
}
