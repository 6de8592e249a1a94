/*
 * Tests the lower-level helpers: DbHelper's temp-table batches, the per-database SQL from DbHelper
 * and SQLAdapter, combining data sets, finding the id and name columns, wrapping BDO SQL, the
 * cache and text joining. The DbHelper test runs in a fixed order: create the table, insert a
 * batch, read it back, clean it, and then the failure cases. Results are compared through
 * deepToString or through toString of the returned lists.
 */
package com.valrerio.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrerio.set.datasource.BdoDataSource;
import com.valrerio.set.datasource.MultiDataSource;
import com.valrerio.set.datasource.StaticDataSource;
import com.valrerio.set.helper.GeneralHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.collections.KeyValue;
import org.junit.Test;

public class HelpersTest extends SetTestSupport {

	private static SetDataSet dataSet(SetField[] fields, String[][] rows) {
		SetDataSet data = new SetDataSet();
		data.setFields(fields);
		data.setDatas(rows);
		return data;
	}

	@Test
	public void dbHelperWritesReadsAndCleansABatchOfSetRows() throws Exception {
		Connection conn = connection();
		DbHelper.initTable(conn, "DNSetHelperTable");
		SetDataSet data = dataSet(new SetField[] { SetField.createNameField(), SetField.createIdField() },
				new String[][] { { "财务部", "1" }, { "销售部", null } });

		// insertToDb stores every row under one generated UUID and returns that UUID as the key,
		// with the SQL that selects the batch's ids as the value.
		KeyValue batch = DbHelper.insertToDb(conn, data, "DNSetHelperTable");

		assertEquals("select id from DNSetHelperTable where UUID = '" + batch.getKey() + "'", batch.getValue());
		// Columns are stored by field kind rather than by position, so the {name, id} rows read
		// back as id then name, and a null id reads back as an empty string.
		assertEquals("[[1, 财务部], [, 销售部]]", DbHelper.getData(conn,
				"select id, name from DNSetHelperTable where UUID = '" + batch.getKey() + "'").toString());
		// clean deletes the batch and closes the connection it was given, which is why a new
		// connection is opened below.
		assertTrue(DbHelper.clean(conn, (String) batch.getKey(), "DNSetHelperTable"));
		assertTrue(conn.isClosed());
		conn = connection();
		assertEquals(0, DbHelper.getData(conn, "select id, name from DNSetHelperTable").size());
		// A query on a missing table gives null rather than throwing.
		assertNull(DbHelper.getData(conn, "select id, name from NoSuchTable"));
		try {
			// A table name containing '-' makes the create fail, and initTable passes the
			// SQLException on.
			DbHelper.initTable(conn, "DNSet-Table");
			fail("reported a failed create as done");
		} catch (SQLException expected) {
		}
		// A null connection makes insertToDb give null, a null key makes clean return false, and a
		// missing table makes the insert throw IllegalStateException.
		assertNull(DbHelper.insertToDb(null, data, "DNSetHelperTable"));
		assertFalse(DbHelper.clean(conn, null, "DNSetHelperTable"));
		try {
			DbHelper.insertToDb(conn, data, "NoSuchTable");
			fail("inserted into a missing table");
		} catch (IllegalStateException expected) {
		} finally {
			conn.close();
		}
		staticSet("depts", "", new String[0][]);
		assertEquals("depts", DbHelper.querySet(header, null, "depts").getName());
	}

	@Test
	public void intSqlAndCreateSqlFollowTheDatabaseType() {
		// Database names match regardless of case, as "sybase" shows, and a null name gives the
		// bare column id.
		assertEquals("To_number(id)", DbHelper.toIntSql("ORACLE"));
		assertEquals("convert(int,id)", DbHelper.toIntSql("Microsoft SQL Server"));
		assertEquals("convert(int,id)", DbHelper.toIntSql("sybase"));
		assertEquals("Clng(id)", DbHelper.toIntSql("Access"));
		assertEquals("convert(id,SIGNED)", DbHelper.toIntSql("MySQL"));
		assertEquals("id", DbHelper.toIntSql(null));
		String[] types = { "Oracle", "Microsoft SQL Server", "Sybase", "Access", "MySQL" };
		for (int i = 0; i < types.length; i++) {
			String sql = SQLAdapter.getSql(types[i]);
			assertTrue(sql, sql.startsWith("create table {table} (id ") && sql.contains("UUID"));
		}
		// A database type with no SQL entry gives null.
		assertNull(SQLAdapter.getSql("PostgreSQL"));
	}

	@Test
	public void sqlAdapterFindsAndFlattensItsResource() throws Exception {
		// Each of \r, \n and \t becomes one space, so "a\r\nb\tc" becomes "a  b c".
		assertEquals("a  b c", SQLAdapter.filterString("a\r\nb\tc"));
		String path = SQLAdapter.getConfigFilePath(SQLAdapter.fileName.substring(1));
		assertTrue(path, path.endsWith("sql.xml"));
		String text = SQLAdapter.fileToString(path);
		assertTrue(text.contains("<sqls>") && !text.contains("\n"));
		File other = File.createTempFile("other", ".sql");
		other.deleteOnExit();
		FileOutputStream sqlFile = new FileOutputStream(other);
		sqlFile.write("select 1\nfrom dual".getBytes("UTF-8"));
		sqlFile.close();
		assertEquals("select 1 from dual", SQLAdapter.fileToString(other.getPath()));
		assertNull(SQLAdapter.getConfigFilePath("no/such.xml"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// System.out is swapped to capture what main prints and is restored in finally, even
			// if main throws.
			SQLAdapter.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().startsWith("fin:") && !printed.toString().contains("null"));
	}

	@Test
	public void combinedRowsAreIdNamePairsInEachSourcesOrder() {
		SetField id = SetField.createIdField();
		id.setValueType(2);
		SetDataSet swapped = dataSet(new SetField[] { SetField.createNameField(), id },
				new String[][] { { "财务部", "1" }, {} });
		SetDataSet plain = dataSet(new SetField[] { SetField.createIdField(), SetField.createNameField() },
				new String[][] { { "9", "其他", "x" }, { "8" } });

		// Rows keep each source's order: the swapped {name, id} row comes out as {id, name}, a
		// short row stays short, extra columns are dropped and the empty row is left out; the
		// combined id field takes value type 2 from the swapped source.
		SetDataSet combined = MultiDataSource.combineDataSource(Arrays.asList(new SetDataSet[] { plain, swapped }));

		assertEquals("[[9, 其他], [8], [1, 财务部]]", Arrays.deepToString(combined.getDatas()));
		assertEquals(2, combined.getFields()[0].getValueType());
		// A single source is returned as the same object, and an empty list gives a data set with
		// null rows.
		assertSame(plain, MultiDataSource.combineDataSource(Collections.singletonList(plain)));
		assertNull(MultiDataSource.combineDataSource(new ArrayList()).getDatas());

		// A null entry does not stop the sources from counting as static, but a BDO source does.
		assertTrue(new MultiDataSource(Arrays.asList(new Object[] { null, new StaticDataSource() }))
				.staticDataSource(header));
		assertFalse(new MultiDataSource(Arrays.asList(new Object[] { new StaticDataSource(), new BdoDataSource() }))
				.staticDataSource(header));
	}

	@Test
	public void idAndNameColumnsAreFoundInTheFirstTwoFields() {
		SetDataSet data = dataSet(new SetField[] { SetField.createNameField(), SetField.createIdField() }, null);
		// The column indexes come from the field kinds: the id is at 1 and the name at 0 here.
		assertEquals(1, data.fetchByIDFieldValue());
		assertEquals(0, data.fetchByNameFieldValue());
		data.setFields(new SetField[] { null, new SetField(), SetField.createIdField() });
		// Only the first two fields are searched, so the id field at index 2 is missed and the
		// defaults apply, 0 for the id and 1 for the name, as they do for null fields.
		assertEquals(0, data.fetchByIDFieldValue());
		assertEquals(1, data.fetchByNameFieldValue());
		data.setFields(null);
		assertEquals(0, data.fetchByIDFieldValue());
		assertEquals(1, data.fetchByNameFieldValue());
		// With no rows, fetchByColumn gives null.
		assertNull(data.fetchByColumn(0, 0));
	}

	@Test
	public void bdoSqlIsWrappedToANamedIdField() {
		BdoDataSource bdo = new BdoDataSource();
		// With no fields the SQL is returned unchanged; with fields it is wrapped to select the id
		// field's column from the alias aTable.
		assertEquals("SELECT A FROM T", bdo.processSelectCols("SELECT A FROM T"));
		bdo.setFields(new SetField[] { field("TITLE", SetField.FIELD_NAME), field("CODE", SetField.FIELD_ID) });
		assertEquals("select CODE from (SELECT A FROM T) aTable ", bdo.processSelectCols("SELECT A FROM T"));
	}

	@Test
	public void cacheHandsBackValuesAndDropsEntriesThroughItsKeys() {
		CacheManager cache = new CacheManager();
		cache.put("a", "1");
		cache.put("b", "2");
		assertEquals("1", cache.get("a"));
		// remove returns the CacheElement wrapper, and removing through the key set's iterator
		// drops the entry from the cache.
		assertTrue(cache.remove("a") instanceof CacheElement);
		for (Iterator it = cache.getKeys().iterator(); it.hasNext();) {
			it.next();
			it.remove();
		}
		assertNull(cache.get("b"));

		// After 1001 entries, with the last clean moved back 11 minutes, a get resets
		// previousCleanTime to the present and still returns the value it reads.
		for (int i = 0; i <= 1000; i++) {
			cache.put("k" + i, "v");
		}
		cache.previousCleanTime -= 11 * 60 * 1000;
		assertEquals("v", cache.get("k0"));
		assertTrue(cache.previousCleanTime > System.currentTimeMillis() - 60 * 1000);
	}

	@Test
	public void concatJoinsTextsAndKeepsSeparatorsOfEmptyOnes() {
		// A null text leaves an empty slot between separators, a null separator joins with
		// nothing, and an empty list gives null.
		assertEquals("a,,b", GeneralHelper.concat(Arrays.asList(new String[] { "a", null, "b" }), ","));
		assertEquals("ab", GeneralHelper.concat(Arrays.asList(new String[] { "a", "b" }), null));
		assertNull(GeneralHelper.concat(new ArrayList(), ","));
	}
}
