/*
 * Tests GeneralSetService end to end: rows from static, BDO and parent sets, the SQL each kind
 * returns, the temp-table rows behind that SQL, the SQL cache and how events drop it, and how a
 * set finds its connection key. A static set's SQL selects its ids from DNTempSetTable by a batch
 * UUID. A BDO set on the service's own connection gets its BDO SQL wrapped to the id column. A BDO
 * set on another connection has its rows copied into the temp table instead. The builders and
 * query helpers come from SetTestSupport and run on the connection "main".
 */
package com.valrerio.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrerio.knowledge.object.GeneralSet;
import com.valrerio.knowledge.privilege.Header;
import com.valrerio.set.datasource.BdoDataSource;
import com.valrerio.set.datasource.EmptyDataSource;
import com.valrerio.set.datasource.StaticDataSource;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class GeneralSetServiceTest extends SetTestSupport {
	private static final String[][] DEPTS = { { "1", "财务部" }, { "2", "销售部" }, { "3", "研发部" } };
	/**
	 * Two rows, 110 北京 and 310 上海, reused as the BDO SQL of several sets.
	 */
	private static final String CITIES = "select 110 as CODE, '北京' as TITLE union all select 310, '上海'";

	/**
	 * The parent "all" has an empty data source of its own and, with containsSub set, draws its
	 * rows from a static child and a BDO child.
	 */
	private GeneralSet parentOfBoth() {
		GeneralSet parent = set("all", "", new EmptyDataSource());
		parent.setContainsSub(true);
		staticSet("depts", "all", DEPTS);
		bdoSet("cities", "all", "main", CITIES);
		return parent;
	}

	private static String rows(SetDataSet data) {
		return Arrays.deepToString(data.getDatas());
	}

	@Test
	public void bdoSetRowsComeFromItsBdoWithRenamedParamsAndFieldColumns() {
		GeneralSet set = bdoSet("codes", "", "main", "select * from (select 1 as CODE, 'a' as TITLE, 'x' as EXTRA "
				+ "union all select 2, 'b', 'y' union all select 3, 'c', 'z') t where CODE >= :p_min");
		// The first bdoParam is left unnamed, and only the named one renames min to p_min; :p_min
		// then gets 2, so rows 2 and 3 pass and EXTRA is dropped because it is not a field.
		SetParam min = new SetParam();
		min.setName("min");
		min.setValue("p_min");
		((BdoDataSource) set.getDataSource()).setBdoParams(new SetParam[] { new SetParam(), min });

		SetDataSet data = service("codes").getResultSet(Collections.singletonMap("min", "2"));

		assertEquals("[[2, b], [3, c]]", rows(data));
	}

	@Test
	public void staticRowsAreLimitedByFetchCountAndSubSetsAreCombined() {
		parentOfBoth();
		// fetchCount caps the static rows: 2 gives two of the three rows, while 5 or a null params
		// map gives all three.
		assertEquals("[[1, 财务部], [2, 销售部]]", rows(service("depts").getResultSet(
				Collections.singletonMap("fetchCount", "2"))));
		assertEquals(3, service("depts").getResultSet(Collections.singletonMap("fetchCount", "5")).count());
		assertEquals(3, service("depts").getResultSet(null).count());

		// The children's rows follow one after another, depts before cities, as they were added,
		// and the combined fields keep the id field first and the name field second.
		SetDataSet all = service("all").getResultSet(null);
		assertEquals("[[1, 财务部], [2, 销售部], [3, 研发部], [110, 北京], [310, 上海]]", rows(all));
		assertTrue(all.getFields()[0]._isId() && all.getFields()[1]._isName());
	}

	@Test
	public void serviceRefusesEmptyOrUnknownNamesAndMissingConnections() {
		staticSet("depts", "", DEPTS);
		// An empty, a null or an unknown set name each make the constructor throw
		// IllegalStateException.
		String[] names = { "", null, "nosuchset" };
		for (int i = 0; i < names.length; i++) {
			try {
				service(names[i]);
				fail("accepted the set name " + names[i]);
			} catch (IllegalStateException expected) {
			}
		}
		try {
			// The constructor accepts the connection key "nowhere", but getSql then throws, and
			// the message names the set.
			new GeneralSetService("depts", "nowhere", header, server).getSql(null);
			fail("gave SQL without a connection");
		} catch (IllegalStateException expected) {
			assertTrue(expected.getMessage().contains("depts"));
		}
	}

	@Test
	public void staticSetSqlSelectsItsRowsFromTheTempTableAndIsCached() throws Exception {
		staticSet("depts", "", DEPTS);

		String sql = service("depts").getSql(null);

		// The static rows are written under one UUID, and a second service for the same set gets
		// the same SQL back from the cache.
		assertTrue(sql, sql.startsWith("select id from DNTempSetTable where UUID = '"));
		assertEquals(Arrays.asList(new String[] { "1", "2", "3" }), ids(sql));
		assertEquals(sql, service("depts").getSql(null));
	}

	@Test
	public void integerIdsAreConvertedInTheTempTableSql() throws Exception {
		// Value type 2 on the id field makes the SQL convert id to an integer, here with
		// convert(id,SIGNED), so "10" and "9" come back in insertion order.
		GeneralSet set = staticSet("numbers", "", new String[][] { { "10", "十" }, { "9", "九" } });
		((StaticDataSource) set.getDataSource()).getFields()[0].setValueType(2);

		String sql = service("numbers").getSql(null);

		assertTrue(sql, sql.startsWith("select convert(id,SIGNED) from"));
		assertEquals(Arrays.asList(new String[] { "10", "9" }), ids(sql));
	}

	@Test
	public void bdoSetSqlIsItsBdoSqlOnItsConnectionAndTempRowsOnAnother() throws Exception {
		bdoSet("cities", "", "main", "select * from (" + CITIES + ") t where TITLE <> :skip");
		// farCities runs on "other" while the service uses "main", so its rows are copied into the
		// temp table under the service's data key.
		bdoSet("farCities", "", "other", CITIES);

		String own = service("cities").getSql(Collections.singletonMap("skip", "上海"));
		GeneralSetService far = service("farCities");
		String copied = far.getSql(null);

		assertEquals("select CODE from (select * from (" + CITIES + ") t where TITLE <> '上海') aTable ", own);
		assertEquals(Arrays.asList(new String[] { "110" }), ids(own));
		// The param is bound as a quoted literal; "it's" matches no title, so both cities come
		// back and the embedded quote does not break the SQL.
		assertEquals(Arrays.asList(new String[] { "110", "310" }),
				ids(service("cities").getSql(Collections.singletonMap("skip", "it's"))));
		assertTrue(copied, copied.startsWith("select id from DNTempSetTable"));
		assertEquals(far.getDataKey(), uuidOf(copied));
		assertEquals(Arrays.asList(new String[] { "110", "310" }), ids(copied));
	}

	@Test
	public void parentOfSetsJoinsItsChildrensSqlWithUnionAll() throws Exception {
		parentOfBoth();
		service("depts").getSql(null);

		String sql = service("all").getSql(null);

		// The parent's SQL is each child's SQL joined with " Union All ", giving the static ids
		// and then the BDO ids.
		assertTrue(sql, sql.contains(" Union All select CODE from ("));
		assertEquals(Arrays.asList(new String[] { "1", "2", "3", "110", "310" }), ids(sql));
	}

	@Test
	public void cleanDeletesTheCallsTempRowsButAStaticSetKeepsItsRows() throws Exception {
		staticSet("depts", "", DEPTS);
		bdoSet("farCities", "", "other", CITIES);
		GeneralSetService depts = service("depts");
		GeneralSetService far = service("farCities");
		String staticKey = uuidOf(depts.getSql(null));
		far.getSql(null);
		assertEquals(2, tempRows(far.getDataKey()));

		depts.clean();
		far.clean();

		// clean removes the far set's temp rows in the background, so the test polls for them; the
		// static set's three rows stay.
		assertEquals(0, awaitNoTempRows(far.getDataKey()));
		assertEquals(3, tempRows(staticKey));
	}

	@Test
	public void modifyEventDropsAStaticSetsCachedSqlAndTempRows() throws Exception {
		GeneralSet set = staticSet("depts", "", DEPTS);
		GeneralSetService service = service("depts");
		String before = service.getSql(null);

		// Event 200 drops the cached SQL and its temp rows, so the next getSql writes a new batch
		// under a new UUID.
		service.fireEvent(new SetEvent(200, set));

		String after = service.getSql(null);
		assertNotEquals(before, after);
		assertEquals(0, awaitNoTempRows(uuidOf(before)));
		assertEquals(3, tempRows(uuidOf(after)));
	}

	@Test
	public void eventsDropTheParentsSqlAndAnyOfSeveralCachedSets() throws Exception {
		GeneralSet parent = set("all", "", new EmptyDataSource());
		parent.setContainsSub(true);
		GeneralSet child = staticSet("depts", "all", DEPTS);
		GeneralSet other = staticSet("others", "", new String[][] { { "9", "其他" } });
		GeneralSetService service = service("all");
		String parentSql = service.getSql(null);
		// Event 100 sent for the child makes the parent's SQL get built again.
		service.fireEvent(new SetEvent(100, child));
		assertNotEquals(parentSql, service.getSql(null));

		// with two sets cached, each in turn is the one the cache's iterator meets first
		service("others").getSql(null);
		service.fireEvent(new SetEvent(300, other));
		service("others").getSql(null);
		service.onModify(parent);
		// After onModify(parent), only the entry for "others" remains; a cache key is the set
		// name, then "${,}", then the connection key.
		assertEquals(Collections.singleton("others${,}main"), GeneralSetService.getCache().getKeys());
	}

	@Test
	public void canReturnSqlAndIsBdoDataSource() {
		parentOfBoth();
		bdoSet("farCities", "", "other", CITIES);
		GeneralSetService cities = service("cities");
		assertTrue(cities.canReturnSql() && cities.isBdoDataSource());
		assertFalse(service("farCities").canReturnSql());
		GeneralSetService depts = service("depts");
		assertTrue(depts.canReturnSql() && !depts.isBdoDataSource());
		GeneralSetService all = service("all");
		assertTrue(all.canReturnSql() && !all.isBdoDataSource());
		// A GeneralSet with nothing set on it cannot return SQL.
		assertFalse(new GeneralSet().canReturnSql(header));
	}

	@Test
	public void connectionKeyIsOwnElseParentsElseTheVolumes() {
		GeneralSet top = staticSet("top", "", DEPTS);
		GeneralSet middle = staticSet("middle", "top", DEPTS);
		GeneralSet leaf = staticSet("leaf", "middle", DEPTS);
		GeneralSet orphan = staticSet("orphan", "gone", DEPTS);
		top.setConnKey("topConn");

		// The lookup walks up the parents to the first set that has a key, and with none it falls
		// back to the volume's config; an orphan whose parent "gone" is unknown goes straight to
		// the volume, giving "main".
		assertEquals("topConn", leaf.getConnKeyX(header));
		middle.setConnKey("middleConn");
		assertEquals("middleConn", leaf.getConnKeyX(header));
		leaf.setConnKey("leafConn");
		assertEquals("leafConn", leaf.getConnKeyX(header));
		assertEquals("main", orphan.getConnKeyX(header));
		try {
			// A volume with no config makes the lookup throw IllegalStateException.
			orphan.getConnKeyX(new Header("novolume"));
			fail("found a connection for a volume without config");
		} catch (IllegalStateException expected) {
		}
	}
}
