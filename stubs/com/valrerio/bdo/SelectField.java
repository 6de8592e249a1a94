/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.bdo;

/**
 * One column a filter process selects.
 */
public class SelectField {
	private String fieldName;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
