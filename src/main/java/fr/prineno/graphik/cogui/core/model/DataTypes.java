/*
 * Lists the datatype names a literal concept may carry and checks names against them.
 */
package fr.prineno.graphik.cogui.core.model;

import java.util.Arrays;

/**
 * The datatypes a literal concept may carry.
 */
public class DataTypes {

	protected String[] dataTypes = { "string", "boolean", "int", "long", "float", "double", "decimal",
			"integer", "date", "time", "dateTime", "anyURI" };

	public boolean isDataType(String type) {
		// An exact, case-sensitive match found by linear scan.
		return Arrays.asList(dataTypes).contains(type);
	}

	public String[] getDataTypes() {
		return dataTypes.clone();
	}
}
