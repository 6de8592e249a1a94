/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.db.pool;

import java.util.Properties;

/**
 * The pool of one business connection: where it connects and as whom.
 */
public class DBConnPool {
	private Properties settings;

	public DBConnPool(Properties settings) {
		this.settings = settings;
	}

	Properties getSettings() {
		return settings;
	}
}
