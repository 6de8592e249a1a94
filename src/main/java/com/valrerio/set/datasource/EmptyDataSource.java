/*
 * A placeholder source that yields no SQL and no result set, reports itself as static and carries
 * the EMPTY type; MultiDataSource skips it when fetching.
 */
package com.valrerio.set.datasource;

import com.valrerio.knowledge.privilege.Header;
import com.valrerio.set.SetDataSet;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

public class EmptyDataSource extends SetDataSource implements Serializable {

	private static final long serialVersionUID = -7397692743689358902L;

	@Override
	public SetDataSet fetchResultSet(Header header, Map params) {
		return null;
	}

	@Override
	public String fetchSql(Header header, Connection conn, Map params) {
		return null;
	}

	@Override
	public boolean staticDataSource(Header header) {
		// Because it counts as static, it never makes a MultiDataSource non-static.
		return true;
	}
	
	@Override
	public int getObjType() {
		return EMPTY;
	}
}
