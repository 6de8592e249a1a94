/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.request;

import com.valrerio.bdo.FilterListProcess;
import com.valrerio.knowledge.object.DNParameter;

/**
 * Asks the server to run a BDO.
 */
public class ExecuteBDORequest {
	private String bdoName;
	private int dnObjectType;
	private int fetchCount = -1;
	private boolean needFieldInfo;
	private int cacheId;
	private FilterListProcess[] processes;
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

	public int getFetchCount() {
		return fetchCount;
	}

	public void setFetchCount(int fetchCount) {
		this.fetchCount = fetchCount;
	}

	public void setNeedFieldInfo(boolean needFieldInfo) {
		this.needFieldInfo = needFieldInfo;
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}

	public FilterListProcess[] getProcesses() {
		return processes;
	}

	public void setProcesses(FilterListProcess[] processes) {
		this.processes = processes;
	}

	public DNParameter[] getExtraParams() {
		return extraParams;
	}

	public void setExtraParams(DNParameter[] extraParams) {
		this.extraParams = extraParams;
	}
}
