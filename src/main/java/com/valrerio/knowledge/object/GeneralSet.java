/*
 * Models a set that produces result data, SQL and static state through a data source, optionally
 * together with child sets. Every query method first calls fetchDataSourceX, which wraps the set's
 * own source in a MultiDataSource. When containsSub is on, it also adds a SubSetDataSource keyed
 * by the set name. The connection key is resolved on demand: the set's own key, else the parent
 * set's resolved key, else the volume config from ConfigManager. fromXml and toXml map the fields
 * to a GeneralSet element with params and SetDataSource children; desc is neither read nor
 * written.
 */
package com.valrerio.knowledge.object;

import com.valrerio.knowledge.privilege.Header;
import com.valrerio.set.Config;
import com.valrerio.set.ConfigManager;
import com.valrerio.set.DNServerHelper;
import com.valrerio.set.SetDataSet;
import com.valrerio.set.SetParam;
import com.valrerio.set.XmlHelper;
import com.valrerio.set.Xmlable;
import com.valrerio.set.datasource.BdoDataSource;
import com.valrerio.set.datasource.EmptyDataSource;
import com.valrerio.set.datasource.MultiDataSource;
import com.valrerio.set.datasource.SetDataSource;
import com.valrerio.set.datasource.StaticDataSource;
import com.valrerio.set.datasource.SubSetDataSource;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultElement;

public class GeneralSet extends DNObject implements Serializable,
		Xmlable {

	private static final long serialVersionUID = -56568076674685471L;

	// 父集合id
	private String parent;

	// 数据库连接key
	private String connKey;

	// 集合获取所需参数列表
	private List params;

	// 数据源
	private SetDataSource dataSource;

	// 描述
	private String desc;

	// 是否包含子集合
	private boolean containsSub;

	/**
	 * All three query methods delegate to the combined source from fetchDataSourceX, so child sets
	 * take part whenever containsSub is set.
	 */
	public boolean staticSet(Header header) {
		SetDataSource object = fetchDataSourceX();
		return object.staticDataSource(header);
	}

	public SetDataSet fetchResultSet(Header header, Map params) {
		SetDataSource mds = fetchDataSourceX();
		return mds.fetchResultSet(header, params);
	}

	/**
	 * 获取集合产生的sql语句
	 * 
	 * @param header
	 * @param connection 数据库连接
	 * @param params 集合参数
	 * @return
	 */
	public String fetchSql(Header header, Connection connection, Map params) {
		SetDataSource mds = fetchDataSourceX();
		return mds.fetchSql(header, connection, params);
	}

	/**
	 * 获取集合的数据源
	 * @return
	 */
	public SetDataSource fetchDataSourceX() {
		// The own source is added even when it is null, and the sub source always comes after it.
		List dataSources = new ArrayList();
		// Going through getDataSource rather than the field stamps the current name onto a
		// SubSetDataSource before it is used.
		dataSources.add(getDataSource());
		if (containsSub) {
			SubSetDataSource subDs = createSubDataSource();
			dataSources.add(subDs);
		}
		// A new wrapper is built on each call; nothing is cached between calls.
		MultiDataSource mds = new MultiDataSource(dataSources);
		return mds;
	}

	/**
	 * 创建子集合数据源
	 * @return
	 */
	private SubSetDataSource createSubDataSource() {
		SubSetDataSource subDs = new SubSetDataSource();
		// This is keyed by the set's own name, the same key children() passes when looking up
		// child sets.
		subDs.setSetKey(getName());
		return subDs;
	}

	/**
	 * 获取集合数据库连接
	 * 
	 * @param header
	 * @return
	 */
	public String getConnKeyX(Header header) {
		// Example: a set with an empty connKey whose parent P has connKey "db1" returns "db1".
		// With no parent, the key comes from the volume config. The walk recurses up the parent
		// chain until some set has a non-empty key.
		if (StringUtils.isEmpty(getConnKey())) {
			String parent = getParent();
			if (StringUtils.isEmpty(parent)) {
				return getConnKeyFromConfig(header);
			} else {
				// A parent that cannot be found falls back to the volume config instead of
				// failing.
				GeneralSet set = getGeneralSet(header, parent);
				if (set == null) {
					return getConnKeyFromConfig(header);
				} else {
					return set.getConnKeyX(header);
				}
			}
		} else {
			return getConnKey();
		}
	}

	/**
	 * 获取配置文件中的数据库连接
	 * 
	 * @param header
	 * @return
	 */
	private String getConnKeyFromConfig(Header header) {
		// The config is chosen by the header's target volume; with no matching entry this throws
		// rather than returning null.
		Config config = ConfigManager.getInstance().getByVolume(
				header.getTargetVolume());
		if (config == null) {
			throw new IllegalStateException("集合不能获取数据库连接(可能的原因:不能获取卷的集合配置信息)");
		}
		return config.getConnKey();
	}

	/**
	 * 获取父集合
	 * @param header
	 * @param parent 父集合key
	 * @return
	 */
	public GeneralSet getGeneralSet(Header header, String parent) {
		DNServerHelper server = new DNServerHelper(header, null);
		return server.getGeneralSet(parent);
	}

	/**
	 * 是否可以返回sql语句
	 * 
	 * @return
	 */
	public boolean canReturnSql(Header header) {
		// Returns false when there is no own data source. A BdoDataSource must accept the resolved
		// connection key. With containsSub on, every non-null child must also pass, checked
		// recursively through the same method.
		SetDataSource dataSource = this.getDataSource();
		if (dataSource != null) {
			if (dataSource instanceof BdoDataSource) {
				BdoDataSource bdoDataSource = (BdoDataSource) dataSource;
				if (!bdoDataSource.canReturnSql(header, this.getConnKeyX(header))) {
					return false;
				}
			}
			if (containsSub) {
				return isSubCanReturnSql(header);
			}
			return true;
		}
		return false;
	}

	/**
	 * 判断子集合是否可以返回sql语句
	 * @param header
	 * @return
	 */
	private boolean isSubCanReturnSql(Header header) {
		// A null child array or null entries count as passing, so a set with no children yields
		// true.
		GeneralSet[] children = children(header);
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i] != null && (!children[i].canReturnSql(header))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Both metadata methods build a new DNSetMetadata on every call.
	 */
	public AbstractMetadata _fetchSelfMetadata() {
		return new DNSetMetadata();
	}

	public AbstractMetadata fetchMetadata() {
		return new DNSetMetadata();
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public GeneralSet[] children(Header header) {
		String setName = this.getName();
		return children(header, setName);
	}

	public static GeneralSet[] children(Header header, String setName) {
		DNServerHelper dnServer = new DNServerHelper(header, null);
		return dnServer.getGeneralSets(setName);
	}

	/**
	 * Returns a fresh array built from the list; null stays null rather than becoming an empty
	 * array.
	 */
	public SetParam[] getParams() {
		if (params == null) {
			return null;
		}
		return (SetParam[]) params.toArray(new SetParam[0]);
	}

	public void setParams(SetParam[] params) {
		if (params == null) {
			this.params = null;
		} else {
			// Arrays.asList wraps the caller's array, so later writes to that array show through
			// params.
			this.params = Arrays.asList(params);
		}
	}

	public SetDataSource getDataSource() {
		// Reading the source changes it: a SubSetDataSource has its key reset to the current name
		// on every read.
		if (dataSource instanceof SubSetDataSource) {
			SubSetDataSource ds = (SubSetDataSource)dataSource;
			ds.setSetKey(name);
		}
		return dataSource;
	}

	/**
	 * Unlike fetchDataSourceX, this adds the raw field without setting a SubSetDataSource's key,
	 * and returns a plain list rather than a wrapper.
	 */
	public List fetchDataSources() {
		List list = new ArrayList();
		list.add(dataSource);
		if (containsSub) {
			list.add(createSubDataSource());
		}
		return list;
	}

	public void setDataSource(SetDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void fromXml(Element node) {
		// Missing parent and connKey attributes become empty strings, which getConnKeyX treats the
		// same as unset.
		this.parent = XmlHelper.attrValue("parent", node, "");
		this.connKey = XmlHelper.attrValue("connKey", node, "");
		this.containsSub = XmlHelper.booleanAttrValue("containsSub", node,
				false);
		// Params are read from the params element that toXml writes; with no SetParam children
		// there, params keeps its previous value.
		Element paramsNode = node.element("params");
		List nodesSetParam = paramsNode == null ? null : paramsNode.elements("SetParam");
		if (nodesSetParam != null && !nodesSetParam.isEmpty()) {
			List params = new ArrayList();
			for (int i = 0; i < nodesSetParam.size(); i++) {
				Element nodeSetParam = (Element) nodesSetParam.get(i);
				SetParam param = new SetParam();
				param.fromXml(nodeSetParam);
				params.add(param);
			}
			this.params = params;
		}
		Element ele = node.element("SetDataSource");
		if (ele != null) {
			int dataSourceType = XmlHelper.intAttrValue(
					"type", ele, 0);
			// SUB and EMPTY both give an empty source and force containsSub on, whatever the
			// attribute said. For any other type, including a missing attribute read as 0, the
			// previous dataSource is kept and, if non-null, reads this element.
			switch (dataSourceType) {
			case SetDataSource.STATIC:
				dataSource = new StaticDataSource();
				break;
			case SetDataSource.BDO:
				dataSource = new BdoDataSource();
				break;
			case SetDataSource.SUB:
			case SetDataSource.EMPTY:
				dataSource = new EmptyDataSource();
				containsSub = true;
				break;
			}
			if (dataSource != null) {
				dataSource.fromXml(ele);
			}
		}
	}

	public Element toXml() {
		Element node = new DefaultElement("GeneralSet");
		// parent is written only when non-blank but connKey whenever non-empty. A whitespace-only
		// connKey therefore survives a round trip, while a whitespace-only parent comes back as an
		// empty string.
		if (StringUtils.isNotBlank(this.parent)) {
			node.add(new DefaultAttribute("parent", this.parent));
		}
		if(StringUtils.isNotEmpty(this.connKey)){
			node.addAttribute("connKey", this.connKey);
		}
		if (params != null && !params.isEmpty()) {
			Element paramsNode = new DefaultElement("params");
			for (int i = 0; i < this.params.size(); i++) {
				SetParam param = (SetParam) this.params.get(i);
				paramsNode.add(param.toXml());
			}
			node.add(paramsNode);
		}
		// Goes through getDataSource, so a SubSetDataSource is written with the current name as
		// its key.
		if (this.getDataSource() != null) {
			node.add(this.getDataSource().toXml());
		}
		// The attribute is written only when true; fromXml defaults it to false when it is absent.
		if (containsSub) {
			node.addAttribute("containsSub", String.valueOf(containsSub));
		}
		return node;
	}
	public String getConnKey() {
		return connKey;
	}

	public void setConnKey(String connKey) {
		this.connKey = connKey;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isContainsSub() {
		return containsSub;
	}

	public void setContainsSub(boolean containsSub) {
		this.containsSub = containsSub;
	}
}
