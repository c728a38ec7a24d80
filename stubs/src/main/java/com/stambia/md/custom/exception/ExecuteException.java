// Stands in for the host designer's reverse framework (com.stambia.md.custom).
package com.stambia.md.custom.exception;

/** Failure of a node action ({@link com.stambia.md.custom.IExecute}). */
public class ExecuteException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExecuteException(String message) {
		super(message);
	}

	public ExecuteException(Throwable cause) {
		super(cause);
	}

	public ExecuteException(String message, Throwable cause) {
		super(message, cause);
	}
}
