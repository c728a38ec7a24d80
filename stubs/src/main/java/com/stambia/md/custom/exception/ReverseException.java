// Stands in for the host designer's reverse framework (com.stambia.md.custom).
package com.stambia.md.custom.exception;

/** Failure of a reverse or of the merge of its result. */
public class ReverseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReverseException(String message) {
		super(message);
	}

	public ReverseException(Throwable cause) {
		super(cause);
	}

	public ReverseException(String message, Throwable cause) {
		super(message, cause);
	}
}
