/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.db.pool;

/**
 * The pool cannot give a connection.
 */
public class DBPoolException extends Exception {
	private static final long serialVersionUID = 1L;

	public DBPoolException(String message) {
		super(message);
	}
}
