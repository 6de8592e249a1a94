/*
 * Describes a data source backed by a named business object, fetched through DNServerHelper either
 * as SQL or as a ready string table. Caller parameters are renamed through the declared SetParam
 * list before they reach the server. The field list supplies both the column names requested from
 * execBDO and the id field that processSelectCols uses to narrow the SQL to the id column. fromXml
 * and toXml round-trip name, type, scheme, parameters and fields under a SetDataSource element
 * tagged with the BDO type.
 */
package com.valrerio.set.datasource;

import com.valrerio.knowledge.privilege.Header;
import com.valrerio.set.DNServerHelper;
import com.valrerio.set.SetDataSet;
import com.valrerio.set.SetField;
import com.valrerio.set.SetParam;
import com.valrerio.set.Xmlable;
import com.valrerio.util.DNUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.tree.DefaultAttribute;

public class BdoDataSource extends SetDataSource implements Serializable ,Xmlable {

	private static final long serialVersionUID = -5764406243522098278L;

	private String bdoName;

	private List bdoParams;

	private String bdoScheme;

	/**
	 * The default of 8 matches the default fromXml uses when the attribute is absent; toXml omits
	 * the attribute only when the value is 0.
	 */
	private int bdoType = 8;

	private SetField[] fields;

	@Override
	public String fetchSql(Header header, Connection conn, Map params) {
		DNServerHelper helper = new DNServerHelper(header, null);
		// The server builds the SQL from the name, type and renamed parameters, and the result is
		// then narrowed to the id column when one is declared.
		String sql = helper.getBdoSql(this.bdoName, this.bdoType, this.getParams(params));
		return processSelectCols(sql);
	}
	
	/**
	 * When an id field with a non-empty name exists, the SQL is wrapped as a subquery, e.g.
	 * "select code from (<sql>) aTable". Otherwise, each text run between "SELECT" and "FROM"
	 * (matched case-sensitively) whose column list holds the id column has its first occurrence
	 * replaced by that single column.
	 */
	public String processSelectCols(String sql) {
		
		SetField idfield = getIdField();
		if(idfield != null) {
			String name = idfield.getName();
			if(StringUtils.isNotEmpty(name)) {
				return new StringBuilder("select ").append(name).append(" from (").append(sql).append(") aTable ").toString();
			}
		}
		
		
		if(StringUtils.isNotEmpty(sql)) {
			String[] substrings = StringUtils.substringsBetween(sql, "SELECT", "FROM");
			if(!ArrayUtils.isEmpty(substrings)) {
				for(int i=0;i<substrings.length;i++) {
					String selectCols = substrings[i];
					if(StringUtils.isNotEmpty(selectCols)) {
						String idCol = getIdCols(selectCols);
						if(StringUtils.isNotEmpty(idCol)) {
							sql = StringUtils.replaceOnce(sql, selectCols, new StringBuilder(" ").append(idCol).append(" ").toString());
						} 
					}
				}
				return sql;
			}
		}
		return sql;
	}
	
	/**
	 * Trims the select item and splits it at the first occurrence of split. It matches when the
	 * text before or after that point equals idColName, or, if split is not found, when the whole
	 * item does. With split "AS", "t.CODE AS code" matches the name "code" through the part after
	 * it.
	 */
	private boolean isIdCol(String select, String idColName, String split) {
		if(select != null) {
			select = StringUtils.trim(select);
			int asIndex = select.indexOf(split);
			if(asIndex != -1) {
				String pre = StringUtils.trim(select.substring(0, asIndex));
				if(StringUtils.equals(pre, idColName)) {
					return true;
				}
				
				String suf = StringUtils.trim(select.substring(asIndex + split.length()));
				if(StringUtils.equals(suf, idColName)) {
					return true;
				}
			} else {
				if(StringUtils.equals(idColName, select.trim())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Splits the column list on commas and returns the first item that matches the id name, trying
	 * an "AS" alias before a space-separated one. It returns null when there is no id field or no
	 * match. Example: " a, b code " with id name "code" yields " b code ", which matches on the
	 * space split.
	 */
	private String getIdCols(String selectCols) {
		String idCol = null;
		if(StringUtils.isNotEmpty(selectCols)) {
			SetField field = getIdField();
			if(field != null) {
				String name = field.getName();
				String[] selects = selectCols.split(",");
				if(selects != null) {
					for(int i=0;i<selects.length;i++) {
						String select = selects[i];
						if(isIdCol(select, name, "AS")) {
							idCol = select;
							break;
						} else if(isIdCol(select, name, " ")) {
							idCol = select;
							break;
						}
					}
				}
			}
		}
		return idCol;
	}
	
	@Override
	public SetDataSet fetchResultSet(Header header, Map params) {
		DNServerHelper server = new DNServerHelper(header, null);
		
		List list = getSelFields();
		
		SetField[] setFields = getFields();
		
		// execBDO receives this source itself, the renamed parameters and the field names in field
		// order, and the returned rows are paired with the same fields array.
		String[][] data = server.execBDO(this, this.getParams(params), list);
		
		SetDataSet set = new SetDataSet();
		set.setDatas(data);
		set.setFields(setFields);
		
		return set;
	}

	/**
	 * Returns the field names in array order, or an empty list when fields is null.
	 */
	private List getSelFields() {
		List list = new ArrayList();
		SetField[] fields2 = getFields();
		for(int i=0;fields2!=null && i<fields2.length; i++) {
			list.add(fields2[i].getName());
		}
		return list;
	}
	
	/**
	 * If several fields are flagged as id, the last one in the array wins. The result is null when
	 * the array is null or empty.
	 */
	private SetField getIdField() {
		SetField returnMe = null;
		if(!ArrayUtils.isEmpty(fields)) {
			for(int i=0;i<fields.length; i++) {
				SetField field = fields[i];
				if(field != null && field._isId()) {
					returnMe = field;
				}
			}
			return returnMe;
		} 
		return returnMe;
	}


	public boolean canReturnSql(Header header, String conName) {
		DNServerHelper server = new DNServerHelper(header, null);
		// The answer comes from the server, based on the header's target volume, this source's
		// name and the given connection name.
		return server.canReturnSql(header.getTargetVolume(), this.bdoName, conName);
	}

	public String getBdoName() {
		return bdoName;
	}

	public void setBdoName(String bdoName) {
		if (StringUtils.isEmpty(bdoName))
			throw new IllegalArgumentException("bdo名称为空！");
		this.bdoName = bdoName;
	}

	/**
	 * Builds a new array from the list on each call.
	 */
	public SetParam[] getBdoParams() {
		if (this.bdoParams == null)
			return null;
		return (SetParam[]) this.bdoParams.toArray(new SetParam[0]);
	}

	/**
	 * Returns a new map whose keys are renamed by getParamKey. Values pass through unchanged, and
	 * null input yields null.
	 */
	private Map getParams(Map params) {
		if (params == null)
			return null;
		Map mp = new HashMap();
		Set set = params.entrySet();
		for (Iterator it = set.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			mp.put(getParamKey((String)entry.getKey()), entry.getValue());
		}
		return mp;
	}

	/**
	 * With no declared parameters the name is kept. Otherwise the matching SetParam's value
	 * becomes the key and an undeclared name maps to null, so several undeclared entries collapse
	 * into one null key holding the last value iterated.
	 */
	private String getParamKey(String paramName) {
		SetParam[] bdoParams = getBdoParams();
		if (bdoParams == null)
			return paramName;
		for (int i = 0; i < bdoParams.length; i++) {
			SetParam setParam = bdoParams[i];
			if (StringUtils.equals(setParam.getName(), paramName)) {
				return setParam.getValue();
			}
		}
		return null;
	}

	/**
	 * Copies the array into a new list; null clears the parameters.
	 */
	public void setBdoParams(SetParam[] bdoParams) {
		if (bdoParams != null) {
			List params = new ArrayList();
			for (int i = 0; i < bdoParams.length; i++) {
				params.add(bdoParams[i]);
			}
			this.bdoParams = params;
		} else {
			this.bdoParams = null;
		}
	}

	public String getBdoScheme() {
		return bdoScheme;
	}

	public void setBdoScheme(String bdoScheme) {
		this.bdoScheme = bdoScheme;
	}

	public int getBdoType() {
		return bdoType;
	}

	public void setBdoType(int bdoType) {
		this.bdoType = bdoType;
	}

	/**
	 * Missing attributes fall back to "" for name and scheme and to 8 for type. The parameter list
	 * is replaced only when SetParam children exist, so an element without them keeps any list
	 * already set.
	 */
	public void fromXml(Element node) {
		this.bdoName = DNUtil.getStringValue(node, "bdoName", "");
		this.bdoType = DNUtil.getIntValue(node, "bdoType", 8);
		this.fields = StaticDataSource.fromEle(node);
		List nodesSetParam = node.elements("SetParam");
		if (nodesSetParam != null && !nodesSetParam.isEmpty()) {
			List params = new ArrayList();
			for (int i = 0; i < nodesSetParam.size(); i++) {
				Element nodeSetParam = (Element) nodesSetParam.get(i);
				SetParam param = new SetParam();
				param.fromXml(nodeSetParam);
				params.add(param);
			}
			this.bdoParams = params;
		}
		this.bdoScheme = DNUtil.getStringValue(node, "bdoScheme", "");
	}

	public Element toXml() {
		// The base element already carries the type attribute with the BDO code.
		Element node = super.toXml();
		if (StringUtils.isNotBlank(bdoName))
			node.add(new DefaultAttribute("bdoName", bdoName));
		if (bdoParams != null && !bdoParams.isEmpty()) {
			for (int i = 0; i < bdoParams.size(); i++) {
				SetParam param = (SetParam) bdoParams.get(i);
				node.add(param.toXml());
			}

		}
		if (StringUtils.isNotBlank(bdoScheme))
			node.add(new DefaultAttribute("bdoScheme", bdoScheme));
		if (bdoType != 0)
			node.add(new DefaultAttribute("bdoType", Integer.toString(bdoType)));

		// Fields go last, as a child built by StaticDataSource, and are added only when that
		// builder returns an element.
		Element ele = StaticDataSource.toEle(fields);
		if (ele != null)
			node.add(ele);
		return node;
	}

	/**
	 * Equality uses name, parameter list, scheme and type; the fields array takes no part.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof BdoDataSource) {
			BdoDataSource source = (BdoDataSource) obj;
			if (!StringUtils.equals(bdoName, source.getBdoName()))
				return false;
			if (!ListUtils.isEqualList(bdoParams, source.bdoParams))
				return false;
			if (!StringUtils.equals(bdoScheme, source.getBdoScheme()))
				return false;
			if (bdoType != source.getBdoType())
				return false;
			else
				return true;
		}
		return false;
	}

	public int hashCode() {
		// Starts at -1 and adds each part's hash. An empty parameter list adds nothing, just like
		// a null one.
		int hashCode = -1;
		if (bdoName != null)
			hashCode += bdoName.hashCode();
		if (bdoParams != null && !bdoParams.isEmpty())
			hashCode += ListUtils.hashCodeForList(bdoParams);
		if (bdoScheme != null)
			hashCode += bdoScheme.hashCode();
		hashCode += bdoType;
		return hashCode;
	}

	public SetField[] getFields() {
		return fields;
	}

	public void setFields(SetField[] fields) {
		this.fields = fields;
	}

	@Override
	public int getObjType() {
		return BDO;
	}
	
	@Override
	public boolean staticDataSource(Header header) {
		return false;
	}

}
