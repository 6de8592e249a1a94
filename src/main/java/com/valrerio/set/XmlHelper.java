/*
 * Reads XML bytes or streams into dom4j documents with external entity and external DTD loading
 * switched off. It also reads typed attribute values off elements with a fallback default, and
 * writes documents out as GB2312 with two-space indentation. On the read side, failures are
 * printed rather than thrown: a parse error yields a null document, and toElement passes that on
 * as a null element. The attribute helpers share one pattern: they start from the caller's default
 * and replace it only when lookup and conversion succeed. save opens the file and hands the writer
 * to writeTo, which closes it.
 */
package com.valrerio.set;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XmlHelper implements Serializable {

	private static final Logger logger = Logger.getLogger(XmlHelper.class) ;

	public static Document read(byte b[]) {
		ByteArrayInputStream ins = new ByteArrayInputStream(b) ;
		return XmlHelper.read(ins);
	}
	
	public static Document read(InputStream ins){
		SAXReader reader=new SAXReader();
		// 禁止解析外部实体
		try {
			// These three features stop the parser from fetching external general entities,
			// external parameter entities and external DTDs. If the parser rejects a feature, the
			// trace is printed and parsing still goes ahead.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document xmlDoc = null ;
		try {
			// A malformed document leaves xmlDoc null, so callers get null instead of an
			// exception.
			xmlDoc = reader.read(ins);
		}catch (DocumentException e) {
			e.printStackTrace();
		}finally {
			try {
				// The stream is closed here in every case, so callers must not reuse it after read
				// returns.
				ins.close() ;
			}
			catch(IOException e) {
				e.printStackTrace();
			}			
		}
		return xmlDoc;
	}
	// 获取节点属性的值
	public static int intAttrValue(String attrName, Element node, int defIntValue) {
		// A missing attribute (parseInt(null) throws) and non-numeric text both fall back to
		// defIntValue: "12" gives 12, while "abc" gives the default. A null node is caught the
		// same way.
		int rv =defIntValue ;
		try {
			String value = node.attributeValue(attrName) ;
			rv = Integer.parseInt(value) ;
		} catch (Exception e){
			e.printStackTrace();
		}
		return rv ;
	}
	
	/**
	 * A missing attribute returns defaultValue, as does a failed lookup.
	 */
	public static String attrValue(String attrName, Element node,
			String defaultValue) {
		try {
			String value = node.attributeValue(attrName);
			return value == null ? defaultValue : value;
		} catch (Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}
	
	// 获取节点属性的值
	public static boolean booleanAttrValue(String attrName, Element node, boolean defbValue) {
		// A missing attribute yields defbValue; any text other than "true" (any case) gives false.
		boolean rv = defbValue ;
		try {
			String value = node.attributeValue(attrName) ;
			if (value != null)
				rv =Boolean.valueOf(value) ;	
		} catch (Exception e){
			e.printStackTrace();
		}
		return rv ;
	}
	
	// 将字符串转化成元素
	public static Element toElement(String str) {
		return toElement(str,null) ;
	}
	
	public static Element toElement(String str, String encoding){
		if (str==null) return null;
		try {
			byte[] b =null;
			// With no encoding the platform default charset is used. An unknown encoding name is
			// caught below and gives null.
			if(encoding ==null) 
				b = str.getBytes();
			else 
				b = str.getBytes(encoding);
			Document d = XmlHelper.read(b);
			// Text that does not parse gives null, as read does.
			return d == null ? null : d.getRootElement();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @param dom
	 *            xml文件/节点
	 * @param filePath
	 *            将dom中的内容存在filePath对应的文件中
	 * @throws IOException 
	 */
	public static void save(Document dom, String filePath) throws IOException {
		File f = new File(filePath);
		// Written in the encoding that writeTo declares.
		Writer writer = new OutputStreamWriter(new FileOutputStream(f), "GB2312");
		writeTo(dom, writer);
	}
	
	/**
	 * Closing the XMLWriter in finally also closes the writer passed in, and a failed close is
	 * only printed. An exception from write itself still reaches the caller.
	 */
	public static void writeTo(Document dom, Writer writer) throws IOException
	{
		XMLWriter xmlWriter=null;
        //格式化文件
        OutputFormat format=new OutputFormat();
        //缩进
        format.setIndentSize(2);
        //换行
        format.setNewlines(true);
        //编码
        format.setEncoding("GB2312");
		// The GB2312 set above is the encoding named in the XML declaration, so the caller's
		// writer must encode the same way, as save does.
		try {
			xmlWriter = new XMLWriter( writer, format);
			xmlWriter.write(dom);
		} finally {
			try {
				if(xmlWriter != null) {
					xmlWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		// With null input, toElement returns null before any parsing, so this run only exercises
		// that early exit.
		XmlHelper.toElement(null) ;
	}
}
