/*
 * Editor input for a local XML file that also carries an optional schema file and the topmost
 * metadata node above the launching node. It acts as its own IXsdProvider only when a schema file
 * was given. It also lets an editor attach one listener to the root node's xsdPath attribute.
 */
package com.zenriza.file.xml;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;

import java.io.File;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class XmlEditorInput extends FileStoreEditorInput implements IXsdProvider {

	private MdNode rootXmlMdNode;
	private Adapter xsdPathAdapter;
	private File xsdFile;

	public XmlEditorInput(IFileStore fileStore, MdNode mdNode,File xsdFile) {
		super(fileStore);
		if (mdNode != null) {
			// The loop climbs while the container is an MdNode; a null node leaves the root unset,
			// and adaptXsdPathAttribute then does nothing.
			while (mdNode.eContainer() instanceof MdNode) {
				mdNode = (MdNode) mdNode.eContainer();
			}
			rootXmlMdNode = mdNode;
		}
		this.xsdFile=xsdFile;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == IXsdProvider.class) {
			return xsdFile != null ? this : null;
		}
		return super.getAdapter(adapter);
	}

	public void adaptXsdPathAttribute(Adapter newAdapter) {
		if (rootXmlMdNode == null) {
			return;
		}

		Attribute xsdPathAttribute = rootXmlMdNode
				.getAttributeByXmlName("xsdPath");
		if (xsdPathAttribute == null) {
			return;
		}
		
		// At most one adapter stays attached: the previous one is removed first, and passing null
		// only detaches it.
		if (xsdPathAdapter != null) {
			xsdPathAttribute.eAdapters().remove(xsdPathAdapter);
		}
		if (newAdapter == null) {
			xsdPathAdapter = null;
		} else {
			xsdPathAdapter = newAdapter;
			xsdPathAttribute.eAdapters().add(xsdPathAdapter);
		}
	}

	@Override
	public File getXsdFile() {
		return xsdFile;
	}

}
