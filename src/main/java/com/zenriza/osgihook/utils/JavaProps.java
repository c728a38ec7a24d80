package com.zenriza.osgihook.utils;

/** Names of the Java (framework or system) properties the runtime reads. */
public final class JavaProps {

	/** The runtime home folder, holding properties/engineParameters.xml. */
	public static final String RUNTIME_HOME = "zenriza.runtime.home";

	private JavaProps() {
	}
}
