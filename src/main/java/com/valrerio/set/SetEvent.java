/*
 * Pairs an event type code with the set it concerns; both are fixed at construction and only read
 * afterwards.
 */
package com.valrerio.set;

import com.valrerio.knowledge.object.GeneralSet;

/**
 * 集合变更事件: 100 刷新父集合, 200 和 300 清理静态集合及其父集合的缓存
 */
public class SetEvent {
	private int type;
	private GeneralSet set;

	public SetEvent(int type, GeneralSet set) {
		this.type = type;
		this.set = set;
	}

	public int getType() {
		return type;
	}

	public GeneralSet getSet() {
		return set;
	}
}
