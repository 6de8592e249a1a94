/*
 * Contract for objects that convert to and from a dom4j element.
 */
package com.valrerio.set;

import org.dom4j.Element;

public interface Xmlable {
	// 将对象转化为xml
	Element toXml();

	void fromXml(Element ele);
}
