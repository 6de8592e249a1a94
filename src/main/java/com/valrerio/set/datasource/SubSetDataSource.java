/*
 * Supplies the combined data of the children of a set named by setKey, found through
 * DNServerHelper with the caller's header. fetchResultSet collects every data source of every
 * child and hands them to a MultiDataSource, throwing when the set itself is missing. fetchSql
 * takes one data source per child instead, and only when the set and that child can return SQL.
 * Only setKey is kept in XML, and it alone decides equality and hash.
 */
package com.valrerio.set.datasource;

import com.valrerio.knowledge.object.GeneralSet;
import com.valrerio.knowledge.privilege.Header;
import com.valrerio.set.DNServerHelper;
import com.valrerio.set.SetDataSet;
import com.valrerio.set.Xmlable;
import com.valrerio.util.DNUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.tree.DefaultAttribute;

public class SubSetDataSource extends SetDataSource implements Serializable, Xmlable {

	private static final long serialVersionUID = 3547312713947453392L;

	/**
	 * Key of the parent set whose children supply the data; a null key makes getGeneralSet return
	 * null.
	 */
	private String setKey;

	/**
	 * Returns null when the set is missing and an empty list when it has no children. Children
	 * whose fetchDataSources is null are skipped, and the other sources are appended in child
	 * order.
	 */
	List getChildren(Header header, Map params) {
		GeneralSet generalSet = getGeneralSet(header, setKey);
		if (generalSet == null) {
			return null;
		}

		List results = new ArrayList();
		GeneralSet[] children = generalSet.children(header);
		if (children == null || children.length <= 0) {
			return results;
		}

		for (int i = 0; i < children.length; i++) {
			GeneralSet childSet = children[i];
			List dataSource = childSet.fetchDataSources();
			if (dataSource == null) {
				continue;
			}
			results.addAll(dataSource);
		}
		return results;
	}

	/**
	 * A set without children still yields a MultiDataSource, built over an empty list.
	 */
	public SetDataSet fetchResultSet(Header header, Map params) {
		List results = this.getChildren(header, params);
		if (results == null) {
			throw new IllegalStateException("集合[" + setKey + "]不能找到子集合");
		}
		MultiDataSource multiDs = new MultiDataSource(results);
		return multiDs.fetchResultSet(header, params);
	}

	/**
	 * Returns null only when the set is missing. If the set cannot return SQL, a MultiDataSource
	 * over an empty list is still used. Children that cannot return SQL are left out rather than
	 * failing the call.
	 */
	public String fetchSql(Header header, Connection conn, Map params) {
		GeneralSet generalSet = getGeneralSet(header, setKey);
		if (generalSet == null) {
			return null;
		}

		List results = new ArrayList();
		if (generalSet.canReturnSql(header)) {
			GeneralSet[] children = generalSet.children(header);
			if (children != null && children.length > 0) {
				for (int i = 0; i < children.length; i++) {
					GeneralSet childSet = children[i];
					if (!childSet.canReturnSql(header)) {
						continue;
					}
					results.add(childSet.fetchDataSourceX());
				}
			}
		}
		MultiDataSource multiDs = new MultiDataSource(results);
		return multiDs.fetchSql(header, conn, params);
	}

	public String getSetKey() {
		return setKey;
	}

	public void setSetKey(String setKey) {
		this.setKey = setKey;
	}

	public GeneralSet getGeneralSet(Header header, String key) {
		if (key == null) {
			return null;
		}

		// A new DNServerHelper is built for each lookup, from the header and a null second
		// argument.
		DNServerHelper server = new DNServerHelper(header, null);
		return server.getGeneralSet(key);
	}

	public void fromXml(Element node) {
		setKey = DNUtil.getStringValue(node, "setKey", "");
	}

	public Element toXml() {
		Element node = super.toXml();
		// A blank key is not written, so fromXml then finds no setKey attribute.
		if (StringUtils.isNotBlank(setKey))
			node.add(new DefaultAttribute("setKey", setKey));
		return node;
	}

	public boolean equals(Object obj) {
		if (obj instanceof SubSetDataSource) {
			SubSetDataSource source = (SubSetDataSource) obj;
			return StringUtils.equals(setKey, source.getSetKey());
		}
		// Objects of other types fall back to the inherited equals.
		return super.equals(obj);
	}

	public int hashCode() {
		// Starts at -1 and adds the key's hash, so a null key hashes to -1 and equal keys hash
		// alike, as equals requires.
		int hashCode = -1;
		if (setKey != null) {
			hashCode += setKey.hashCode();
		}
		return hashCode;
	}

	public int getObjType() {
		return SUB;
	}

	/**
	 * Returns true when every non-null child is a static set. A null child array also gives true.
	 */
	public boolean staticDataSource(Header header) {
		GeneralSet[] children = GeneralSet.children(header, setKey);
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i] != null && !children[i].staticSet(header)) {
				return false;
			}
		}
		return true;
	}

}
