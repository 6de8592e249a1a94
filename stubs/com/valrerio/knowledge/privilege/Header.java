/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.privilege;

/**
 * 调用者的请求头: 目标卷
 */
public class Header {
	private String targetVolume;

	public Header(String targetVolume) {
		this.targetVolume = targetVolume;
	}

	public String getTargetVolume() {
		return targetVolume;
	}
}
