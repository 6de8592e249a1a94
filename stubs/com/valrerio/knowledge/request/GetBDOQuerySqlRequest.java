/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.request;

import com.valrerio.knowledge.object.DNParameter;

/**
 * Asks the server for a BDO's SQL.
 */
public class GetBDOQuerySqlRequest {
	private String bdoName;
	private int dnObjectType;
	private DNParameter[] extraParams;

	public String getBdoName() {
		return bdoName;
	}

	public void setBdoName(String bdoName) {
		this.bdoName = bdoName;
	}

	public void setDnObjectType(int dnObjectType) {
		this.dnObjectType = dnObjectType;
	}

	public DNParameter[] getExtraParams() {
		return extraParams;
	}

	public void setExtraParams(DNParameter[] extraParams) {
		this.extraParams = extraParams;
	}
}
