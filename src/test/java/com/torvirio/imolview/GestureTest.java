/*
 * Plays touch sequences on the GL view and waits for the lines the gesture code writes to
 * engine.log. One-finger drags rotate and a fast flick keeps rotating after the finger lifts. Two
 * fingers transform, drags along the right edge clip, a double tap clears the selection and a hold
 * labels an atom. The lines arrive after the touch calls return, so checks poll with App.waitFor
 * through waitForLog or rotations instead of reading once.
 */
package com.torvirio.imolview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
	/**
	 * A failed read, such as before the log file exists, counts as not yet.
	 */
	static void waitForLog(iMolviewActivity a, String line) throws Exception {
		App.waitFor(() -> {
			try {
				return App.log(a).contains(line);
			} catch (Exception e) {
				return false;
			}
		});
	}

	static int rotations(iMolviewActivity a) {
		try {
			// Splitting on the line start gives one more piece than there are rotate lines, so two
			// rotations give 3; only differences between counts are used.
			return App.log(a).split("\nrotate ").length;
		} catch (Exception e) {
			return 0;
		}
	}

	@Test
	public void dragsRotateTransformAndClip() throws Exception {
		iMolviewActivity a = App.start();
		IcmGLSurfaceView v = a.mGLView;
		App.touch(v, MotionEvent.ACTION_DOWN, 1000, 1000, 50, 50);
		App.touch(v, MotionEvent.ACTION_MOVE, 1000, 1100, 60, 50);
		App.touch(v, MotionEvent.ACTION_UP, 1000, 1200, 60, 50);
		// 10 px over 100 ms rotates by exactly the distance moved.
		waitForLog(a, "rotate 10.0 0.0");
		// This slow drag leaves no inertia timer behind.
		assertNull(v.inertiaTimer);

		int rotations = rotations(a);
		// 30 px in 10 ms is a fling: at least four rotate lines follow, more than the single move
		// made.
		App.touch(v, MotionEvent.ACTION_DOWN, 2000, 2000, 50, 50);
		App.touch(v, MotionEvent.ACTION_MOVE, 2000, 2010, 80, 50);
		App.touch(v, MotionEvent.ACTION_UP, 2000, 2020, 80, 50);
		App.waitFor(() -> rotations(a) >= rotations + 4);

		App.touch(v, MotionEvent.ACTION_DOWN, 3000, 3000, 50, 50);
		App.touch(v, MotionEvent.ACTION_MOVE, 3000, 3010, 50, 50, 100, 100);
		App.touch(v, MotionEvent.ACTION_MOVE, 3000, 3020, 40, 40, 110, 110);
		App.touch(v, MotionEvent.ACTION_UP, 3000, 3030, 40, 40, 110, 110);
		// The transform line gives both fingers' old positions, then their new ones.
		waitForLog(a, "transform 50.0 50.0 100.0 100.0 -> 40.0 40.0 110.0 110.0");
		App.touch(v, MotionEvent.ACTION_DOWN, 3500, 3500, 50, 50);
		App.touch(v, MotionEvent.ACTION_MOVE, 3500, 3510, 50, 50, 100, 100);
		// Lifting pointer index 1 leaves one finger down; its next move rotates by 7 px measured
		// from where it stood, so no jump is logged.
		App.touch(v, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 3500, 3520, 50, 50, 100, 100);
		App.touch(v, MotionEvent.ACTION_MOVE, 3500, 3530, 57, 50);
		waitForLog(a, "rotate 7.0 0.0");
		App.touch(v, MotionEvent.ACTION_UP, 3500, 3540, 57, 50);

		float edge = v.getWidth() - 2, low = v.getHeight() * 0.75f;
		App.touch(v, MotionEvent.ACTION_DOWN, 4000, 4000, edge, low);
		App.touch(v, MotionEvent.ACTION_MOVE, 4000, 4010, edge, low - 10);
		// An upward drag low on the right edge moves the front plane; the line gives the new y
		// before the old one.
		waitForLog(a, String.format("clip %.1f %.1f front=1 rear=0", low - 10, low));
		App.touch(v, MotionEvent.ACTION_UP, 4000, 4020, edge, low - 10);
		App.touch(v, MotionEvent.ACTION_DOWN, 4500, 4500, edge, 5);
		App.touch(v, MotionEvent.ACTION_MOVE, 4500, 4510, edge, 15);
		// A downward drag near the top of the edge moves the rear plane instead.
		waitForLog(a, "clip 15.0 5.0 front=0 rear=1");
		App.touch(v, MotionEvent.ACTION_UP, 4500, 4520, edge, 15);
	}

	@Test
	public void doubleTapClearsAndHoldLabelsAnAtom() throws Exception {
		iMolviewActivity a = App.start();
		IcmGLSurfaceView v = a.mGLView;
		App.tap("Select All");
		App.frame(a);
		// Two short taps 100 ms apart count as a double tap, which clears the selection made
		// above.
		App.touch(v, MotionEvent.ACTION_DOWN, 1000, 1000, 50, 50);
		App.touch(v, MotionEvent.ACTION_UP, 1000, 1050, 50, 50);
		App.touch(v, MotionEvent.ACTION_DOWN, 1100, 1100, 50, 50);
		App.touch(v, MotionEvent.ACTION_UP, 1100, 1150, 50, 50);
		App.frame(a);
		assertEquals(0, iMolviewActivity.nofAsGraph());

		// The middle of the third of 21 columns, where the hold should find residue VAL3.
		float x = 2.5f * v.getWidth() / 21;
		App.touch(v, MotionEvent.ACTION_DOWN, 5000, 5000, x, 50);
		// the framework hands the recycled down event out again for the next input
		MotionEvent.obtain(5000, 5010, MotionEvent.ACTION_MOVE, 1, 1, 0).recycle();
		// Waits up to 3 s for the hold to produce a label; the visibility wait below then fails if
		// it never does.
		for (int i = 0; i < 300 && v.atlabel == null; i++)
			Thread.sleep(10);
		App.waitFor(() -> iMolviewActivity.mAtomLabel.getVisibility() == View.VISIBLE);
		assertEquals("insulin.A/VAL3/ca", iMolviewActivity.mAtomLabel.getText().toString());
		// Tapping the label selects from the held atom, leaving four atoms in the selection and
		// the selectAtom line in the log.
		iMolviewActivity.mAtomLabel.performClick();
		App.frame(a);
		assertEquals(4, iMolviewActivity.nofAsGraph());
		assertTrue(App.log(a).contains("selectAtom Atom(a_insulin.A/^V3/ca) Sarray() 0"));
	}
}
