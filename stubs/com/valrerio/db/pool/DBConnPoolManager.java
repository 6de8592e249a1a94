/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.db.pool;

import com.valrerio.db.Connector;
import com.valrerio.db.DNJDBCConnector;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens plain JDBC connections. The settings of the pool key "volume.conn" are the properties
 * "volume.conn.url", "volume.conn.user" and "volume.conn.password", read from the system
 * properties, else from the properties file that the system property "dnset.db" names.
 */
public class DBConnPoolManager {
	private static final DBConnPoolManager instance = new DBConnPoolManager();

	public static DBConnPoolManager getInstance() {
		return instance;
	}

	public static String generateBusinessPoolKey(String volume, String connName) {
		return volume + "." + connName;
	}

	/**
	 * The url, user and password of a pool key, or null when no url is set.
	 */
	public static Properties settings(String key) {
		Properties file = new Properties();
		String path = System.getProperty("dnset.db");
		if (path != null) {
			try {
				InputStream in = new FileInputStream(path);
				try {
					file.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String url = System.getProperty(key + ".url", file.getProperty(key + ".url"));
		if (url == null) {
			return null;
		}
		Properties returnMe = new Properties();
		returnMe.setProperty("url", url);
		returnMe.setProperty("user", System.getProperty(key + ".user", file.getProperty(key + ".user", "")));
		returnMe.setProperty("password", System.getProperty(key + ".password", file.getProperty(key + ".password", "")));
		return returnMe;
	}

	public DBConnPool getPool(String key) throws DBPoolException {
		Properties settings = settings(key);
		if (settings == null) {
			throw new DBPoolException("no connection settings for " + key);
		}
		return new DBConnPool(settings);
	}

	public Connector getConnection(String key, DBConnPool pool, boolean flag)
			throws SQLException, DBPoolException {
		Properties settings = pool.getSettings();
		return new DNJDBCConnector(DriverManager.getConnection(settings.getProperty("url"),
				settings.getProperty("user"), settings.getProperty("password")));
	}
}
