/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.db;

import com.valrerio.db.pool.DBConnPoolManager;

import java.util.Properties;

/**
 * Reads the connection settings of a volume's business connection.
 */
public class DBUtil {
	/**
	 * The url, user and password set for that volume and connection name, or null when none is
	 * set. The third argument is the kind of connection; only business connections ("0") exist
	 * here.
	 */
	public static Properties getConnectionInfo(String volume, String connName, String kind) {
		return DBConnPoolManager.settings(DBConnPoolManager.generateBusinessPoolKey(volume, connName));
	}
}
