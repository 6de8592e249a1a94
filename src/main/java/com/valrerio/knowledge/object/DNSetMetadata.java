/*
 * Supplies the metadata the object layer uses for sets. It pairs GeneralSet with the shared
 * DNSetPool instance and a new DNSetStorager on each call.
 */
package com.valrerio.knowledge.object;

import com.valrerio.knowledge.pool.DNSetPool;
import com.valrerio.knowledge.pool.IDNObjectPool;
import com.valrerio.knowledge.storager.DNObjectStorager;
import com.valrerio.knowledge.storager.DNSetStorager;

import java.util.List;

/**
 *    元数据(DNSet)
 */
class DNSetMetadata extends AbstractMetadata {

	public DNSetMetadata() {
	}

	public String getTableName() {
		// This returns null, as do both field lists, so callers must handle null here rather than
		// an empty list.
		return null;
	}

	public List getPrimaryFields() {
		return null;
	}

	public List getAllFields() {
		return null;
	}

	public Class getDNObjectClass() {
		return GeneralSet.class;
	}

	public int getIdentify() {
		return 64;
	}

	public IDNObjectPool getObjectPool() {
		return DNSetPool.getInstance();
	}

	public DNObjectStorager getStorager() {
		return new DNSetStorager();
	}
}
