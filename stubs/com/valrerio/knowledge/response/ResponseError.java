/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.response;

/**
 * The error part of a response; type 0 means no error.
 */
public class ResponseError {
	private int errorType;
	private String errorInfo;

	public ResponseError(int errorType, String errorInfo) {
		this.errorType = errorType;
		this.errorInfo = errorInfo;
	}

	public int getErrorType() {
		return errorType;
	}

	public String getErrorInfo() {
		return errorInfo;
	}
}
