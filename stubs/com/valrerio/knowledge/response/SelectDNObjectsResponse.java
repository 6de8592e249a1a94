/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.response;

import com.valrerio.knowledge.object.DNObject;

/**
 * The objects a SelectDNObjectsRequest found.
 */
public class SelectDNObjectsResponse {
	private DNObject[] items;
	private ResponseError error;

	public SelectDNObjectsResponse(DNObject[] items, ResponseError error) {
		this.items = items;
		this.error = error;
	}

	public DNObject[] getItems() {
		return items;
	}

	public int getItemCount() {
		return items == null ? 0 : items.length;
	}

	public ResponseError getError() {
		return error;
	}
}
