package com.valrerio.set;

/**
 * 结果集代表对象
 * 
 * 
 */
public class SetDataSet {
	/**
	 * 内容行
	 */
	private String[][] datas;
	/**
	 * 字段集合
	 */
	private SetField[] fields;

	public String[][] getDatas() {
		return datas;
	}

	public void setDatas(String[][] datas) {
		this.datas = datas;
	}

	public SetField[] getFields() {
		return fields;
	}

	public void setFields(SetField[] fields) {
		this.fields = fields;
	}

	/**
	 * Zero when no rows were set.
	 */
	public int count() {
		if (getDatas() == null) {
			return 0;
		}
		return getDatas().length;
	}

	/**
	 * 获取单元格的值
	 * 
	 * @param columnIndex
	 *            字段索引
	 * @param rowIndex
	 *            行索引
	 * @return
	 */
	public String fetchByColumn(int columnIndex, int rowIndex) {
		// Column comes first in the arguments but the array is indexed row first. Indexes are not
		// checked.
		String[][] data = getDatas();
		if (data == null) {
			return null;
		}
		return data[rowIndex][columnIndex];
	}

	/**
	 * 在前两个字段中查找编码字段的索引，找不到时返回0
	 * 
	 * @return
	 */
	public int fetchByIDFieldValue() {
		// Only the first two fields are searched, and null entries are skipped. For fields
		// [name, id] it returns 1.
		SetField[] fields = getFields();
		if (fields == null || fields.length < 1) {
			return SetField.FIELD_ID_VALUE;
		}
		for (int i = 0; i < fields.length && i < 2; i++) {
			SetField field = fields[i];
			if (field == null) {
				continue;
			}
			if (field._isId()) {
				return i;
			}
		}
		return SetField.FIELD_ID_VALUE;
	}

	/**
	 * 在前两个字段中查找名称字段的索引，找不到时返回1
	 * 
	 * @return
	 */
	public int fetchByNameFieldValue() {
		// For fields [name, id] it returns 0.
		SetField[] fields = getFields();
		if (fields == null || fields.length < 1) {
			return SetField.FIELD_NAME_VALUE;
		}
		for (int i = 0; i < fields.length && i < 2; i++) {
			SetField field = fields[i];
			if (field == null) {
				continue;
			}
			if (field._isName()) {
				return i;
			}
		}
		return SetField.FIELD_NAME_VALUE;
	}

}
