/*
 * Holds one field's metadata in public fields and lets callers read or write each one by a
 * Property key as text. getPropertyValueAsString turns the numeric fields into strings and gives
 * null where a value is unset. updateProperty parses text back into numbers, so non-numeric input
 * for SIZE, PHYSICAL_SIZE, DECIMAL or POSITION throws NumberFormatException to the caller.
 */
package com.zenriza.file;

public class FieldDescriptor {
	public enum Property {
		NAME, PHYSICAL_NAME, SIZE, PHYSICAL_SIZE, TYPE, DECIMAL, FORMAT, DESCRIPTION, BYTE_ORDER, GROUPING_SEPARATOR, POSITION;
	}

	public String	name;
	public String	physicalName;
	public Integer	size;
	public Integer	physicalSize;
	public String	type;
	public Integer	decimal;
	public String	format;
	public String	description;
	public String	byteOrder;
	public String	groupingSeparator;
	/**
	 * -1 marks an unset position, which reads back as null.
	 */
	public int		position	= -1;
	/**
	 * Cleared only when NAME is set through updateProperty; assigning name directly leaves it
	 * true.
	 */
	public boolean	noName		= true;

	public String getPropertyValueAsString(Property prop) {
		String value = null;
		switch (prop) {
			case NAME:
				value = name;
				break;
			case PHYSICAL_NAME:
				value = physicalName;
				break;
			case SIZE:
				try {
					// Unboxing a null size throws NullPointerException, which the catch turns into
					// a null result.
					value = Integer.toString(size);
				}
				catch (Exception ex) {
					value = null;
				}
				break;
			case PHYSICAL_SIZE:
				try {
					value = Integer.toString(physicalSize);
				}
				catch (Exception ex) {
					value = null;
				}
				break;
			case TYPE:
				value = type;
				break;
			case DECIMAL:
				try {
					value = Integer.toString(decimal);
				}
				catch (Exception e) {
					value = null;
				}
				break;
			case FORMAT:
				value = format;
				break;
			case DESCRIPTION:
				value = description;
				break;
			case BYTE_ORDER:
				value = byteOrder;
				break;
			case GROUPING_SEPARATOR:
				value = groupingSeparator;
				break;
			case POSITION:
				// A position of 0 gives "0"; -1 gives null.
				if (position > -1) {
					value = Integer.toString(position);
				}
				break;
		}
		return value;
	}

	public void updateProperty(Property property, String value) {
		switch (property) {
			case NAME:
				name = value;
				noName = false;
				break;
			case PHYSICAL_NAME:
				physicalName = value;
				break;
			case SIZE:
				// "12" becomes 12; a null or "abc" value throws instead of clearing the field.
				size = Integer.valueOf(value);
				break;
			case PHYSICAL_SIZE:
				physicalSize = Integer.valueOf(value);
				break;
			case TYPE:
				type = value;
				break;
			case FORMAT:
				format = value;
				break;
			case DESCRIPTION:
				description = value;
				break;
			case BYTE_ORDER:
				byteOrder = value;
				break;
			case GROUPING_SEPARATOR:
				groupingSeparator = value;
				break;
			case DECIMAL:
				decimal = Integer.valueOf(value);
				break;
			case POSITION:
				// Passing "-1" puts the position back to unset.
				position = Integer.valueOf(value);
				break;
		}
	}
}
