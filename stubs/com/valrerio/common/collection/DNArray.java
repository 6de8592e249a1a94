/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.common.collection;

/**
 * An array of strings as the server sends it.
 */
public class DNArray {
	private String[] items;

	public String[] getItems() {
		return items;
	}

	public void setItems(String[] items) {
		this.items = items;
	}
}
