/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.util;

/**
 * Compressed bytes and the length they had before.
 */
public class CompressedData {
	private int origLength;
	private byte[] compedText;

	public void setOrigLength(int origLength) {
		this.origLength = origLength;
	}

	public byte[] getCompedText() {
		return compedText;
	}

	public void setCompedText(byte[] compedText) {
		this.compedText = compedText;
	}
}
