package com.torvirio.imolview;

class DIP {
	/** Converts a value in DIPs to pixels. */
	static float v(float DIPs) {
		// 100 DIPs at density 2.0 give 200 pixels.
		return DIPs * iMolviewActivity.DENSITY;
	}

	/* DIPs to whole pixels */
	static int i(float DIPs) {
		// Truncates toward zero: 1.9 becomes 1.
		return (int) v(DIPs);
	}
}
