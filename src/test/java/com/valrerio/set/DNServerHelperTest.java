/*
 * Tests the helpers that list tree nodes as rows of name, description, parent name and folder
 * type, the set metadata, and BDO param renaming. A node whose last FileProperty argument is "-"
 * gets DNTreeNode.TYPE_FOLDER in the type column, and "set" gets null. SetTestSupport supplies the
 * header and server, and its @Before resets both for each test.
 */
package com.valrerio.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valrerio.db.DNTreeNode;
import com.valrerio.knowledge.object.AbstractMetadata;
import com.valrerio.knowledge.object.FileProperty;
import com.valrerio.knowledge.object.GeneralSet;
import com.valrerio.knowledge.pool.DNSetPool;
import com.valrerio.knowledge.storager.DNSetStorager;
import com.valrerio.set.datasource.BdoDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DNServerHelperTest extends SetTestSupport {

	@Test
	public void folderTreeListsTheNamedNodeAndAllBelowIt() {
		server.addObject(new FileProperty("r1", "报表", "报表目录", null, "-"));
		server.addObject(new FileProperty("f1", "部门", "部门目录", "报表", "-"));
		server.addObject(new FileProperty("s1", "财务", "财务集合", "部门", "set"));
		server.addObject(new FileProperty("x1", "其他", "其他目录", null, "-"));

		// Only the subtree under "报表" is listed, in insertion order; "其他" has no parent and is
		// left out.
		String[][] rows = DNServerHelper.getSets("报表", header);

		assertEquals("[[报表, 报表目录, null, " + DNTreeNode.TYPE_FOLDER + "], [部门, 部门目录, 报表, "
				+ DNTreeNode.TYPE_FOLDER + "], [财务, 财务集合, 部门, null]]", Arrays.deepToString(rows));
	}

	@Test
	public void folderRowsResolveParentIdsWithinTheList() {
		ArrayList nodes = new ArrayList();
		nodes.add(new FileProperty("p1", "Root", "根", null, "-"));
		nodes.add(new FileProperty("c1", "Child", "子", "p1", "set"));
		nodes.add(new FileProperty("c2", "Lost", "失", "zz", "set"));

		// A parent id is replaced by the parent's name when that parent is in the list (p1 ->
		// Root), while an id with no match, such as "zz", is kept as it stands.
		assertEquals("[[Root, 根, null, " + DNTreeNode.TYPE_FOLDER + "], [Child, 子, Root, null], [Lost, 失, zz, null]]",
				Arrays.deepToString(DNServerHelper.toArray(nodes)));
		// An empty list gives null rather than an empty array.
		assertNull(DNServerHelper.toArray(new ArrayList()));
	}

	@Test
	public void setMetadataNamesTheSetTypeSoTheServerFindsSets() {
		AbstractMetadata metadata = new GeneralSet().fetchMetadata();
		assertEquals(64, metadata.getIdentify());
		assertSame(GeneralSet.class, metadata.getDNObjectClass());
		assertSame(DNSetPool.getInstance(), metadata.getObjectPool());
		assertTrue(metadata.getStorager() instanceof DNSetStorager);

		// The child is registered both as a set and as a FileProperty under "parent"; asking for
		// the children of a set that has none gives null rather than an empty array.
		staticSet("parent", "", new String[0][]);
		staticSet("child", "parent", new String[0][]);
		server.addObject(new FileProperty("child", "child", null, "parent", "set"));
		GeneralSet[] children = GeneralSet.children(header, "parent");
		assertEquals(1, children.length);
		assertEquals("child", children[0].getName());
		assertNull(GeneralSet.children(header, "child"));
	}

	@Test
	public void bdoParamsRenameTheParamsTheBdoGets() {
		GeneralSet set = bdoSet("years", "", "main", "select :year as CODE, :p_year as TITLE");
		Map params = new HashMap();
		params.put("year", "2024");
		params.put("p_year", "1999");

		// With no bdoParams, each set param reaches the BDO under its own name, so :year gets 2024
		// and :p_year gets 1999.
		assertEquals("[[2024, 1999]]", Arrays.deepToString(service("years").getResultSet(params).getDatas()));

		SetParam year = new SetParam();
		year.setName("year");
		year.setValue("p_year");
		((BdoDataSource) set.getDataSource()).setBdoParams(new SetParam[] { year });
		// Renaming year to p_year sends 2024 as :p_year, and :year, which nothing fills now, reads
		// as null.
		assertEquals("[[null, 2024]]", Arrays.deepToString(service("years").getResultSet(params).getDatas()));
	}
}
