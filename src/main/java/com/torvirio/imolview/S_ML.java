/*
 * A molecule with its residue array, used to test selection over residue ranges, fill in missing
 * residue numbers and build range labels.
 */
package com.torvirio.imolview;

class S_ML {

	final static int E_AMINO			= 0;  // protein 
	final static int E_NUCL				= 2;  // nucleotide 
	final static int E_WATER			= 11; // water molecule 
	String na;            	// name 
	String nalr;	      	// name label
	int ty = -1;          	// molecule type (E_AMINO, E_NUCL, ...)
	String mlst;          // selection prefix used in range labels
	int gf;
	int msat;				// Selection state
	S_RE[] reli;         	// residues

	boolean hasSequence() { return (ty == E_AMINO || ty == E_NUCL); }
	
	/**
	 * True only when both indices are below the residue count and every residue between them, in
	 * either order, has nonzero msat.
	 */
	boolean rangeInSelected(int selStart, int selEnd) {
		boolean	inSelected = false;
		if( selStart >= reli.length || selEnd >= reli.length )
			return inSelected;
		for(int i = Math.min(selStart,selEnd); i <= Math.max(selStart,selEnd); i++)
			if( reli[i].msat == 0)
				return inSelected;
		inSelected = true;
		return inSelected;
	}
	
	int findSelectedResidue() {
		if( hasSequence() ) {
			for(int i=0;i<reli.length;i++)
				if( reli[i].msat != 0)
					return i;
		}
		return -1;
	}
	
	/**
	 * The forward pass numbers each unknown residue one past the known one before it. The backward
	 * pass then counts down for leading unknowns, e.g. -1,-1,5,-1 becomes -1,-1,5,6 and then
	 * 3,4,5,6.
	 */
	void renumber() 
	{
	  int  ofs = -1;
	  for(int i = 0; i < reli.length; i++)
	    if (reli[i].nu != -1 ) {
	      ofs = reli[i].nu;
	    } else {
	      if (ofs != -1) {
	    	reli[i].nu = ++ofs;
	      }
	  	}
	  ofs = -1;
	  for(int i = reli.length-1; i >= 0; i--)
	    if (reli[i].nu != -1 ) {
	      ofs = reli[i].nu;
	    } else {
	      if (ofs != -1) {
	    	reli[i].nu = --ofs;
	      }
	  	}
	}
	
	/**
	 * Spans the first to the last residue whose dssp is not '-', giving e.g. "<mlst>/^K12:^L20".
	 * If every residue has dssp '-', it gives an empty string.
	 */
	String resRangeLabel(int fr, int to) {		// inclusive, 0-based range
		String	lbl = "";
		int f = Math.min(fr,to), t = Math.max(fr,to);
		String lfr = null, lto = null;
		for(int i=f;i<=t;i++) {
			if( reli[i].dssp != '-' ) {
				if( lfr == null )
					lfr = String.format("^%c%d", reli[i].na, reli[i].nu );
				lto = String.format("^%c%d", reli[i].na, reli[i].nu );
			}
		}
		if( lfr != null )
			lbl = String.format("%s/%s:%s", mlst, lfr, lto);
		
		return lbl;
	}
};
