/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.request;

import com.valrerio.knowledge.object.DNParameter;
import com.valrerio.knowledge.storager.Condition;

/**
 * Asks for the server's objects of one type, by name, condition or extra parameters.
 */
public class SelectDNObjectsRequest {
	private int dnObjectType;
	private String name;
	private Condition condition;
	private DNParameter[] extraParams;

	public int getDnObjectType() {
		return dnObjectType;
	}

	public void setDnObjectType(int dnObjectType) {
		this.dnObjectType = dnObjectType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public DNParameter[] getExtraParams() {
		return extraParams;
	}

	public void setExtraParams(DNParameter[] extraParams) {
		this.extraParams = extraParams;
	}
}
