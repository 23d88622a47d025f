package com.torvirio.imolview;

class S_RE {
	char na;            // Residue name 
	char dssp;          // Secondary structure
	int kr;
	int gf;
	int msat;			// Selection state
	int nu;             /* Residue number, -1 if not known yet and to be assigned by renumber() */
	int ty;

	String asString() { 
		return Character.toString(na) ;
	}
	
	/**
	 * Name alone while nu is still -1, e.g. "A" rather than "A12".
	 */
	String asLabelString() {
		return (nu != -1) ? String.format("%c%d", na, nu) : String.format("%c", na);		
	}
}
