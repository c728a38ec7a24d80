// Stands in for the host designer: a user-defined function as the registry knows it.
package com.semarchy.xdi.designer.core.services.registry;

import java.util.Objects;

/** A function of a function library: found by its key, registered by the file that provides it. */
public class UDF {

	/** What a function is called by: the library's prefix and the function's name. */
	public static class UDFKey {
		private final String prefix;
		private final String name;

		public UDFKey(String prefix, String name) {
			this.prefix = prefix;
			this.name = name;
		}

		public String getPrefix() {
			return prefix;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof UDFKey && Objects.equals(prefix, ((UDFKey) o).prefix) && Objects.equals(name, ((UDFKey) o).name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(prefix, name);
		}
	}

	/** Who registered the function: the id of the metadata file holding its library. */
	public static class RegistrationKey {
		private final String providerFileID;

		public RegistrationKey(String providerFileID) {
			this.providerFileID = providerFileID;
		}

		public String getProviderFileID() {
			return providerFileID;
		}
	}

	private final UDFKey key;
	private final RegistrationKey registrationKey;

	public UDF(UDFKey key, RegistrationKey registrationKey) {
		this.key = key;
		this.registrationKey = registrationKey;
	}

	public UDFKey getKey() {
		return key;
	}

	public RegistrationKey getRegistrationKey() {
		return registrationKey;
	}
}
