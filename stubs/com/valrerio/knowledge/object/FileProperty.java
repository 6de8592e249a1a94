/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.object;

import com.valrerio.knowledge.pool.IDNObjectPool;
import com.valrerio.knowledge.storager.DNObjectStorager;

import java.util.List;

/**
 * A node of the server's folder tree (type 21). The file type name "-" marks a folder.
 */
public class FileProperty extends DNObject {
	private String id;
	private String alias;
	private String parentId;
	private String fileTypeName;

	public FileProperty(String id, String name, String alias, String parentId, String fileTypeName) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.parentId = parentId;
		this.fileTypeName = fileTypeName;
	}

	public String getId() {
		return id;
	}

	public String getAlias() {
		return alias;
	}

	public String getParentId() {
		return parentId;
	}

	public String getFileTypeName() {
		return fileTypeName;
	}

	public AbstractMetadata fetchMetadata() {
		return new AbstractMetadata() {
			public String getTableName() {
				return null;
			}

			public List getPrimaryFields() {
				return null;
			}

			public List getAllFields() {
				return null;
			}

			public Class getDNObjectClass() {
				return FileProperty.class;
			}

			public int getIdentify() {
				return 21;
			}

			public IDNObjectPool getObjectPool() {
				return null;
			}

			public DNObjectStorager getStorager() {
				return null;
			}
		};
	}
}
