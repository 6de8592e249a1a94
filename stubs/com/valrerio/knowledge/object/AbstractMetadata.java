/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.object;

import com.valrerio.knowledge.pool.IDNObjectPool;
import com.valrerio.knowledge.storager.DNObjectStorager;

import java.util.List;

/**
 * What the server knows of one object type: its number, its class, its pool and storage.
 */
public abstract class AbstractMetadata {
	public abstract String getTableName();

	public abstract List getPrimaryFields();

	public abstract List getAllFields();

	public abstract Class getDNObjectClass();

	public abstract int getIdentify();

	public abstract IDNObjectPool getObjectPool();

	public abstract DNObjectStorager getStorager();
}
