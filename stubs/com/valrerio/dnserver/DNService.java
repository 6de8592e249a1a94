/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.dnserver;

import com.valrerio.bdo.FilterListProcess;
import com.valrerio.bdo.SelectField;
import com.valrerio.db.DNJDBCConnector;
import com.valrerio.db.pool.DBConnPoolManager;
import com.valrerio.knowledge.object.AbstractMetadata;
import com.valrerio.knowledge.object.DNObject;
import com.valrerio.knowledge.object.DNParameter;
import com.valrerio.knowledge.object.FileProperty;
import com.valrerio.knowledge.object.GeneralSet;
import com.valrerio.knowledge.privilege.Header;
import com.valrerio.knowledge.request.ExecuteBDORequest;
import com.valrerio.knowledge.request.GetBDOQuerySqlRequest;
import com.valrerio.knowledge.request.SelectDNObjectsRequest;
import com.valrerio.knowledge.response.ExecuteBDOResponse;
import com.valrerio.knowledge.response.GetBDOQuerySqlResponse;
import com.valrerio.knowledge.response.ResponseError;
import com.valrerio.knowledge.response.SelectDNObjectsResponse;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the objects (sets, folder-tree nodes) and the BDOs (name, connection name, SQL) handed
 * to it, finds objects and runs BDOs on the business database.
 */
public class DNService {
	private static final ResponseError NO_ERROR = new ResponseError(0, null);

	private List objects = new ArrayList();

	private Map bdos = new HashMap();

	public synchronized void addObject(DNObject object) {
		objects.add(object);
	}

	public synchronized void addBdo(String name, String connName, String sql) {
		bdos.put(name, new String[] { connName, sql });
	}

	public synchronized void clear() {
		objects.clear();
		bdos.clear();
	}

	public synchronized String getBdoConnName(String bdoName) {
		String[] bdo = (String[]) bdos.get(bdoName);
		return bdo == null ? null : bdo[0];
	}

	public synchronized SelectDNObjectsResponse selectDNObjects(Header header, SelectDNObjectsRequest request) {
		List found = new ArrayList();
		Class itemClass = DNObject.class;
		for (int i = 0; i < objects.size(); i++) {
			DNObject object = (DNObject) objects.get(i);
			AbstractMetadata metadata = object.fetchMetadata();
			if (metadata.getIdentify() != request.getDnObjectType()) {
				continue;
			}
			if (request.getName() != null && !request.getName().equals(object.getName())) {
				continue;
			}
			String parent = parentOf(object);
			if (request.getCondition() != null && !StringUtils.equals(request.getCondition().getMatch(), parent)) {
				continue;
			}
			DNParameter folder = param(request.getExtraParams(), "parentFolderId");
			if (folder != null && !StringUtils.equals(folder.getValue(), parent)) {
				continue;
			}
			found.add(object);
			itemClass = metadata.getDNObjectClass();
		}
		DNObject[] items = (DNObject[]) found.toArray((DNObject[]) Array.newInstance(itemClass, found.size()));
		return new SelectDNObjectsResponse(items, NO_ERROR);
	}

	/**
	 * Runs the BDO's SQL on its connection in the header's volume. Each ":name" marker is bound
	 * to the extra parameter of that name; the columns are those the first process selects.
	 */
	public ExecuteBDOResponse executeBDO(Header header, ExecuteBDORequest request) {
		String[] bdo;
		synchronized (this) {
			bdo = (String[]) bdos.get(request.getBdoName());
		}
		if (bdo == null) {
			return new ExecuteBDOResponse(null, new ResponseError(1, "no BDO named " + request.getBdoName()));
		}
		try {
			String key = DBConnPoolManager.generateBusinessPoolKey(header.getTargetVolume(), bdo[0]);
			DBConnPoolManager manager = DBConnPoolManager.getInstance();
			Connection conn = ((DNJDBCConnector) manager.getConnection(key, manager.getPool(key), false)).getCon();
			try {
				List names = new ArrayList();
				PreparedStatement stmt = conn.prepareStatement(replaceMarkers(bdo[1], names, null));
				for (int i = 0; i < names.size(); i++) {
					DNParameter p = param(request.getExtraParams(), (String) names.get(i));
					stmt.setString(i + 1, p == null ? null : p.getValue());
				}
				ResultSet rs = stmt.executeQuery();
				ResultSetMetaData md = rs.getMetaData();
				int[] columns = columns(md, request.getProcesses());
				List rows = new ArrayList();
				while ((request.getFetchCount() < 0 || rows.size() < request.getFetchCount()) && rs.next()) {
					String[] row = new String[columns.length];
					for (int i = 0; i < columns.length; i++) {
						row[i] = rs.getString(columns[i]);
					}
					rows.add(row);
				}
				return new ExecuteBDOResponse((String[][]) rows.toArray(new String[0][]), NO_ERROR);
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			return new ExecuteBDOResponse(null, new ResponseError(1, e.getMessage()));
		}
	}

	/**
	 * Gives the BDO's SQL with each ":name" marker filled in with the extra parameter of that name.
	 */
	public synchronized GetBDOQuerySqlResponse getBDOQuerySql(Header header, GetBDOQuerySqlRequest request) {
		String[] bdo = (String[]) bdos.get(request.getBdoName());
		if (bdo == null) {
			return new GetBDOQuerySqlResponse(null, new ResponseError(1, "no BDO named " + request.getBdoName()));
		}
		return new GetBDOQuerySqlResponse(replaceMarkers(bdo[1], null, request.getExtraParams()), NO_ERROR);
	}

	private static int[] columns(ResultSetMetaData md, FilterListProcess[] processes) throws Exception {
		SelectField[] selects = processes == null || processes.length == 0 ? null : processes[0].getSelects();
		if (selects == null || selects.length == 0) {
			int[] all = new int[md.getColumnCount()];
			for (int i = 0; i < all.length; i++) {
				all[i] = i + 1;
			}
			return all;
		}
		int[] returnMe = new int[selects.length];
		for (int i = 0; i < selects.length; i++) {
			for (int c = 1; c <= md.getColumnCount() && returnMe[i] == 0; c++) {
				if (md.getColumnLabel(c).equalsIgnoreCase(selects[i].getFieldName())) {
					returnMe[i] = c;
				}
			}
			if (returnMe[i] == 0) {
				throw new IllegalArgumentException("the BDO has no column " + selects[i].getFieldName());
			}
		}
		return returnMe;
	}

	/**
	 * Turns each ":name" outside quotes into "?" and adds the name to names or, when names is null,
	 * into the value of the parameter of that name as a SQL string literal (NULL when there is none).
	 */
	private static String replaceMarkers(String sql, List names, DNParameter[] params) {
		StringBuilder out = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			}
			if (!quoted && c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
				int end = i + 1;
				while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
					end++;
				}
				String name = sql.substring(i + 1, end);
				if (names != null) {
					names.add(name);
					out.append('?');
				} else {
					DNParameter p = param(params, name);
					out.append(p == null || p.getValue() == null ? "NULL" : "'" + p.getValue().replace("'", "''") + "'");
				}
				i = end - 1;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	private static DNParameter param(DNParameter[] params, String name) {
		for (int i = 0; params != null && i < params.length; i++) {
			if (name.equals(params[i].getName())) {
				return params[i];
			}
		}
		return null;
	}

	private static String parentOf(DNObject object) {
		if (object instanceof GeneralSet) {
			return ((GeneralSet) object).getParent();
		}
		if (object instanceof FileProperty) {
			return ((FileProperty) object).getParentId();
		}
		return null;
	}
}
