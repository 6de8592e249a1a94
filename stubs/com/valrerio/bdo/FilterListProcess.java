/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.bdo;

/**
 * A process that keeps only the selected columns of a BDO's rows.
 */
public class FilterListProcess {
	private SelectField[] selects;

	public SelectField[] getSelects() {
		return selects;
	}

	public void setSelects(SelectField[] selects) {
		this.selects = selects;
	}
}
