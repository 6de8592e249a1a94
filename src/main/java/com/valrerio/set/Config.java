/*
 * Holds one volume's set storage settings: volume name, table name, connection key and whether the
 * table may be created. fromXml and toXml map these to the volume, table, conn and creatable
 * attributes of a Config element. equals and hashCode compare all four fields, so configs match by
 * value.
 */
package com.valrerio.set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *	 客户卷DNSet 配置
 */
public class Config implements Xmlable{
	public static final String DEFAULT_TABLE_NAME = "TempSetData";
	// 卷名称
	private String volume;
	
	private boolean canCreateTable;
	
	//表名
	private String tableName = DEFAULT_TABLE_NAME;
	//客户卷数据库连接key
	private String connKey  = "connKey";
	
	public void fromXml(Element node){
		this.volume = XmlHelper.attrValue("volume", node,null);
		// A missing table attribute falls back to TempSetData, while a missing conn gives null
		// rather than the field's initial "connKey".
		this.tableName = XmlHelper.attrValue("table", node, DEFAULT_TABLE_NAME);
		this.connKey = XmlHelper.attrValue("conn", node, null);
		this.canCreateTable = XmlHelper.booleanAttrValue("creatable", node, false);
	}

	public Element toXml() {
		// Returns null instead of an element when volume, table or connection key is blank;
		// ConfigManager.toXml then leaves that config out.
		if(StringUtils.isNotBlank(volume) && StringUtils.isNotBlank(tableName)
				&& StringUtils.isNotBlank(connKey)){
			Element ele = DocumentHelper.createElement("Config");
			ele.addAttribute("volume", volume);
			ele.addAttribute("table", tableName);
			ele.addAttribute("conn", connKey);
			ele.addAttribute("creatable", String.valueOf(canCreateTable));
			return ele;
		}
		return null;		
	}
	public String getConnKey() {
		return connKey;
	}

	public void setConnKey(String connKey) {
		this.connKey = connKey;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if(obj instanceof Config){
			Config target = (Config)obj;
			if(StringUtils.equals(target.connKey, this.connKey)
					&& StringUtils.equals(target.volume, this.volume)
					&& StringUtils.equals(target.tableName, this.tableName)
					&& target.canCreateTable == this.canCreateTable){
				return true;
			}
			return false;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Summing the string hashes, plus one when canCreateTable is true, keeps equal configs
		// hashing alike; null fields add nothing.
		int hashCode = 0;
		if(this.volume != null)
			hashCode += this.volume.hashCode();
		if(this.connKey != null)
			hashCode += this.connKey.hashCode();
		if(this.tableName != null)
			hashCode += this.tableName.hashCode();
		if(this.canCreateTable)
			hashCode ++;
		return hashCode;
	}

	public void setCanCreateTable(boolean canCreateTable) {
		this.canCreateTable = canCreateTable;
	}

	public boolean isCanCreateTable() {
		return canCreateTable;
	}

}
