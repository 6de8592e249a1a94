/*
 * Keeps values in a map, each wrapped with its store time, and prunes stale ones lazily on reads.
 * Cleanup runs only inside get, only when more than 1000 entries are held, and at most once per
 * ten minutes. It then drops entries stored more than two minutes earlier. Only put sets the time;
 * get does not refresh it.
 */
package com.valrerio.set;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 非socket连接缓存管理
 */
public class CacheManager {

	//最大值
	private static int max = 1000;
	
	//是否需要清理最大时间
	private static int overTime = 10*60*1000;//10分钟
	
	//需要被清理内容的 存活时间
	private static int cleanTime = 2*60*1000;//2分钟 
	
	private Map cache;
	
	long previousCleanTime = System.currentTimeMillis();
	
	public CacheManager(){
		cache = new HashMap();
	}
	
	/**
	 * 向容器放入数据
	 * @param key
	 * @param obj
	 */
	public void put(String key,Object obj){
		CacheElement cacheEle = new CacheElement();
		cacheEle.setEle(obj);
		cacheEle.setPreviousAccessTime(System.currentTimeMillis());
		cache.put(key,cacheEle);
	}
	
	/**
	 * Returns the CacheElement wrapper, not the stored value.
	 */
	public Object remove(String key){
		return cache.remove(key);
	}
	
	/**
	 * This is the live key set of the map, so removing a key through it removes the entry.
	 */
	public Set getKeys(){
		return cache.keySet();
	}
	
	/**
	 * 获取容器内数据
	 * @param key
	 * @return
	 */
	public Object get(String key){
		clean();
		// An absent key gives null, as does a key stored with a null value.
		if(cache.get(key) == null)return null;
		return ((CacheElement)(cache.get(key))).getEle();
	}
	
	/**
	 * 清理策略 
	 */
	private void clean(){
		
		if(cache.size() > max){
			
			long time = System.currentTimeMillis() - previousCleanTime;
			
			if(time > overTime){
				previousCleanTime = System.currentTimeMillis();
				Set entrys = cache.entrySet();
				Iterator it = entrys.iterator();
				while(it.hasNext()){
					Map.Entry entry = (Map.Entry)it.next();
					CacheElement ele = (CacheElement)entry.getValue();
					if(System.currentTimeMillis() -ele.getPreviousAccessTime()>cleanTime){
						it.remove();
					}
				}
			}	
		}
	}
	
	public void removeAll(){
		cache.clear();
	}
}
