/*
 * Holds the per-volume Config entries in one shared instance and stores them in a file named
 * DNSet.config under a given directory. load reads the Configs child of the file's root into the
 * list. save writes the list back under a new Set root, so the two form a round trip. getByVolume
 * returns the first entry whose volume equals the given name. A missing file leaves the list as it
 * was. FileNotFoundException on read and IOException on save are printed, not thrown.
 */
package com.valrerio.set;

import com.valrerio.knowledge.config.ConfigOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *	客户卷分库配置
 */
public class ConfigManager implements Xmlable,ConfigOperation{
	
	private static final ConfigManager instance;
	static{
		instance = new ConfigManager();
	}
	
	public List getConfigs() {
		// Returns a copy, so callers cannot change the held list through it; setConfigs likewise
		// copies its argument.
		return new ArrayList(configs);
	}

	public void setConfigs(List configs) {
		this.configs = new ArrayList(configs);
	}

	public Config getByVolume(String volume) {
		if(CollectionUtils.isEmpty(configs)){
			return null;
		}
		Iterator iterator = configs.iterator();
		while(iterator.hasNext()){
			Config config = (Config)iterator.next();
			// StringUtils.equals is null-safe, so a null volume matches the first config whose
			// volume is also null.
			if(StringUtils.equals(volume, config.getVolume())){
				return config;
			}
		}
		return null;
	}

	public void addConfig(Config config){
		// There is no duplicate check: if a second config is added for a volume, getByVolume still
		// finds the first one.
		configs.add(config);
	}

	private List configs = new ArrayList(); 
	
	/* (non-Javadoc)
	 * @see com.valrerio.set.Xmlable#fromXml(org.dom4j.Element)
	 */
	public void fromXml(Element node) {
		// Clearing comes first, so a null node empties the list rather than keeping old entries.
		this.configs.clear();
		if(node == null){
			return;
		}
		List config = node.elements("Config");
		if(CollectionUtils.isNotEmpty(config)){
			Iterator iterator = config.iterator();
			while(iterator.hasNext()){
				Element ele = (Element)iterator.next();
				if(ele != null){
					Config configObj = new Config();
					configObj.fromXml(ele);
					this.configs.add(configObj);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.valrerio.set.Xmlable#toXml()
	 */
	public Element toXml() {
		if(CollectionUtils.isEmpty(configs)){
			return null;
		}
		Element ele = DocumentHelper.createElement("Configs");
		Iterator iterator = configs.iterator();
		while(iterator.hasNext()){
			Config config = (Config)iterator.next();
			if(config != null){
				Element xml = config.toXml();
				// Configs with a blank field produce no element, so they are missing from the
				// saved file and lost on the next load.
				if(xml != null){
					ele.add(xml);
				}
			}
		}
		return ele;
	}

	public static ConfigManager getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see com.valrerio.knowledge.config.ConfigOperation#load(java.lang.String)
	 */
	public void load(String path) {
		Document doc = null;
		try {
			
			String filePath = path+File.separator+"DNSet.config";
			
			File file = new File(filePath);
			// With no file, doc stays null and the current configs are kept untouched.
			if(file.exists()){
				doc = XmlHelper.read(new FileInputStream(filePath));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(doc != null){
			Element root = doc.getRootElement();
			if(root != null){
				// A file without a Configs element passes null to fromXml, which clears the list.
				Element config = root.element("Configs");
				fromXml(config);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.valrerio.knowledge.config.ConfigOperation#save(java.lang.String)
	 */
	public void save(String path) {
		Element root = DocumentHelper.createElement("Set");
		// toXml gives null for an empty list, leaving a bare Set root in the saved file.
		Element xml = toXml();
		if (xml != null) {
			root.add(xml);
		}	
		Document doc = DocumentHelper.createDocument();
		doc.setRootElement(root);	
		try {
			XmlHelper.save(doc, path+File.separator+"DNSet.config");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
