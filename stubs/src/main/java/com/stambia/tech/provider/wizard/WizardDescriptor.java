// Stands in for the host designer: the pages a technology adds to a wizard, as a level hint gives them (XML, JAXB).
package com.stambia.tech.provider.wizard;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/** {@code <wizard><page class="a.PageClass"/>...</wizard>}: the pages in order. */
@XmlRootElement(name = "wizard")
@XmlAccessorType(XmlAccessType.FIELD)
public class WizardDescriptor {

	@XmlElement(name = "page")
	private List<WizardPageDescriptor> pages = new ArrayList<WizardPageDescriptor>();

	public List<WizardPageDescriptor> getPages() {
		return pages;
	}

	/** One page: the class of its IMdWizardPage. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class WizardPageDescriptor {

		@XmlAttribute(name = "class")
		private String pageClass;

		public String getPageClass() {
			return pageClass;
		}
	}
}
