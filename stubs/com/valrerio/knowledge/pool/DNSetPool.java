/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.pool;

/**
 * The server's shared pool of set objects.
 */
public class DNSetPool implements IDNObjectPool {
	private static final DNSetPool instance = new DNSetPool();

	public static DNSetPool getInstance() {
		return instance;
	}
}
