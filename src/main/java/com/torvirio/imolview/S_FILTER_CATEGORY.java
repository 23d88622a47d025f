package com.torvirio.imolview;

/**
 * One filter category; ty is handed to its menu items as userData.
 */
class S_FILTER_CATEGORY {
	int ty;					// type of objects
	String name;
	S_FILTER_ITEM[]	list;
}
