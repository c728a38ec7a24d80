// Stands in for the host designer: only the busy signal of the generation service is used.
package com.semarchy.xdi.designer.core.services;

public interface IGenerationService {

	/** Thrown when the model synchronizer is busy and an evaluation cannot run now. */
	class SynchronizerBusyException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public SynchronizerBusyException(String message) {
			super(message);
		}
	}
}
