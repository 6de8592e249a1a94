/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.util;

import org.dom4j.Element;

/**
 * Reads attributes of XML elements.
 */
public class DNUtil {
	public static String getStringValue(Element node, String attr, String defaultValue) {
		String value = node.attributeValue(attr);
		return value == null ? defaultValue : value;
	}

	public static int getIntValue(Element node, String attr, int defaultValue) {
		try {
			return Integer.parseInt(node.attributeValue(attr));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
