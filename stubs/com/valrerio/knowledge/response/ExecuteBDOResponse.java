/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.response;

/**
 * The rows a BDO gave.
 */
public class ExecuteBDOResponse {
	private String[][] rowData;
	private ResponseError error;

	public ExecuteBDOResponse(String[][] rowData, ResponseError error) {
		this.rowData = rowData;
		this.error = error;
	}

	public String[][] getRowData() {
		return rowData;
	}

	public ResponseError getError() {
		return error;
	}
}
