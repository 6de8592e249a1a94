/*
 * Holds a set parameter's name, display name, description and value. It reads and writes them as
 * attributes of a "SetParam" XML element and compares params by all four strings.
 */
package com.valrerio.set;

import com.valrerio.util.DNUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultElement;

public class SetParam implements Xmlable {
	private String name;
	private String dispName;
	private String desc;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDispName() {
		return dispName;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * 接收Xml句柄
	 * 
	 * @param node
	 *            Xml句柄
	 */
	public void fromXml(Element node) {
		// null is passed as the default for each missing attribute.
		name = DNUtil.getStringValue(node, "name", null);
		dispName = DNUtil.getStringValue(node, "dispName", null);
		desc = DNUtil.getStringValue(node, "desc", null);
		value = DNUtil.getStringValue(node, "value", null);
	}

	public Element toXml() {
		// Blank or null values are left out, so they come back as null through fromXml.
		Element node = new DefaultElement("SetParam");
		if(StringUtils.isNotBlank(name)){
			node.add(new DefaultAttribute("name", name));
		}
		if(StringUtils.isNotBlank(dispName)){
			node.add(new DefaultAttribute("dispName", dispName));
		}
		if(StringUtils.isNotBlank(desc)){
			node.add(new DefaultAttribute("desc", desc));
		}
		if(StringUtils.isNotBlank(value)){
			node.add(new DefaultAttribute("value", value));
		}
		return node;
	}
	
	public boolean equals(Object obj) {
		if(obj instanceof SetParam){
			SetParam param = (SetParam)obj;
			// Two params whose four strings are all null are equal.
			if(StringUtils.equals(desc, param.getDesc())
			&&StringUtils.equals(dispName, param.getDispName())
			&&StringUtils.equals(name, param.getName())
			&&StringUtils.equals(value, param.getValue())
			){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	public int hashCode() {
		// Starts at -1 and adds the hash of each non-null string, so a param with all fields null
		// hashes to -1 and equal params hash alike.
		int hashCode = -1;
		if(desc!=null){
			hashCode += desc.hashCode();
		}
		if(dispName!=null){
			hashCode += dispName.hashCode();
		}
		if(name!=null){
			hashCode += name.hashCode();
		}
		if(value!=null){
			hashCode += value.hashCode();
		}
		return hashCode;
	}
}
