package com.zenriza.runtime.json;

/**
 * One event of a JSON document read in document order by {@link JsonEventReader}.
 * MEMBER carries the decoded member name, STRING the decoded string, VALUE the literal text of a
 * number, true, false or null.
 */
public class JSonEvent {

	public enum Type {
		START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, MEMBER, STRING, VALUE
	}

	private final Type type;
	private final String name;

	public JSonEvent(Type type, String name) {
		this.type = type;
		this.name = name;
	}

	public Type getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name == null ? type.name() : type + "(" + name + ")";
	}
}
