// Stands in for the host designer's reverse framework (com.stambia.md.custom).
package com.stambia.md.custom;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * What a reverse tells its listeners: the kind of object (objectType), the object's name or, when
 * a reverse starts, the Object[] selection (data), and the monitor of the run (may be null).
 */
public class ReverseEvent {

	public String objectType;
	public Object data;
	public IProgressMonitor monitor;

	public ReverseEvent(String objectType, Object data, IProgressMonitor monitor) {
		this.objectType = objectType;
		this.data = data;
		this.monitor = monitor;
	}
}
