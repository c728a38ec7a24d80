// Stands in for the host designer: the registry service, read from the function libraries of the metadata files.
package com.semarchy.xdi.designer.core.services.registry;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

import com.semarchy.xdi.designer.core.services.IRegistryService;
import com.stambia.md.MdNode;
import com.stambia.md.util.StbMdResourceImpl;

/**
 * Knows UDFs only: each function of a function library that has a prefix, registered by the file
 * of its library. The files are the open metadata files (as they are in memory) and the other
 * metadata files of their folders (as saved), the folder being the stand-in's workspace. Read
 * again on each search, so saved and edited libraries count at once.
 */
public class RegistryService implements IRegistryService {

	private static final String LIBRARY = "com.stambia.function.library";
	private static final String FUNCTION = "com.stambia.function.function";

	@Override
	public <T> IRegistry<T> getRegistry(Class<T> type) {
		return matcher -> {
			List<T> found = new ArrayList<T>();
			if (type == UDF.class) {
				for (UDF u : udfs()) {
					if (matcher.match(u.getKey())) {
						found.add(type.cast(u));
					}
				}
			}
			return found;
		};
	}

	private static List<UDF> udfs() {
		Map<String, Resource> files = new LinkedHashMap<String, Resource>();
		for (StbMdResourceImpl r : StbMdResourceImpl.opened()) {
			files.put(r.getId(), r);
		}
		for (Resource open : new ArrayList<Resource>(files.values())) {
			File[] beside = open.getURI().isFile() ? new File(open.getURI().toFileString()).getParentFile().listFiles() : null;
			for (File f : beside == null ? new File[0] : beside) {
				URI uri = URI.createFileURI(f.getAbsolutePath());
				if (f.getName().endsWith(".md") && !files.containsKey(StbMdResourceImpl.fileId(uri))) {
					Resource saved = new XMIResourceImpl(uri);
					try {
						saved.load(null);
					} catch (Exception e) {
						continue; // not a metadata file
					}
					files.put(StbMdResourceImpl.fileId(uri), saved);
				}
			}
		}
		List<UDF> result = new ArrayList<UDF>();
		for (Map.Entry<String, Resource> file : files.entrySet()) {
			for (TreeIterator<EObject> it = file.getValue().getAllContents(); it.hasNext();) {
				EObject o = it.next();
				if (o instanceof MdNode && LIBRARY.equals(((MdNode) o).getDefType())) {
					String prefix = ((MdNode) o).getAttributeValueByShortCode("prefix");
					for (MdNode f : ((MdNode) o).getNodeByCode(FUNCTION)) {
						if (prefix != null && !prefix.isEmpty()) {
							result.add(new UDF(new UDF.UDFKey(prefix, f.getName()), new UDF.RegistrationKey(file.getKey())));
						}
					}
					it.prune();
				}
			}
		}
		return result;
	}
}
