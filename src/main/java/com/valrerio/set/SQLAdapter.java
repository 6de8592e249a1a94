/*
 * Loads the create-table SQL for a database type from an XML resource on the classpath. It also
 * offers helpers that read a file's text or find a resource's path. Text is returned with line
 * breaks and tabs flattened to spaces.
 */
package com.valrerio.set;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SQLAdapter {
	private static Logger logger =
					Logger.getLogger(SQLAdapter.class);
					public static String fileName =
									"/com/valrerio/set/sql.xml";
	
	/**
	 * The resource is parsed again on each call. The first sql element whose type matches,
	 * ignoring case and surrounding spaces, wins, and null is returned when none matches.
	 */
	public static String getSql(String type) {
		String sql = null;
		BufferedInputStream stream = new BufferedInputStream(SQLAdapter.class.getResourceAsStream(fileName));
		Document doc = XmlHelper.read(stream);
		List<Element> nodes = doc.selectNodes("/sqls/sql");
		for (Iterator<Element> iterator = nodes.iterator(); iterator.hasNext();) {
			Element ele = iterator.next();
			
			Element typeEle = ele.element("type");
			if (typeEle.getText().trim().equalsIgnoreCase(type)) {
				Element sqlEle = ele.element("create_table_sql");
				sql = sqlEle.getText();
				break;
			}
		}
		if (sql == null) {
			logger.warn("找不到对应数据库类型的SQL!");
		}
		return filterString(sql);
	}

	public static String fileToString(String fileName) {
		String str = null;
		InputStream fin = null;
		try {
			File file = new File(fileName);
			long len = file.length();
			// Reads once into a buffer of the file's length and decodes with the platform charset;
			// any failure is printed and null is returned.
			byte raw[] = new byte[(int) len];
			fin = new FileInputStream(file);
			int r = fin.read(raw);
			if (r != len)
				throw new IOException("Can't read all, " + r + " != " + len);
			str = new String(raw);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fin != null)
					fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return filterString(str);
	}

	public static String getConfigFilePath(String fileName) {
		String path = null;
		try {
			URL u = SQLAdapter.class.getClassLoader().getResource(
							fileName);
			if (u != null) {
				// Returns the URL's file part, which may be percent-encoded, or null when the
				// resource is absent.
				path = u.getFile();
			}
		} catch (Exception e) {
			logger.error("读取文件错误:" + e.getMessage());
		}
		return path;
	}
	
	/**
	 * Each break character becomes one space, so "a\r\nb" becomes "a  b" with two spaces.
	 */
	public static String filterString(String str){
		if (str == null) {
			return null;
		}
		// 将回车换行替换为空格
		return str.replaceAll("(\n|\r|\t)", " ");
	}
	
	public static void main(String[] args) {
		InputStream fin = SQLAdapter.class
						.getResourceAsStream(fileName);
		System.out.println("fin:" + fin);
	}
}
