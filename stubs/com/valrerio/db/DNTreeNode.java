/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.db;

/**
 * A node of the folder tree as the client sees it.
 */
public class DNTreeNode {
	public static final String TYPE_FOLDER = "folder";
}
