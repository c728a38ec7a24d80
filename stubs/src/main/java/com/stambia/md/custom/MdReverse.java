// Stands in for the host designer's reverse framework (com.stambia.md.custom).
package com.stambia.md.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;

import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ReverseException;

/**
 * The reverse method of a technology (named by the tech's reverse attribute, made by
 * {@link ReverseUtil#retrieveMethod(MdNode)}): lists the objects of a source and turns a selection
 * of them into detached nodes. Options are string properties; listeners follow the progress.
 */
public abstract class MdReverse {

	private final Properties properties = new Properties();
	private final List<ReverseListener> listeners = new ArrayList<ReverseListener>();
	private IProgressMonitor monitor;

	public abstract void setNode(MdNode node);

	public abstract void setConnection(Object connection) throws ReverseException;

	public abstract void setConf(String conf);

	/** Releases the reverse's resources (for JDBC, the connection too). */
	public abstract void close();

	public abstract AttributeRefResolver getAttributeRefResolver();

	/** Names of the objects of that type (a level or attribute code) the source offers. */
	public abstract List<String> getChildren(String type, String parentName, String nameFilter, String... typesFilter)
			throws ReverseException;

	/** Detached nodes for the selected objects (MdNodes naming them by defType and name). */
	public abstract List<MdNode> doReverse(Object[] selectedChildren) throws ReverseException;

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public Properties getProperties() {
		return properties;
	}

	public void addReverseListener(ReverseListener listener) {
		listeners.add(listener);
	}

	public void setProgressMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	protected boolean isCanceled() {
		return monitor != null && monitor.isCanceled();
	}

	protected void fireReverseStarted(Object[] selection, String type) throws ReverseException {
		for (ReverseListener l : listeners) {
			l.reverseStart(new ReverseEvent(type, selection, monitor));
		}
	}

	protected void fireObjectReverseStarted(String name, String type) throws ReverseException {
		for (ReverseListener l : listeners) {
			l.objectReverseStart(new ReverseEvent(type, name, monitor));
		}
	}

	protected void fireObjectReverseEnded(String name, String type) throws ReverseException {
		for (ReverseListener l : listeners) {
			l.objectReverseEnd(new ReverseEvent(type, name, monitor));
		}
	}
}
