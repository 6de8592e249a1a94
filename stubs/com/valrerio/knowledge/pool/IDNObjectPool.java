/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.pool;

/**
 * A pool of server objects of one type.
 */
public interface IDNObjectPool {
}
