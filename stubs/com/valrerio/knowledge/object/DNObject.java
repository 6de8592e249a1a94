/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.object;

/**
 * Base of the server's objects; the type of each comes from its metadata.
 */
public abstract class DNObject {
	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract AbstractMetadata fetchMetadata();
}
