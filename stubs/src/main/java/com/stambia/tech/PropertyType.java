// Stands in for the host designer's technology definitions (com.stambia.tech).
package com.stambia.tech;

/** Type of a technology property (the "type" of a property in a technology data file). */
public enum PropertyType {
	STRING, BOOLEAN, INTEGER, PASSWORD, REFERENCE, TEXT, FILE
}
