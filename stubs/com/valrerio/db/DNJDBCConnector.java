/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.db;

import java.sql.Connection;

/**
 * A pooled JDBC connection; closing it closes the connection.
 */
public class DNJDBCConnector implements Connector {
	private Connection con;

	public DNJDBCConnector(Connection con) {
		this.con = con;
	}

	public Connection getCon() {
		return con;
	}
}
