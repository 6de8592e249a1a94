/*
 * Pairs one cached value with the time it was stored, which CacheManager's cleanup compares
 * against.
 */
package com.valrerio.set;

class CacheElement {

	//内容
	Object ele;
	
	//上次访问时间
	long previousAccessTime;
	
	public Object getEle() {
		return ele;
	}
	
	public void setEle(Object ele) {
		this.ele = ele;
	}
	
	public long getPreviousAccessTime() {
		return previousAccessTime;
	}
	
	public void setPreviousAccessTime(long previousAccessTime) {
		this.previousAccessTime = previousAccessTime;
	}
}
