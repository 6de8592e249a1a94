/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.bdo;

import com.valrerio.dnserver.DNServer;

/**
 * Questions about BDOs.
 */
public class BDOUtil {
	/**
	 * Whether the BDO runs on the connection conName.
	 */
	public static boolean conIsSame(String volume, String bdoName, String conName) {
		String bdoConn = DNServer.getService().getBdoConnName(bdoName);
		return bdoConn != null && bdoConn.equals(conName);
	}
}
