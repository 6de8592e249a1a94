/*
 * Base for the set tests. Before each test it empties the shared server and the SQL cache and puts
 * in place a single volume config whose connection key is "main". Builders register static, BDO
 * and plain sets, and the static and BDO ones both get an id field first and a name field second.
 * A BDO set also gets a BDO named after it plus "Bdo" on the given connection, with CODE as its id
 * and TITLE as its name. The query helpers open a fresh "main" connection on each call and close
 * it in finally.
 */
package com.valrerio.set;

import com.valrerio.dnserver.DNServer;
import com.valrerio.dnserver.DNService;
import com.valrerio.knowledge.object.GeneralSet;
import com.valrerio.knowledge.privilege.Header;
import com.valrerio.set.datasource.BdoDataSource;
import com.valrerio.set.datasource.SetDataSource;
import com.valrerio.set.datasource.StaticDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;

/**
 * Hands sets and BDOs to the stand-in server for the volume "test", whose connections "main"
 * and "other" are set in src/test/resources/db.properties.
 */
public abstract class SetTestSupport {
	protected static final Header header = new Header("test");
	/**
	 * The server is the one shared DNServer service, so without the reset each test would see the
	 * objects of the tests before it.
	 */
	protected final DNService server = DNServer.getService();

	@Before
	public void resetServer() {
		server.clear();
		// Cached SQL is cleared too, or a set rebuilt under the same name would get SQL made for
		// its earlier rows.
		GeneralSetService.clearCache();
		Config config = new Config();
		config.setVolume("test");
		config.setConnKey("main");
		ConfigManager.getInstance().setConfigs(Arrays.asList(new Config[] { config }));
	}

	protected GeneralSet staticSet(String name, String parent, String[][] rows) {
		StaticDataSource ds = new StaticDataSource();
		ds.setFields(new SetField[] { SetField.createIdField(), SetField.createNameField() });
		for (int i = 0; i < rows.length; i++) {
			// Each row array becomes one record, so an empty rows array leaves a source that has
			// fields but no rows.
			ds.add(Arrays.asList(rows[i]));
		}
		return set(name, parent, ds);
	}

	protected GeneralSet bdoSet(String name, String parent, String connName, String sql) {
		server.addBdo(name + "Bdo", connName, sql);
		BdoDataSource ds = new BdoDataSource();
		ds.setBdoName(name + "Bdo");
		ds.setFields(new SetField[] { field("CODE", SetField.FIELD_ID), field("TITLE", SetField.FIELD_NAME) });
		return set(name, parent, ds);
	}

	protected GeneralSet set(String name, String parent, SetDataSource ds) {
		GeneralSet set = new GeneralSet();
		set.setName(name);
		set.setParent(parent);
		set.setDataSource(ds);
		server.addObject(set);
		return set;
	}

	protected static SetField field(String name, int type) {
		SetField field = new SetField();
		field.setName(name);
		field.setFieldType(type);
		return field;
	}

	protected GeneralSetService service(String setName) {
		return new GeneralSetService(setName, "main", header, server);
	}

	/** A new connection "main", opened as the module opens its connections. */
	protected static Connection connection() {
		// A bare GeneralSet and a null server are enough here, since only getConn is called.
		return new GeneralSetService(new GeneralSet(), "main", header, null).getConn("main");
	}

	/** The first column of every row the SQL selects on the connection "main". */
	protected static List ids(String sql) throws Exception {
		Connection conn = connection();
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			List ids = new ArrayList();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			return ids;
		} finally {
			conn.close();
		}
	}

	protected static int tempRows(String key) throws Exception {
		Connection conn = connection();
		try {
			PreparedStatement stmt = conn.prepareStatement("select count(*) from DNTempSetTable where UUID = ?");
			stmt.setString(1, key);
			ResultSet rs = stmt.executeQuery();
			// count(*) always yields one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}

	/** Waits up to ten seconds for the background clean of the batch key. */
	protected static int awaitNoTempRows(String key) throws Exception {
		// It polls up to 100 times at 100 ms and returns the last count even if rows remain, so
		// the caller's assertion reports the failure.
		for (int i = 0; i < 100 && tempRows(key) > 0; i++) {
			Thread.sleep(100);
		}
		return tempRows(key);
	}

	protected static String uuidOf(String sql) {
		// Takes the text between the first and the last single quote, so "... where UUID = 'abc'"
		// gives "abc".
		return sql.substring(sql.indexOf('\'') + 1, sql.lastIndexOf('\''));
	}
}
