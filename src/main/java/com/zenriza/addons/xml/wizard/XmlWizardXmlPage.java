/*
 * Lets the user give the XML file to reverse by typing or browsing. The two listeners set xmlFile,
 * the page counts as complete only when it names an existing regular file, and Next always leads
 * to the selective page.
 */
package com.zenriza.addons.xml.wizard;

import com.zenriza.addons.Messages;
import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.ui.out.qa.InternalIdentifier;

import java.io.File;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class XmlWizardXmlPage extends WizardPage {

	/**
	 * Written by both listeners; null means the current path did not resolve to a file.
	 */
	File xmlFile;

	final XmlWizard wizard;

	XmlWizardXmlPage(XmlWizard wizard, String pageName) {
		super(pageName);
		this.wizard = wizard;
	}

	final void updateErrorMessage() {
		// Shows the hint text as an error while no usable file is given, and clears it otherwise.
		if (!isPageComplete()) {
			setErrorMessage(Messages.XmlWizard_19);
		} else {
			setErrorMessage(null);
		}
	}

	@Override
	public IWizardPage getNextPage() {
		return wizard.selectivePage;
	}

	@Override
	public boolean isPageComplete() {
		// A missing path, a missing file or a directory all leave the page incomplete.
		if (xmlFile != null && xmlFile.exists() && xmlFile.isFile()) {
			return true;
		}
		return false;
	}

	public void createControl(Composite parent) {
		final ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
		Composite main = new Composite(scrolled, SWT.NONE);
		main.setLayout(new GridLayout());
		((GridLayout) main.getLayout()).verticalSpacing = 25;
		Label l = new Label(main, SWT.WRAP);
		l.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		l.setText(Messages.XmlWizard_20);
		Composite group = new Composite(main, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginWidth = 0;
		gl.marginHeight=0;
		group.setLayout(gl);
		group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		l = new Label(group, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.XmlWizard_21);
		final Text xmlPath = new Text(group, SWT.BORDER);
		xmlPath.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		xmlPath.setData("qa", InternalIdentifier.XML_WIZARD_TEXT_DEFAULT_XML_FILE.getId()); //$NON-NLS-1$

		Button b = new Button(group, SWT.PUSH);
		b.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
		b.setText("..."); //$NON-NLS-1$
		b.setData("qa", InternalIdentifier.XML_WIZARD_BUTTON_BROWSE_DEFAULT_XML_FILE.getId()); //$NON-NLS-1$
		b.setToolTipText(Messages.XmlWizard_23);

		ScrolledCompositeWizardHelper.adaptToContent(scrolled, main);
		setControl(scrolled);
		// Listeners are attached before the initial setText, so the stored path is resolved when
		// the page opens and the page state matches it.
		xmlPath.addModifyListener(new XmlWizardXmlPathListener(this, xmlPath));
		b.addSelectionListener(new XmlWizardBrowseListener(this, xmlPath));
		xmlPath.setText(wizard.getControler().getBean().getXmlPath());
	}
}
