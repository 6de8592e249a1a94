/*
 * Base type for set data sources. Each subclass supplies SQL, a result set, a static flag and a
 * fixed type code, and the base serialises that code as the type attribute of a SetDataSource
 * element.
 */
package com.valrerio.set.datasource;

import com.valrerio.knowledge.privilege.Header;
import com.valrerio.set.SetDataSet;
import com.valrerio.set.Xmlable;

import java.sql.Connection;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

public abstract class SetDataSource implements Xmlable {

	public final static int STATIC = 10;

	public final static int BDO = 20;

	public final static int SUB = 30;
	
	public final static int SELF_SUB = 30;

	public final static int MULTI = 40;

	public final static int EMPTY = 50;

	// 需要提供一个获取sql的接口
	public abstract String fetchSql(Header header, Connection conn, Map params);

	// 需要提供一个获取静态数据的接口
	public abstract SetDataSet fetchResultSet(Header header, Map params);
	
	public abstract boolean staticDataSource(Header header);
	
	public abstract int getObjType() ;

	/**
	 * The type is fixed by each subclass's getObjType, so this setter leaves it unchanged.
	 */
	public void setObjType(int type) {
		return;
	}

	public Element toXml() {
		// A type of 0 produces no element at all. BDO, MULTI and EMPTY are all non-zero, so those
		// sources always get an element.
		if (getObjType() != 0) {
			DefaultElement ele = new DefaultElement("SetDataSource");
			ele.addAttribute("type", String.valueOf(getObjType()));
			return ele;
		}
		return null;
	}

	/**
	 * Does nothing here; subclasses that read XML, such as BdoDataSource, override it.
	 */
	public void fromXml(Element node) {
	}

}
