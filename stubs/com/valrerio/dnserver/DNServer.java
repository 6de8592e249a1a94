/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.dnserver;

/**
 * Gives the one service of the server.
 */
public class DNServer {
	private static final DNService service = new DNService();

	public static DNService getService() {
		return service;
	}
}
