/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.db;

/**
 * A connection handed out by the pool.
 */
public interface Connector {
}
