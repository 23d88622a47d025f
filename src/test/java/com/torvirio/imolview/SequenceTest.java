/*
 * Drives the sequence view with simulated touches on its tabs and residue strip, then checks the
 * view's fields, the count from nofAsGraph after a rendered frame, and the engine log. Every
 * gesture takes its down time from the static clock t and moves it 5000 ms ahead first, so no
 * gesture overlaps the last one. The helper x turns a residue index into a touch coordinate, and
 * the last test checks that it agrees with posInSequenceByX and xOffsetByPos.
 */
package com.torvirio.imolview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SequenceTest {
	/**
	 * Shared by every test and helper here and never reset, so down times keep rising across
	 * tests; the first gesture gets 6000.
	 */
	static long t = 1000;

	/** Taps a tab, or holds it until the hold has sent its command. */
	static void tapTab(int tab, boolean hold) throws Exception {
		// b is the tab's button view, the same one whose text the first test reads as the molecule
		// name.
		View b = iMolviewActivity.mSequenceView.buttons.get(tab).b;
		long down = t += 5000;
		App.touch(b, MotionEvent.ACTION_DOWN, down, down, 10, 10);
		// A hold waits until the renderer has a queued command before it lifts, so the release
		// cannot come before the hold has acted.
		if (hold)
			App.waitFor(() -> iMolviewActivity.instance.mGLView.mRenderer.commandsToRun != null);
		// Reusing down as the event's down time pairs this ACTION_UP with the press; the hold
		// lasts 1200 ms and the tap 50 ms.
		App.touch(b, MotionEvent.ACTION_UP, down, down + (hold ? 1200 : 50), 10, 10);
	}

	/** The middle of residue i in the sequence's own coordinates. */
	static float x(int i) {
		SequenceView sv = iMolviewActivity.mSequenceView;
		// Every ten residues add one extra charWidth, and the +1 moves one more charWidth along: i
		// = 9 gives margin + 10 widths, i = 10 gives margin + 12 widths.
		return sv.margin + (i + i / 10 + 1) * sv.charWidth;
	}

	@Test
	public void tabsSwitchShowAndSelectTheirMolecule() throws Exception {
		iMolviewActivity a = App.start();
		SequenceView sv = iMolviewActivity.mSequenceView;
		assertEquals("insulin.A", sv.buttons.get(0).b.getText().toString());
		// Residue index 9 carries number 10, so the first molecule is numbered from 1.
		assertEquals(10, sv.mlli[0].reli[9].nu);
		tapTab(1, false);
		assertEquals(1, sv.currentTab);
		assertEquals('F', sv.mlli[sv.currentTab].reli[0].na);
		// More taps on the tab that is already current flip gf: 0 after the second tap and 1 after
		// the third, each read after a frame.
		tapTab(1, false);
		App.frame(a);
		assertEquals(0, sv.mlli[1].gf);
		tapTab(1, false);
		App.frame(a);
		assertEquals(1, sv.mlli[1].gf);

		tapTab(0, true);
		App.frame(a);
		// Holding tab 0 leaves tab 1 current but marks molecule 0 selected (msat) and not molecule
		// 1; holding it again clears the selection to 0.
		assertEquals(1, sv.currentTab);
		assertTrue(sv.mlli[0].msat != 0 && sv.mlli[1].msat == 0);
		assertEquals(84, iMolviewActivity.nofAsGraph());
		tapTab(0, true);
		App.frame(a);
		assertEquals(0, iMolviewActivity.nofAsGraph());

		tapTab(1, true);
		App.frame(a);
		tapTab(0, false);
		// After the pick and the label click, tab 1 is current again even though tab 0 was tapped
		// last.
		DisplayTest.pickAt(a, 3);
		iMolviewActivity.mAtomLabel.performClick();
		assertEquals(1, sv.currentTab);
		App.frame(a);
		assertEquals(4, iMolviewActivity.nofAsGraph());
	}

	@Test
	public void holdAndDragSelectARangeAndHandlesMoveItsEnds() throws Exception {
		iMolviewActivity a = App.start();
		SequenceView sv = iMolviewActivity.mSequenceView;
		View seq = sv.seq;
		long down = t += 5000;
		App.touch(seq, MotionEvent.ACTION_DOWN, down, down, x(2), sv.textBaseline);
		// The drag may only start once the hold has turned scrolling off; otherwise the move would
		// scroll the strip.
		App.waitFor(() -> !sv.scrollEnabled);
		App.touch(seq, MotionEvent.ACTION_MOVE, down, down + 1300, x(5), sv.textBaseline);
		assertEquals(View.VISIBLE, iMolviewActivity.mAtomLabel.getVisibility());
		App.touch(seq, MotionEvent.ACTION_UP, down, down + 1400, x(5), sv.textBaseline);
		App.frame(a);
		// Dragging from index 2 to index 5 selects residues numbered 3 to 6, as the logged range
		// label shows.
		assertEquals(16, iMolviewActivity.nofAsGraph());
		assertTrue(App.log(a).contains("as_graph = Atom( a_insulin.A/^V3:^C6 )"));

		down = t += 5000;
		// This gesture runs at y 0 with no hold. The label goes from ^V3:^C6 to ^C6:^S12, so the
		// end at index 2 moved to index 11 and the range now runs from the other end, index 5.
		App.touch(seq, MotionEvent.ACTION_DOWN, down, down, x(2), 0);
		App.touch(seq, MotionEvent.ACTION_MOVE, down, down + 100, x(11), 0);
		App.touch(seq, MotionEvent.ACTION_UP, down, down + 200, x(11), 0);
		App.frame(a);
		assertTrue(App.log(a).contains("as_graph = Atom( a_insulin.A/^C6:^S12 )"));
		assertEquals(28, iMolviewActivity.nofAsGraph());
	}

	@Test
	public void positionArithmeticAndMoleculeRules() throws Exception {
		App.start();
		SequenceView sv = iMolviewActivity.mSequenceView;
		// These indices lie on both sides of the ten-residue gaps, where the extra charWidth first
		// applies.
		for (int i : new int[] { 0, 9, 10, 19, 20 }) {
			assertEquals(i, sv.posInSequenceByX(x(i)));
			assertEquals(i, sv.posInSequenceByX(sv.xOffsetByPos(i) + sv.charWidth));
		}
		// Positions outside the strip are clamped to the first and last index; 20 is the last
		// index of the molecule shown first.
		assertEquals(0, sv.posInSequenceByX(-100));
		assertEquals(20, sv.posInSequenceByX(100000));

		S_ML ml = new S_ML();
		ml.ty = S_ML.E_AMINO;
		ml.mlst = "a_x.A";
		ml.reli = new S_RE[4];
		int[] nu = { -1, -1, 5, -1 };
		for (int i = 0; i < 4; i++) {
			ml.reli[i] = new S_RE();
			ml.reli[i].na = "GAVL".charAt(i);
			ml.reli[i].nu = nu[i];
			ml.reli[i].dssp = i == 0 ? '-' : 'H';
		}
		// Only residue 2 has a number (5); renumber counts out from it, giving 3 for index 0 and 6
		// for index 3.
		ml.renumber();
		assertEquals(3, ml.reli[0].nu);
		assertEquals(6, ml.reli[3].nu);
		// The label starts at index 1, not 0; index 0 is the only residue whose dssp is '-', and a
		// (0, 0) range that covers just it gives an empty label.
		assertEquals("a_x.A/^A4:^L6", ml.resRangeLabel(3, 0));
		assertEquals("", ml.resRangeLabel(0, 0));
		assertEquals(-1, ml.findSelectedResidue());
		ml.reli[1].msat = ml.reli[2].msat = 1;
		// With residues 1 and 2 marked, the first marked index is returned; with none marked the
		// result is -1.
		assertEquals(1, ml.findSelectedResidue());
		// The range is accepted in either order, and is rejected once it reaches the unmarked
		// residue 3 or runs past the end at 4.
		assertTrue(ml.rangeInSelected(2, 1));
		assertFalse(ml.rangeInSelected(1, 3));
		assertFalse(ml.rangeInSelected(1, 4));
		// With ty changed from E_AMINO to 1, the same marks are no longer found.
		ml.ty = 1;
		assertEquals(-1, ml.findSelectedResidue());
	}
}
