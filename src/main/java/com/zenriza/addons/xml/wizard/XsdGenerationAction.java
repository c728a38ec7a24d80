/*
 * Runs as a metadata action on a node. It configures an XsdFromXmlWizard with the node and the
 * configuration string, shows it in a wizard dialog, and returns null. The dialog subclass hides
 * Cancel and relabels Finish as Close, so the user leaves through a single button.
 */
package com.zenriza.addons.xml.wizard;

import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.exception.ExecuteException;

import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class XsdGenerationAction implements IExecute {

  @Override
  public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
    // The object must be an MdNode; any other type makes this cast throw ClassCastException.
    MdNode node = (MdNode)object;
    
    XsdFromXmlWizard wizard = new XsdFromXmlWizard();
    wizard.setConfiguration(configuration);
    wizard.setNode(node);
    WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard) {
      
      @Override
      protected void createButtonsForButtonBar(Composite parent) {
        // The buttons exist only after the superclass creates them, so the Cancel and Finish
        // buttons are changed after that call.
        super.createButtonsForButtonBar(parent);
        this.getButton(IDialogConstants.CANCEL_ID).setVisible(false);
        this.getButton(IDialogConstants.FINISH_ID).setText(IDialogConstants.CLOSE_LABEL);
      }
      
    };
    
    // The minimum size of 600 by 400 pixels keeps the wizard pages from opening too small.
    dialog.setMinimumPageSize(600, 400);

    dialog.open();
    
    return null;
  }

}
