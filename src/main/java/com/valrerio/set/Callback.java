package com.valrerio.set;

/**
 * Single-method hook. The meaning of params and of the result is left to each implementation.
 */
public interface Callback {

	/**
	 * 回调
	 * @param params
	 */
	public Object callback(Object params);
}
