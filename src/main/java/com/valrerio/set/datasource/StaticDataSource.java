/*
 * Holds a fixed table of string rows in memory and serves it as a data set, capped by the
 * fetch-row limit taken from the request parameters. Rows arrive through add, or are replaced
 * wholesale by fromXml or setCompedData, and each row is a List of String cells whose first cell
 * serves as the key for delete. fetchResultSet wraps the rows and field definitions in a
 * SetDataSet, and fetchSql writes that same data set through DbHelper.insertToDb. For storage,
 * getBytes renders rows as <records><r><c>…</c></r></records> markup, which is compressed either
 * into the text of a "records" element or into a CompressedData, and fromXmlForData parses that
 * markup back by plain text search.
 */
package com.valrerio.set.datasource;

import com.valrerio.common.collection.DNArray;
import com.valrerio.knowledge.privilege.Header;
import com.valrerio.set.DNServerHelper;
import com.valrerio.set.DbHelper;
import com.valrerio.set.GeneralSetService;
import com.valrerio.set.SetDataSet;
import com.valrerio.set.SetField;
import com.valrerio.set.Xmlable;
import com.valrerio.toolkit.helper.CompHelper;
import com.valrerio.util.CompressedData;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.KeyValue;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

/**
 * 静态数据源
 */
public class StaticDataSource extends SetDataSource implements Serializable, Xmlable{
	private static final long serialVersionUID = -991819542243893000L;

	/**
	 * Charset used both to encode the row markup before compression and to decode it after
	 * decompression.
	 */
	public static final String UTF_8 = "utf-8";
	/**
	 * Each element is a List of cell values; add only admits lists whose non-null items are
	 * Strings, which getData relies on when it copies them into String[].
	 */
	private List datas = new ArrayList();
	/**
	 * Field definitions are read from and written to the "Fields" XML element; they are not
	 * derived from the rows.
	 */
	private SetField[] fields;
	
	public static final int NUMBER = 10;
	public static final int STRING = 20;

	public SetDataSet fetchResultSet(Header header, Map params) {
		SetDataSet dataSet = new SetDataSet();
		dataSet.setDatas(getData(params));
		dataSet.setFields(getFields());
		return dataSet;
	}

	/**
	 * Builds the same data set as fetchResultSet and inserts it through the given connection,
	 * using the config from GeneralSetService; returns null when the insert yields no key-value
	 * pair.
	 */
	public String fetchSql(Header header, Connection conn, Map params) {
		String[][] data = getData(params);
		SetDataSet dataSet = new SetDataSet();
		dataSet.setDatas(data);
		dataSet.setFields(getFields());
		KeyValue keyValue = DbHelper.insertToDb(conn, dataSet,
				GeneralSetService.getConfigByVolumeName());
		if (keyValue == null) {
			return null;
		}
		return (String) keyValue.getValue();
	}

	/**
	 * With 5 stored rows, a fetch row of 3 returns the first three, while -1 or 8 returns all
	 * five. With no rows held, it returns null rather than an empty array.
	 */
	String[][] getData(Map params) {
		List list = datas;
		if (list != null && list.size() > 0) { // having data
			int len = list.size();
			int fetchRow = DNServerHelper.getFetchRow(params);
			// -1 means no row limit
			if (fetchRow != -1 && fetchRow < len) {
				len = fetchRow;
			}
			String[][] data = new String[len][];
			for (int i = 0; i < len; i++) {
				data[i] = (String[]) ((List) list.get(i)).toArray(new String[0]);
			}
			return data;
		}
		return null;
	}

	public void setDatas(DNArray[] datas) {

	}

	public DNArray[] getDatas() {
		return null;
	}

	/**
	 * Null rows stay null at their index, so output positions line up with the input. A null list
	 * yields null.
	 */
	public static DNArray[] toArray(List records) {
		DNArray[] returnMe = null;
		if (records == null) {
			return returnMe;
		}
		returnMe = new DNArray[records.size()];
		for (int i = 0; i < records.size(); i++) {
			List data = (List) records.get(i);
			if (data == null) {
				returnMe[i] = null;
				continue;
			}
			String[] dataArray = (String[]) data.toArray(new String[0]);
			DNArray array = new DNArray();
			array.setItems(dataArray);
			returnMe[i] = array;
		}
		return returnMe;
	}
	
	/**
	 * A whole row is dropped silently if any cell is a non-null non-String, while null cells are
	 * kept. Null or empty rows are ignored.
	 */
	public void add(List record){
		if(record==null || record.isEmpty()){
			return;
		}
		
		for(int i=0;i<record.size();i++){
			Object object = record.get(i);
			if(object!=null && !(object instanceof String)){
				return;
			}
		}
		// The caller's list itself is stored, so later changes to it show in the data.
		datas.add(record);
	}
	
	/**
	 * Compares the key against the first cell of each row; a null key matches rows whose first
	 * cell is null, and empty rows.
	 */
	public void delete(String key){
		if(datas==null || datas.isEmpty()){
			return ;
		}
		
		for(int i=0;i<datas.size();i++){
			List record = (List)datas.get(i);
			if(StringUtils.equals(key, record.isEmpty() ? null : (String)record.get(0))){
				datas.remove(i);
				// Stepping back after a removal keeps the row that shifted into index i from being
				// skipped.
				i--;
			}
		}
	}

	/**
	 * Rows are found by text search, not XML parsing, so "<r><c>a</c><c>b</c></r>" gives
	 * {{"a","b"}} and cell text is taken without unescaping. A row with no <c> spans maps to null.
	 */
	public String[][] fromXmlForData(String xml) {
		String[] startStr = StringUtils.substringsBetween(xml, "<r>", "</r>");
		if (startStr != null && startStr.length > 0) {
			String[][] returnMe = new String[startStr.length][];
			for (int i = 0; i < startStr.length; i++) {
				returnMe[i] = startStr[i] == null ? null
						: StringUtils.substringsBetween(startStr[i], "<c>",
								"</c>");
			}
			return returnMe;
		}
		return null;
	}

	/**
	 * Always returns a list, empty when nothing parses, and null rows become empty lists. Rows
	 * from Arrays.asList are fixed-size, so cells cannot later be added to or removed from them.
	 */
	public List fromXmlForList(String xml) {
		String[][] arr = fromXmlForData(xml);
		List list = new ArrayList();
		if (arr != null && arr.length > 0) {
			for (int i = 0; i < arr.length; i++) {
				list.add(arr[i] == null ? new ArrayList() : Arrays.asList(arr[i]));
			}
			return list;
		}
		return list;
	}

	/**
	 * Fields are always replaced, possibly with null. Rows are replaced only when a records
	 * element exists and decompresses to non-empty text; otherwise the existing rows stay.
	 */
	public void fromXml(Element node) {
		fields = StaticDataSource.fromEle(node);
		Element recordsNode = node.element("records");
		fromCompXmlForData(recordsNode);
	}

	private void fromCompXmlForData(Element ele) {
		if (ele == null) {
			return;
		}
		String text = ele.getText();
		text = CompHelper.decompress(text, UTF_8);
		if (StringUtils.isNotEmpty(text)) {
			fromXmlForDatas(text);
		}
	}

	private void fromXmlForDatas(String xml) {
		if (xml == null) {
			return;
		}
		datas = fromXmlForList(xml);
	}

	/**
	 * Returns null for null or empty fields, so toXml can leave the element out.
	 */
	public static Element toEle(SetField[] fields) {
		if (ArrayUtils.isEmpty(fields)) {
			return null;
		}
		Element ele = new DefaultElement("Fields");
		for (int i = 0; i < fields.length; i++) {
			SetField setField = fields[i];
			if (ele != null) {
				Element xml = setField.toXml();
				ele.add(xml);
			}
		}
		return ele;
	}

	/**
	 * Returns null rather than an empty array when the Fields element or its Field children are
	 * missing. Field order follows element order.
	 */
	public static SetField[] fromEle(Element ele) {
		Element fieldEle = ele.element("Fields");
		if (fieldEle != null) {
			List eles = fieldEle.elements("Field");
			if (eles != null && !eles.isEmpty()) {
				SetField[] returnMe = new SetField[eles.size()];
				for (int i = 0; i < eles.size(); i++) {
					Element e = (Element) eles.get(i);
					SetField field = new SetField();
					field.fromXml(e);
					returnMe[i] = field;
				}
				return returnMe;
			}
		}
		return null;
	}

	/**
	 * Fields and records are each appended only when present, so an instance with no rows writes
	 * no records element.
	 */
	public Element toXml() {
		Element node = super.toXml();
		Element fieldEle = toEle(fields);
		if (fieldEle != null)
			node.add(fieldEle);
		if (datas != null && !datas.isEmpty()) {
			Element recordsNode = toDatasCompedXml();
			node.add(recordsNode);
		}
		return node;
	}
	
	/**
	 * Empty rows are dropped and null cells skipped, so ["a",null,"b"] becomes an r element with
	 * two c children.
	 */
	private Element toDatasXml(){
		Element recordsNode = new DefaultElement("records");
		for (int i = 0; i < datas.size(); i++) {
			List record = (List) datas.get(i);
			if (record != null && record.size() > 0) {
				Element recordNode = new DefaultElement("r");
				for (int j = 0; j < record.size(); j++) {
					String text = (String) record.get(j);
					if (text != null) {
						Element reNode = new DefaultElement("c");
						reNode.setText(text);
						recordNode.add(reNode);
					}
				}
				recordsNode.add(recordNode);
			}
		}
		return recordsNode;
	}
	
	/**
	 * The element text is the compressed string of the getBytes markup; with no rows the element
	 * has no text.
	 */
	private Element toDatasCompedXml(){
		Element ele = DocumentHelper.createElement("records");
		if (CollectionUtils.isNotEmpty(datas)) {
			byte[] bytes = getBytes();
			if(bytes != null){
				String compStr = CompHelper.compressToStr(bytes);
				ele.addText(compStr);
			}
		}
		return ele;
	}

	/**
	 * Cell values are appended without XML escaping, to match the text-search parsing in
	 * fromXmlForData. Null cells are dropped, so ["a",null,"b"] is written as
	 * <r><c>a</c><c>b</c></r> and reads back as ["a","b"].
	 */
	private byte[] getBytes() {
		byte[] bytes = null;
		StringBuffer sb = new StringBuffer();
		sb.append("<records>");
		if(datas != null && !datas.isEmpty()){
			for (int i = 0; i < datas.size(); i++) {
				List list = (List) datas.get(i);
				if (list != null && !list.isEmpty()) {
					sb.append("<r>");
					for (int j = 0; j < list.size(); j++) {
						if(list.get(j) != null)
							sb.append("<c>").append(list.get(j)).append("</c>");
					}
					sb.append("</r>");
				}
			}
		}
		sb.append("</records>");
		try {
			bytes = sb.toString().getBytes(UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Two instances with no rows are equal. Otherwise both must hold the same number of rows,
	 * compared pairwise. A pair is skipped when either row is null or empty or their lengths
	 * differ. Fields are not compared.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof StaticDataSource) {
			StaticDataSource source = (StaticDataSource) obj;
			if (datas.isEmpty() && source.getDataList().isEmpty()) {
				return true;
			}
			if (datas == null && source.getDataList() == null) {
				return true;
			}
			if (datas != null && !datas.isEmpty()
					&& source.getDataList() != null
					&& !source.getDataList().isEmpty()
					&& datas.size() == source.getDataList().size()) {
				for (int i = 0; i < datas.size(); i++) {
					List from = (List) datas.get(i);
					List to = (List) source.getDataList().get(i);
					if (from == null || from.isEmpty() || to == null
							|| to.isEmpty() || from.size() != to.size()) {
						continue;
					}
					boolean compare = true;
					for (int m = 0; m < from.size(); m++) {
						// A null cell counts as equal to "".
						Object object = from.get(m) == null ? "" : from.get(m);
						Object otherObject = to.get(m) == null ? "" : to.get(m);
						if (!ObjectUtils.equals(object, otherObject)) {
							compare = false;
						}
					}
					if (!compare)
						return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Package-level access lets equals read another instance's rows.
	 */
	List getDataList() {
		return datas;
	}

	/**
	 * Empty or absent data always hashes to -1, other data to its row count: equals treats null
	 * cells as "" and skips rows it cannot compare, so only the row count is shared by equal sources.
	 */
	public int hashCode() {
		int hashCodeForList = -1;
		if (datas != null && !datas.isEmpty()) {
			hashCodeForList = datas.size();
		}
		return hashCodeForList;
	}

	public SetField[] getFields() {
		return this.fields;
	}

	public void setFields(SetField[] fields) {
		this.fields = fields;
	}

	public int getObjType() {
		return STATIC;
	}

	/**
	 * Returns null when there are no rows; otherwise the uncompressed byte length is stored
	 * alongside the compressed bytes.
	 */
	public CompressedData getCompedData() {
		CompressedData compData = null;
		if(CollectionUtils.isNotEmpty(datas)){
			compData = new CompressedData();
			byte[] bytes = getBytes();
			if(bytes != null){
				compData.setOrigLength(bytes.length);
				byte[] compBytes = CompHelper.compress(bytes);
				compData.setCompedText(compBytes);
			}
		}
		return compData;
	}

	/**
	 * Expects the compressed markup produced by getCompedData and replaces all rows with it;
	 * compedData must not be null.
	 */
	public void setCompedData(CompressedData compedData) {
		byte[] bytes = compedData.getCompedText();
		String xml = CompHelper.decompress(bytes, UTF_8);
		datas = fromXmlForList(xml);
	}

	public boolean staticDataSource(Header header) {
		return true;
	}
}
