/*
 * Drives the display toggles, the selection prompt, the command items and distance measuring
 * through App's menu helpers. It then checks the engine's display mask, the selection counts and
 * the commands written to engine.log. Each test starts a fresh activity with App.start, taps menu
 * rows, and calls App.frame to run on the test thread the commands those taps queued for the
 * renderer; a check made before that frame still sees the old state. pickAt plays a hold at a
 * residue's column so the measure tool can pick atoms.
 */
package com.torvirio.imolview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
	/**
	 * Returns the resource id the button's drawable was created from, so a test can tell which
	 * icon a toggle now shows. title must name a button of a flat row, as App.row returns it; any
	 * other row fails the ImageButton cast.
	 */
	static int icon(String title) {
		return shadowOf(((ImageButton) App.row(title)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void togglesChangeTheMaskAndShowOnIcons() throws Exception {
		iMolviewActivity a = App.start();
		App.tap("Wire");
		App.frame(a);
		// The mask bit is only set after App.frame has run the queued command, not at the tap
		// itself.
		assertTrue((iMolviewRenderer.getDisplayMask() & IcmGLSurfaceView.M_WIRE) != 0);
		App.tap("Residue");
		App.frame(a);
		assertTrue((iMolviewRenderer.getDisplayMask() & IcmGLSurfaceView.M_RELABEL) != 0);
		// An empty path only shows and rebuilds the top level, so the icons below are read from
		// views made after both toggles.
		App.tap();
		// Wire and Residue show the icons that follow their new mask bits, and CPK, not tapped,
		// keeps its own.
		assertEquals(R.drawable.pm_r_wired_new, icon("Wire"));
		assertEquals(R.drawable.pm_reslabeld, icon("Residue"));
		assertEquals(R.drawable.pm_r_cpk_new, icon("CPK"));
		App.tap("Hbonds");
		App.frame(a);
		assertTrue(iMolviewActivity.mMenu.mHbondItem.selected);
		// A second tap on the same toggle clears its bit again.
		App.tap("Wire");
		App.frame(a);
		assertEquals(0, iMolviewRenderer.getDisplayMask() & IcmGLSurfaceView.M_WIRE);
	}

	@Test
	public void bigSelectionAsksFirst() throws Exception {
		iMolviewActivity a = App.start();
		App.tap("Select All");
		App.frame(a);
		// Select All puts every atom in the selection; the count must exceed 100 for the prompt
		// below.
		assertEquals(iMolviewActivity.nofAtoms(), iMolviewActivity.nofAsGraph());
		assertTrue(iMolviewActivity.nofAsGraph() > 100);

		// Declining the dialog that Skin raises queues nothing, so the renderer's command slot
		// stays null with no frame run.
		App.tap("Skin");
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		assertNull(a.mGLView.mRenderer.commandsToRun);

		App.tap("Clear Selection");
		App.frame(a);
		assertEquals(0, iMolviewActivity.nofAsGraph());
		// With the selection cleared, Skin still raises a dialog, a new one as assertNotSame
		// checks; accepting it queues the skin, whose bit the next frame sets.
		App.tap("Skin");
		assertNotSame(d, ShadowAlertDialog.getLatestDialog());
		d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.frame(a);
		assertTrue((iMolviewRenderer.getDisplayMask() & IcmGLSurfaceView.M_GROB_SKIN) != 0);
	}

	@Test
	public void commandItemsReachTheEngine() throws Exception {
		// Set before App.start, which resets mHtml, grMode and pickedAtoms but not this field; the
		// log must then show the radius as 7.500000.
		iMolviewActivity.neighbourRadius = 7.5f;
		iMolviewActivity a = App.start();
		App.tap("Color Object/Selection By", "Chain");
		App.frame(a);
		App.tap("Center");
		App.frame(a);
		App.tap("Neighbours");
		App.frame(a);
		App.tap("Tools", "Assign Secondary Structure");
		App.frame(a);
		App.tap("Undisplay All");
		App.frame(a);
		assertEquals(0, iMolviewRenderer.getDisplayMask());
		assertEquals(0, iMolviewActivity.gfmask("insulin"));
		App.tap("Default Display");
		App.frame(a);
		assertTrue(iMolviewActivity.gfmask("insulin") != 0);
		String log = App.log(a);
		// Each string must appear somewhere in the log; the last one also requires the clear and
		// the cool to sit on adjacent lines.
		for (String cmd : new String[] { "colorBy \"chain\"", "centerStatic", "selectNeighours 7.500000",
				"assign sstructure a_", "undisplay a_*.", "clear graphics a_*.\ncool a_" })
			assertTrue(cmd, log.contains(cmd));
		// No neighbour command with a radius starting at 5 was sent, so the value set above was
		// the one used.
		assertFalse(log.contains("selectNeighours 5."));
	}

	@Test
	public void measurePicksUpToTheModesCount() throws Exception {
		iMolviewActivity a = App.start();
		App.tap("Tools", "dist");
		assertEquals(iMolviewActivity.mToolBar, iMolviewActivity.mDistCancel.getParent());
		// The dist tool puts its cancel button in the toolbar, hides the menu and enters the
		// two-pick mode.
		assertEquals(iMolviewActivity.E_DSTB.DSTB_PICK2.ordinal(), iMolviewActivity.grMode);
		assertFalse(iMolviewActivity.mMenu.isShown());

		pickAt(a, 1);
		iMolviewActivity.mAtomLabel.performClick();
		// The first pick is only held in pickedAtoms; nothing is sent until the pair is complete.
		assertEquals(1, iMolviewActivity.pickedAtoms.size());
		App.frame(a);
		pickAt(a, 21);
		iMolviewActivity.mAtomLabel.performClick();
		// The second pick completes the mode's count of two: the list is emptied and the log gets
		// both atoms with the count 2.
		assertEquals(0, iMolviewActivity.pickedAtoms.size());
		App.frame(a);
		assertTrue(App.log(a).contains(
				"selectAtom Atom(a_insulin.A/^N21/ca) { \"a_insulin.A/^G1/ca\" \"a_insulin.A/^N21/ca\"  } 2"));

		iMolviewActivity.mDistCancel.performClick();
		// Cancel takes the button out of the toolbar and sets grMode back to 0.
		assertNull(iMolviewActivity.mDistCancel.getParent());
		assertEquals(0, iMolviewActivity.grMode);
		App.tap("Tools", "clear");
		App.frame(a);
		assertTrue(App.log(a).contains("delete distpairs,dpair,apair,tpair"));
	}

	/** The label of the residue at x's share of the GL view's width, as a hold shows it. */
	static void pickAt(iMolviewActivity a, int residue) throws Exception {
		// Cleared first so the loop below waits for the label of this hold, not one left from an
		// earlier pick.
		a.mGLView.atlabel = null;
		// Aims at the middle of the residue's column when the width is split into 21. For example,
		// with a width of 2100, residue 1 gives x 50 and residue 21 gives x 2050.
		a.mGLView.updatePickAtomLabel((residue - 0.5f) * a.mGLView.getWidth() / 21, 10, false);
		// Polls for at most 300 rounds of 10 ms and does not fail if no label comes; the test's
		// own asserts catch that.
		for (int i = 0; i < 300 && a.mGLView.atlabel == null; i++)
			Thread.sleep(10);
		// Runs the UI work that the label update posted to the main looper.
		App.idle();
	}
}
