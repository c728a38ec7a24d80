/*
 * Holds the localized texts used by the XML wizard classes. The static initializer asks NLS to
 * fill each public static String field from the messages bundle, matching each bundle key to the
 * field of the same name, so a renamed field needs its key renamed too.
 */
package com.zenriza.addons.xml.wizard;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME = "com.zenriza.addons.xml.wizard.messages"; //$NON-NLS-1$
  public static String XmlWizardControler_11;
  public static String XmlWizardControler_14;
  public static String XmlWizardControler_15;
  public static String XmlWizardControler_16;
  public static String XmlWizardControler_6;
  public static String XsdFromXmlWizard_1;
  public static String XsdFromXmlWizard_10;
  public static String XsdFromXmlWizard_12;
  public static String XsdFromXmlWizard_13;
  public static String XsdFromXmlWizard_14;
  public static String XsdFromXmlWizard_15;
  public static String XsdFromXmlWizard_16;
  public static String XsdFromXmlWizard_18;
  public static String XsdFromXmlWizard_19;
  public static String XsdFromXmlWizard_2;
  public static String XsdFromXmlWizard_21;
  public static String XsdFromXmlWizard_22;
  public static String XsdFromXmlWizard_3;
  public static String XsdFromXmlWizard_4;
  public static String XsdFromXmlWizard_5;
  public static String XsdFromXmlWizard_6;
  public static String XsdFromXmlWizard_8;
  public static String XsdFromXmlWizard_9;
  
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Private so that no instance is created; callers only read the static fields.
   */
  private Messages() {
  }
}
