/*
 * Holds font metrics, per-character widths and a glyph byte buffer.
 */
package com.torvirio.imolview;

class S_FONT {
	int		width;
	int		height;
	int		ascent;
	int		descent;
	int		glyphsPerRow;
	int []	char_width;
	byte[]	tbuffer;
	int		tbdim;
};
