// Stands in for the host designer's reverse framework (com.stambia.md.custom).
package com.stambia.md.custom;

import com.stambia.md.custom.exception.ReverseException;

/** Follows the progress of a reverse ({@link MdReverse#addReverseListener}). */
public interface ReverseListener {

	/** A reverse of the Object[] selection in event.data starts. */
	void reverseStart(ReverseEvent event) throws ReverseException;

	void objectReverseStart(ReverseEvent event) throws ReverseException;

	void objectReverseEnd(ReverseEvent event) throws ReverseException;
}
