/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.toolkit.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Deflate compression of text; the String form is Base64, so that it can go into XML text.
 */
public class CompHelper {
	public static byte[] compress(byte[] bytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DeflaterOutputStream deflater = new DeflaterOutputStream(out);
			deflater.write(bytes);
			deflater.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	public static String compressToStr(byte[] bytes) {
		return Base64.getEncoder().encodeToString(compress(bytes));
	}

	public static String decompress(byte[] bytes, String charset) {
		try {
			InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), charset);
		} catch (IOException e) {
			throw new IllegalArgumentException("not compressed data: " + e.getMessage());
		}
	}

	public static String decompress(String text, String charset) {
		return decompress(Base64.getMimeDecoder().decode(text), charset);
	}
}
