/*
 * Stand-in for the DN server platform, which hosts the set module and is not part of it.
 */
package com.valrerio.knowledge.storager;

/**
 * The server's storage of set objects.
 */
public class DNSetStorager extends DNObjectStorager {
}
