/*
 * Tests that volume configs and set definitions survive being written and read back. ConfigManager
 * saves to and loads from DNSet.config in a folder, and GeneralSet round-trips with its data
 * source, fields and params through toXml and fromXml. It also covers the defaults for missing
 * attributes and how a static data source keeps its rows: compressed, as XML text, and through add
 * and delete. Each test writes into its own TemporaryFolder.
 */
package com.valrerio.set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrerio.common.collection.DNArray;
import com.valrerio.knowledge.object.GeneralSet;
import com.valrerio.set.datasource.BdoDataSource;
import com.valrerio.set.datasource.EmptyDataSource;
import com.valrerio.set.datasource.StaticDataSource;
import com.valrerio.set.datasource.SubSetDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlDefinitionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The set goes out as text and is parsed back, so the whole XML text path is exercised, not
	 * just the element tree.
	 */
	private static GeneralSet reread(GeneralSet set) {
		GeneralSet returnMe = new GeneralSet();
		returnMe.fromXml(XmlHelper.toElement(set.toXml().asXML(), "UTF-8"));
		return returnMe;
	}

	private static SetParam param(String name, String value) {
		SetParam param = new SetParam();
		param.setName(name);
		param.setDispName("显示" + name);
		param.setDesc("说明");
		param.setValue(value);
		return param;
	}

	private static String rows(StaticDataSource ds) {
		return Arrays.deepToString(ds.fetchResultSet(null, null).getDatas());
	}

	@Test
	public void volumeConfigIsSavedAndLoadedWithChineseNames() throws Exception {
		Config config = new Config();
		config.setVolume("财务");
		config.setConnKey("账套库");
		config.setTableName("临时表");
		config.setCanCreateTable(true);
		ConfigManager manager = ConfigManager.getInstance();
		// ConfigManager is a singleton, so its configs are emptied before adding and again before
		// loading, to show the config really came from the file.
		manager.setConfigs(new ArrayList());
		manager.addConfig(config);
		manager.save(folder.getRoot().getPath());

		manager.setConfigs(new ArrayList());
		manager.load(folder.getRoot().getPath());

		assertEquals(config, manager.getByVolume("财务"));
		assertEquals(1, manager.getConfigs().size());
	}

	@Test
	public void configDefaultsApplyAndAMissingFileChangesNothing() throws Exception {
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "DNSet.config"));
		out.write("<Set><Configs><Config volume=\"v\" conn=\"c\"/></Configs></Set>".getBytes("UTF-8"));
		out.close();
		ConfigManager manager = ConfigManager.getInstance();
		manager.load(folder.getRoot().getPath());
		// A Config element without a table attribute takes Config.DEFAULT_TABLE_NAME.
		assertEquals(Config.DEFAULT_TABLE_NAME, manager.getByVolume("v").getTableName());

		manager.save(folder.getRoot().getPath());
		manager.setConfigs(new ArrayList());
		manager.load(folder.getRoot().getPath());
		assertEquals("c", manager.getByVolume("v").getConnKey());

		// Loading from a folder that has no DNSet.config keeps the configs already loaded.
		manager.load(folder.newFolder().getPath());
		assertEquals("c", manager.getByVolume("v").getConnKey());
	}

	@Test
	public void setDefinitionsReadBackWhatToXmlWrote() {
		GeneralSet set = new GeneralSet();
		set.setParent("上级");
		set.setConnKey("main");
		set.setContainsSub(true);
		set.setParams(new SetParam[] { param("year", null), param("org", "001") });
		BdoDataSource bdo = new BdoDataSource();
		bdo.setBdoName("orgs");
		bdo.setBdoType(9);
		bdo.setBdoScheme("scheme");
		bdo.setBdoParams(new SetParam[] { param("year", "P_YEAR") });
		SetField id = SetField.createIdField();
		id.setName("CODE");
		id.setBdoId("b1");
		id.setValueType(2);
		bdo.setFields(new SetField[] { id });
		set.setDataSource(bdo);

		GeneralSet read = reread(set);

		assertEquals("上级", read.getParent());
		assertEquals("main", read.getConnKey());
		assertTrue(read.isContainsSub());
		assertArrayEquals(set.getParams(), read.getParams());
		assertEquals(bdo, read.getDataSource());
		assertArrayEquals(bdo.getFields(), ((BdoDataSource) read.getDataSource()).getFields());

		StaticDataSource rows = new StaticDataSource();
		rows.setFields(new SetField[] { SetField.createIdField() });
		rows.add(Arrays.asList(new String[] { "1", "北京" }));
		set.setDataSource(rows);
		StaticDataSource readRows = (StaticDataSource) reread(set).getDataSource();
		assertEquals(rows, readRows);
		assertEquals(1, readRows.getFields().length);

		// A SubSetDataSource reads back as an EmptyDataSource, and containsSub comes back true
		// even though false was written.
		set.setDataSource(new SubSetDataSource());
		set.setContainsSub(false);
		read = reread(set);
		assertTrue(read.getDataSource() instanceof EmptyDataSource && read.isContainsSub());
	}

	@Test
	public void missingAttributesReadAsTheirDefaults() {
		GeneralSet set = new GeneralSet();
		// A missing parent or conn reads as an empty string, and containsSub defaults to true.
		set.fromXml(XmlHelper.toElement("<GeneralSet><SetDataSource type=\"50\"/></GeneralSet>"));
		assertEquals("", set.getParent());
		assertEquals("", set.getConnKey());
		assertTrue(set.getDataSource() instanceof EmptyDataSource && set.isContainsSub());
		assertTrue(XmlHelper.booleanAttrValue("containsSub", XmlHelper.toElement("<GeneralSet/>"), true));
		// Malformed XML makes toElement give null.
		assertNull(XmlHelper.toElement("<GeneralSet>"));

		BdoDataSource bdo = new BdoDataSource();
		bdo.fromXml(XmlHelper.toElement("<SetDataSource type=\"20\"/>"));
		// A BDO source with no type attribute reads its bdoType as 8 and its name as an empty
		// string.
		assertEquals(8, bdo.getBdoType());
		assertEquals("", bdo.getBdoName());
	}

	@Test
	public void staticRowsTravelCompressedAndAsText() {
		StaticDataSource ds = new StaticDataSource();
		ds.add(Arrays.asList(new String[] { "1", "财务部" }));
		ds.add(Arrays.asList(new String[] { "2", "销售部" }));
		ds.add(Arrays.asList(new String[] { "3" }));
		StaticDataSource copy = new StaticDataSource();

		// Rows, the short one included, are copied through the compressed form.
		copy.setCompedData(ds.getCompedData());

		assertEquals("[[1, 财务部], [2, 销售部], [3]]", rows(copy));
		assertEquals(ds, copy);
		// Row 2 comes back with another name, so the two sources no longer compare equal.
		copy.delete("2");
		copy.delete("3");
		copy.add(Arrays.asList(new String[] { "2", "其他" }));
		copy.add(Arrays.asList(new String[] { "3" }));
		assertNotEquals(ds, copy);
		// Each <r> becomes a row of its <c> texts; for the list form an empty <r> gives an empty
		// list, and text without any <r> gives null.
		assertEquals("[[a, b], [x]]", Arrays.deepToString(ds.fromXmlForData("<r><c>a</c><c>b</c></r><r><c>x</c></r>")));
		assertEquals("[[], [y]]", ds.fromXmlForList("<r></r><r><c>y</c></r>").toString());
		assertNull(ds.fromXmlForData("no rows"));
		// A source with no rows has no compressed data.
		assertNull(new StaticDataSource().getCompedData());
	}

	@Test
	public void staticRowsRejectEmptyOrNonTextRecordsAndDeleteEveryMatch() {
		StaticDataSource ds = new StaticDataSource();
		// add skips the empty record and the one holding an Integer but keeps the records that
		// contain nulls.
		ds.add(new ArrayList());
		ds.add(Arrays.asList(new Object[] { "1", Integer.valueOf(2) }));
		ds.add(Arrays.asList(new String[] { "1", "一" }));
		ds.add(Arrays.asList(new String[] { "1", "壹" }));
		ds.add(Arrays.asList(new String[] { "2", null }));
		ds.add(Arrays.asList(new String[] { null, "空" }));

		// delete removes every row whose id matches, both "1" rows here, and delete(null) removes
		// the row whose id is null.
		ds.delete("1");
		ds.delete(null);

		assertEquals("[[2, null]]", rows(ds));
		// A null list stays a null entry, and each other list becomes a DNArray of its items.
		DNArray[] arrays = StaticDataSource.toArray(Arrays.asList(new Object[] { null, Arrays.asList("a", "b") }));
		assertNull(arrays[0]);
		assertArrayEquals(new String[] { "a", "b" }, arrays[1].getItems());
	}
}
