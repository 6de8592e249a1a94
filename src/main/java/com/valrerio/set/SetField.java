/*
 * Describes one field of a set: its name, display name, business-object id, a value type, and a
 * field type that marks it as the name field (10) or the id field (20). It reads and writes itself
 * as a "Field" XML element. Equality and hashing use all five properties, and factory methods
 * build bare id or name fields.
 */
package com.valrerio.set;

import com.valrerio.util.DNUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultElement;

/**
 * 集合字段的对象 这里描述的是集合字段，是已经被整理过的，而非BDO上的字段.
 */

public class SetField implements Xmlable {
	/**
	 * 字段表示名称
	 */
	public static final int FIELD_NAME = 10;

	/**
	 * 字段表示编码
	 */
	public static final int FIELD_ID = 20;

	/**
	 * 默认的字段显示名称
	 */
	public static final String FIELD_DISPLAY_NAME = "名称";

	/**
	 * 默认的字段显示名称
	 */
	public static final String FIELD_DISPLAY_ID = "编码";

	/**
	 * id值的常规值
	 */
	public static final int FIELD_NAME_VALUE = 1;
	/**
	 * Default column indexes of the id and name columns, which SetDataSet returns when neither of
	 * the first two fields is marked.
	 */
	public static final int FIELD_ID_VALUE = 0;

	/**
	 * 显示名称
	 */
	private String dispName;
	/**
	 * 字段名
	 */
	private String name;

	/**
	 * 字段在业务对象里的记录
	 */
	private String bdoId;

	/**
	 * 字段的类型
	 */
	private int valueType = 0;

	/**
	 * 字段的类型, 这个字段表示集合的字段，是表示名称还是编码，这两个字段休息控制前段树形结构的展示
	 */
	private int fieldType = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBdoId() {
		return bdoId;
	}

	public void setBdoId(String bdoId) {
		this.bdoId = bdoId;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	/**
	 * 接收Xml句柄
	 * 
	 * @param node
	 *            Xml句柄
	 */
	public void fromXml(Element node) {
		// Missing attributes read as "" and 0, a missing dispName as null.
		dispName = DNUtil.getStringValue(node, "dispName", null);
		name = DNUtil.getStringValue(node, "name", "");
		bdoId = DNUtil.getStringValue(node, "bdoId", "");
		// The XML attribute "type" maps to fieldType, not valueType.
		fieldType = DNUtil.getIntValue(node, "type", 0);
		valueType = DNUtil.getIntValue(node, "valueType", 0);
	}

	public Element toXml() {
		Element node = new DefaultElement("Field");
		// Blank strings and zero ints are left out, matching the defaults fromXml falls back to.
		if (StringUtils.isNotBlank(dispName)) {
			node.add(new DefaultAttribute("dispName", dispName));
		}
		if (StringUtils.isNotBlank(name)) {
			node.add(new DefaultAttribute("name", name));
		}
		if (StringUtils.isNotBlank(bdoId)) {
			node.add(new DefaultAttribute("bdoId", bdoId));
		}
		if (fieldType != 0) {
			node.addAttribute("type", String.valueOf(fieldType));
		}
		if (valueType != 0) {
			node.addAttribute("valueType", String.valueOf(valueType));
		}
		return node;
	}

	public boolean equals(Object obj) {
		if (obj instanceof SetField) {
			SetField field = (SetField) obj;
			// dispName is compared too, so fields that differ only in display name are unequal.
			if (StringUtils.equals(name, field.getName())
					&& StringUtils.equals(bdoId, field.getBdoId())
					&& StringUtils.equals(dispName, field.dispName)
					&& fieldType == field.getFieldType()
					&& valueType == field.getValueType()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Starts at -1 and adds each non-null string hash plus both type ints, so fields equal
		// under equals get the same sum. For a field from createIdField the sum is -1 plus the
		// hash of its display name plus 20.
		int hashCode = -1;
		if (name != null) {
			hashCode += name.hashCode();
		}
		if (bdoId != null) {
			hashCode += bdoId.hashCode();
		}
		if (dispName != null) {
			hashCode += dispName.hashCode();
		}
		hashCode += fieldType;
		hashCode += valueType;
		return hashCode;
	}

	public static SetField createIdField() {
		return createByType(FIELD_ID, FIELD_DISPLAY_ID);

	}

	public static SetField createNameField() {
		return createByType(FIELD_NAME, FIELD_DISPLAY_NAME);
	}

	/**
	 * Only fieldType and dispName are set; name and bdoId stay null and valueType stays 0.
	 */
	private static SetField createByType(int type, String displayName) {
		SetField field = new SetField();
		field.setFieldType(type);
		field.setDispName(displayName);
		return field;
	}

	public boolean _isId() {
		if (fieldType == FIELD_ID) {
			return true;
		} else {
			return false;
		}
	}

	public boolean _isName() {
		if (fieldType == FIELD_NAME) {
			return true;
		} else {
			return false;
		}
	}

	public String getDispName() {
		return dispName;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

}
