/*
 * Loads the volume configs, every set definition and every BDO from one directory into the server,
 * then prints one set's rows, its SQL and the codes that SQL selects. The arguments are the
 * directory, the header's volume and the set name, followed by name=value pairs that become the
 * set's params. Sets and BDOs are registered before GeneralSetService is built, because the
 * service looks the set up by name when it is constructed. The connection taken from the service
 * is closed here, and clean is called last.
 */
package com.valrerio.set.example;

import com.valrerio.dnserver.DNServer;
import com.valrerio.dnserver.DNService;
import com.valrerio.knowledge.object.GeneralSet;
import com.valrerio.knowledge.privilege.Header;
import com.valrerio.set.Config;
import com.valrerio.set.ConfigManager;
import com.valrerio.set.DbHelper;
import com.valrerio.set.GeneralSetService;
import com.valrerio.set.SetDataSet;
import com.valrerio.set.XmlHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 示例: 做宿主的部分, 然后取一个集合的数据、SQL和SQL选出的编码。
 * 
 * 用法: SetExample 目录 卷 集合 [参数=值 ...]
 * 目录中有 DNSet.config, 每个集合一个 "集合名.xml", 以及 bdo.txt (每行: 名称 TAB 连接名 TAB SQL)。
 */
public class SetExample {

	public static void main(String[] args) throws Exception {
		String dir = args[0];
		Header header = new Header(args[1]);
		Map params = new HashMap();
		// Params start at the fourth argument, and each is split at its first '='; for example
		// "year=2024=x" gives year -> "2024=x".
		for (int i = 3; i < args.length; i++) {
			params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}

		ConfigManager.getInstance().load(dir);
		DNService service = DNServer.getService();
		File[] files = new File(dir).listFiles();
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();
			if (fileName.endsWith(".xml")) {
				GeneralSet set = new GeneralSet();
				// The set name is the file name minus its four-character ".xml" suffix, so
				// "depts.xml" gives "depts".
				set.setName(fileName.substring(0, fileName.length() - 4));
				set.fromXml(XmlHelper.read(new FileInputStream(files[i])).getRootElement());
				service.addObject(set);
			}
		}
		BufferedReader bdoReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir,
				"bdo.txt")), "UTF-8"));
		for (String line = bdoReader.readLine(); line != null; line = bdoReader.readLine()) {
			String[] bdo = line.split("\t");
			// Only lines with exactly three tab-separated fields are registered, so a tab inside
			// the SQL makes the line be skipped.
			if (bdo.length == 3) {
				service.addBdo(bdo[0], bdo[1], bdo[2]);
			}
		}
		bdoReader.close();

		Config config = ConfigManager.getInstance().getByVolume(header.getTargetVolume());
		GeneralSetService setService = new GeneralSetService(args[2], config.getConnKey(), header, service);
		SetDataSet rows = setService.getResultSet(params);
		System.out.println("集合[" + args[2] + "]的数据:");
		for (int i = 0; i < rows.count(); i++) {
			System.out.println("  " + Arrays.asList(rows.getDatas()[i]));
		}
		String sql = setService.getSql(params);
		System.out.println("SQL: " + sql);
		Connection conn = setService.getConn();
		ResultSet rs = DbHelper.selectData(conn, sql);
		StringBuilder ids = new StringBuilder();
		// Codes are joined with ", ", and the first code has no separator in front of it.
		while (rs.next()) {
			ids.append(ids.length() == 0 ? "" : ", ").append(rs.getString(1));
		}
		conn.close();
		System.out.println("SQL选出的编码: " + ids);
		setService.clean();
	}
}
