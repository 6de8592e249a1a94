/*
 * Stages the rows of a SetDataSet in a database table and reads them back, all through static JDBC
 * helpers. insertToDb tags one batch with a random UUID and returns that key with a select
 * statement for the staged ids; clean deletes by the same key and closes the connection. initTable
 * recreates the table from an SQLAdapter template chosen by product name, and getData and
 * selectData run queries into id and name lists. querySet only forwards to DNServerHelper.
 */
package com.valrerio.set;

import com.valrerio.dnserver.DNService;
import com.valrerio.knowledge.object.GeneralSet;
import com.valrerio.knowledge.privilege.Header;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.apache.log4j.Logger;

/**
 * 
 * <b>类名称：</b> 数据库操作辅助类<br>
 */
public class DbHelper {
	private static Logger logger = Logger.getLogger(DbHelper.class);

	/**
	 * Returns null when data, its rows or the connection are missing; SQL failures are logged and
	 * rethrown as IllegalStateException. The key is a new UUID on each call, so rows from separate
	 * calls can be selected and cleaned separately.
	 */
	public static KeyValue insertToDb(Connection conn, SetDataSet data,
			String tableName) {
		if ((data == null) || (data.getDatas() == null) || (conn == null))
			return null;
		String key = UUID.randomUUID().toString();

		final int idColumn = data.fetchByIDFieldValue();
		final int nameColumn = data.fetchByNameFieldValue();
		String[][] datas = data.getDatas();
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("insert into "
					+ tableName + "(id,name,UUID) values(?,?,?)");

			for (int i = 0; i < datas.length; i++) {
				String id = datas[i][idColumn];
				pstmt.setString(1, id == null ? "" : id);
				// A row too short to hold the name column stores "". Null ids and names are stored
				// as "".
				String name = datas[i].length > nameColumn ? datas[i][nameColumn] : "";
				pstmt.setString(2, name == null ? "" : name);
				pstmt.setString(3, key);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			// Commits only when auto-commit is off; otherwise the driver's auto-commit applies.
			if (!conn.getAutoCommit())
				conn.commit();
		} catch (SQLException e) {
			String msg = "执行数据库插入操作有异常:" + e.getMessage();
			logger.error(msg);
			throw new IllegalStateException(msg);
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// 返回查询的SQL
		SetField field = data.getFields()[data.fetchByIDFieldValue()];
		String idSql = "id";
		// For an id field of value type 2, the id column is wrapped in a database-specific integer
		// conversion, e.g. To_number(id) on Oracle; otherwise the plain id column is selected.
		if (field.getValueType() == 2) {
			idSql = toIntSql(getDbType(conn));
		}
		String selSql = "select " + idSql + " from " + tableName
				+ " where UUID = '" + key + "'";
		return new DefaultKeyValue(key, selSql);
	}

	/**
	 * Matches product names case-insensitively; an unknown or null type falls back to plain "id".
	 */
	public static String toIntSql(String dbType) {
		if ("Oracle".equalsIgnoreCase(dbType)) {
			return "To_number(id)";
		}
		if ("Microsoft SQL Server".equalsIgnoreCase(dbType)) {
			return "convert(int,id)";
		}
		if ("Sybase".equalsIgnoreCase(dbType)) {
			return "convert(int,id)";
		}
		if ("Access".equalsIgnoreCase(dbType)) {
			return "Clng(id)";
		}
		if ("MySql".equalsIgnoreCase(dbType)) {
			return "convert(id,SIGNED)";
		}
		return "id";
	}

	/**
	 * Closes conn in the finally block whether or not the delete succeeds, so the connection
	 * cannot be reused afterwards. Returns false for a null connection or key, or on SQL failure.
	 */
	public static boolean clean(Connection conn, String key, String tableName) {
		if ((conn == null) || (key == null)) {
			return false;
		}
		String sql = " delete from  " + tableName + " where UUID = '" + key + "'";
		try {
			execSQL(conn, new String[] { sql });
		} catch (SQLException e) {
			logger.error("删除表中KEY<" + key + ">数据有异常:" + e.getMessage());
			return false;
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * 初始化结构
	 * 
	 * @param conn
	 * @param tableName
	 * @throws SQLException
	 */
	public static void initTable(Connection conn, String tableName)
			throws SQLException {
		if ((conn == null) || (tableName == null))
			return;
		logger.debug("开始初始化表.....");
		try {
			// A failed drop, such as when the table does not exist yet, is only printed, so
			// creation still runs.
			dropTable(conn, tableName);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		createTable(conn, tableName);
		logger.debug("初始化完成.....");
	}

	public static void dropTable(Connection conn, String tableName)
			throws SQLException {
		String delSql = " DROP TABLE " + tableName;
		execSQL(conn, new String[] { delSql });
	}

	public static void createTable(Connection conn, String tableName)
			throws SQLException {
		try {
			String type = getDbType(conn);
			String createSql = SQLAdapter.getSql(type);
			// The adapter's template names its table as {table}, which is replaced with the given
			// name.
			createSql = createSql.replaceAll("\\{table\\}", tableName);
			execSQL(conn, new String[] { createSql });
		} catch (SQLException e) {
			logger.error("创建表结构有异常:" + e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}

	private static String getDbType(Connection conn) {
		try {
			String url = conn.getMetaData().getURL();
			String type = conn.getMetaData().getDatabaseProductName();
			// A URL containing ":sybase:" overrides the reported product name with "sybase", which
			// toIntSql matches case-insensitively. A metadata failure gives null.
			if ((url != null) && (url.indexOf(":sybase:") != -1)) {
				type = "sybase";
			}
			return type;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only sql[0] runs, and later entries are ignored. The statement is closed even on failure,
	 * and the SQLException is logged and rethrown.
	 */
	public static void execSQL(Connection conn, String[] sql)
			throws SQLException {
		if ((sql == null) || (sql.length == 0))
			return;
		Statement st = null;
		try {
			st = conn.createStatement();
			st.execute(sql[0]);
			if (!conn.getAutoCommit())
				conn.commit();
		} catch (SQLException e) {
			logger.error("执行SQL有异常:" + e.getMessage());
			throw e;
		} finally {
			if (st != null)
				st.close();
		}
	}

	/**
	 * Each row becomes a two-element list [id, name]. A failed query, or an SQLException while
	 * reading, yields null instead of a partial list.
	 */
	public static List getData(Connection conn, String sql) {
		ResultSet rs = selectData(conn, sql);
		if (rs == null)
			return null;
		List list = new ArrayList();
		try {
			while (rs.next()) {
				List rsList = new ArrayList();
				rsList.add(rs.getString("id"));
				rsList.add(rs.getString("name"));
				list.add(rsList);
			}
		} catch (SQLException e) {
			list = null;
		} finally {
			try {
				// The statement is taken from the result set because selectData does not return
				// it; both are closed here.
				Statement st = rs.getStatement();
				rs.close();
				st.close();
			} catch (SQLException e1) {
				System.out.println("ResultSet关闭有异常:" + e1.getMessage());
			}
		}
		return list;
	}

	/**
	 * Leaves the statement open for the caller to close via rs.getStatement(). When the query
	 * fails, the message is printed and null is returned.
	 */
	public static ResultSet selectData(Connection conn, String sql) {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.createStatement();
			rs = st.executeQuery(sql);
		} catch (SQLException e) {
			System.out.println("执行SQL有异常:" + e.getMessage());
			rs = null;
		}
		return rs;
	}

	/**
	 * Uses getGeneralSet without a callback, so a miss is only debug-logged and null is returned.
	 */
	public static GeneralSet querySet(Header header, DNService dnServer,
			String setName) {
		DNServerHelper server = new DNServerHelper(header, dnServer);
		return server.getGeneralSet(setName);
	}
}
