// Stands in for the host designer: a wizard page a technology contributes to a metadata wizard.
package com.stambia.tech.provider.wizard;

/**
 * A page named by a {@link WizardDescriptor.WizardPageDescriptor}: a JFace wizard page with a
 * public (MdNode, WizardPageDescriptor) constructor, working on that node.
 */
public interface IMdWizardPage {
}
