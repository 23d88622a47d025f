package com.torvirio.imolview;

/**
 * One filter entry, matched to a menu item by its name.
 */
class S_FILTER_ITEM {
	int ms; 				// selection state, nonzero if selected
	String name;
};
