/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.config;

/**
 * What the server calls on a module's configuration.
 */
public interface ConfigOperation {
	void load(String path);

	void save(String path);
}
