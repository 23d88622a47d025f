/*
 * Drives the Tools, Rocking, Full Screen, density map and colour menus through App.tap and
 * App.slide, then checks activity state, menu item flags and the commands that reach the engine
 * log after a frame. touchPalette draws the colour grid and touches the middle of one of its
 * cells. colourSelector calls storePreferences and restarts, so the background colour must come
 * back, and then goes on with the new instance.
 */
package com.torvirio.imolview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	@Test
	public void stereoRockingAndFullScreen() throws Exception {
		iMolviewActivity a = App.start();
		App.tap("Tools", "Stereo");
		assertTrue(iMolviewActivity.isStereo());
		App.tap("Tools");
		App.slide("Stereo Angle", 50);
		// The stereo angle slider at 50 gives 5.05.
		assertEquals(5.05f, iMolviewActivity.stereoAngle(), 1e-3);

		App.tap("Rocking");
		assertTrue(iMolviewActivity.isRockingOn());
		assertTrue(a.mGLView.rockingTimer != null);
		long t = SystemClock.uptimeMillis();
		App.touch(a.mGLView, MotionEvent.ACTION_DOWN, t, t, 50, 50);
		// Rocking must stop once the touch on the GL view has been handled, and its menu item must
		// lose its selected state.
		App.idle();
		assertFalse(iMolviewActivity.isRockingOn());
		assertFalse(iMolviewActivity.mMenu.mRockingItem.selected);

		App.tap("Full Screen");
		assertEquals(View.GONE, iMolviewActivity.mToolBar.getVisibility());
		assertEquals(View.GONE, iMolviewActivity.mSequenceView.getVisibility());
		// Full screen hides the toolbar and sequence view and moves the menu button into mLay; a
		// second tap moves it back to the toolbar.
		assertEquals(iMolviewActivity.mLay, iMolviewActivity.mMenuButton.getParent());
		App.tap("Full Screen");
		assertEquals(View.VISIBLE, iMolviewActivity.mToolBar.getVisibility());
		assertEquals(iMolviewActivity.mToolBar, iMolviewActivity.mMenuButton.getParent());

		App.tap("Settings", "Transparent Ribbon");
		App.frame(a);
		assertTrue(App.log(a).contains("set transparent ribbon"));
	}

	@Test
	@Config(qualifiers = "de")
	public void electronDensityMapAndContour() throws Exception {
		iMolviewActivity a = App.start();
		MenuView m = iMolviewActivity.mMenu;
		// The map item stays hidden until a map is loaded; Select All comes first, before the map
		// is loaded.
		assertFalse(m.mDsMapItem.visible);
		App.tap("Select All");
		App.frame(a);
		App.tap("Tools", "Load Electron Density Map", "insulin");
		App.frame(a);
		assertEquals(1, iMolviewActivity.nofMap());
		assertTrue(m.mDsMapItem.visible && m.mContourItem.visible && !m.mContourItem.selected);

		App.tap("Contour");
		App.frame(a);
		assertTrue(m.mContourItem.selected);
		App.tap("Tools");
		App.slide("Contour Sigma Level", 100);
		App.frame(a);
		// The sigma slider at 100 gives the 3.000000 level in the contour command.
		assertTrue(App.log(a).contains("make grob g_m_insulin Select(a_// '_CONTOUR') 3.000000 header"));
		App.tap("Contour");
		App.frame(a);
		assertFalse(m.mContourItem.selected);

		App.tap("Tools", "Load Electron Density Map", "By PDB Code");
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText code = (EditText) shadowOf(d).getView();
		// The PDB code dialog opens with "insulin" already filled in, and OK sends that code to
		// loadEDSweb.
		assertEquals("insulin", code.getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.frame(a);
		assertTrue(App.log(a).contains("loadEDSweb \"insulin\"\n"));
	}

	/** Shows the palette as the screen draws it, then touches the centre of a cell (or below the grid). */
	static void touchPalette(int cell) {
		ColorSelector.ColorSelector_h grid = iMolviewActivity.mColorSelector.mColorSel;
		// Runs 50 ms of main looper work and draws the grid before w and h are read as the cell
		// size.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		grid.draw(new Canvas(Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)));
		// Cells run in rows of five; cell 14 is column 4, row 2, touched at (4.5w, 2.5h), and cell
		// 24 is row 4.
		float x = (cell % 5 + 0.5f) * grid.w, y = (cell / 5 + 0.5f) * grid.h;
		long t = SystemClock.uptimeMillis();
		App.touch(grid, MotionEvent.ACTION_DOWN, t, t, x, y);
	}

	@Test
	public void colourSelector() throws Exception {
		iMolviewActivity a = App.start();
		App.tap("Color Background");
		ColorSelector cs = iMolviewActivity.mColorSelector;
		assertEquals(View.VISIBLE, cs.getVisibility());
		cs.mClose.performClick();
		assertEquals(View.INVISIBLE, cs.getVisibility());
		App.tap("Color Background");
		touchPalette(24);
		// Touching cell 24 closes the selector and queues no command.
		assertEquals(View.INVISIBLE, cs.getVisibility());
		assertNull(a.mGLView.mRenderer.commandsToRun);

		App.tap("Color Background");
		touchPalette(1);
		App.frame(a);
		// The stored ARGB value matches the {255 100 0} in the logged command, and after the
		// restart it comes back as a background command.
		assertEquals(0xFFFF6400, (int) iMolviewActivity.backgroundColor);
		assertTrue(App.log(a).contains("colorBackgroundOrSelection {255 100 0} {  \"ribbon\" }"));
		a.storePreferences();
		App.start();
		assertTrue(App.log(iMolviewActivity.instance).contains("background 255 100 0"));

		// App.start made a new activity, so a is switched to iMolviewActivity.instance before more
		// frames are run.
		a = iMolviewActivity.instance;
		App.tap("Select All");
		App.frame(a);
		App.tap("Color Selection");
		cs = iMolviewActivity.mColorSelector;
		assertEquals(View.VISIBLE, cs.mHlay.getVisibility());
		// Clicking buttons 0 and 3 changes the target, so the command names "wire" instead of
		// "ribbon".
		cs.buttons.get(0).performClick();
		cs.buttons.get(3).performClick();
		touchPalette(0);
		App.frame(a);
		assertTrue(App.log(a).contains("colorBackgroundOrSelection {255 0 0} {  \"wire\" }"));

		App.tap("Color Object/Selection By", "Skin by Contact to Selection");
		// Skin by contact hides the row of target buttons and sends the touched colour, here
		// white, with as_graph.
		assertEquals(View.INVISIBLE, iMolviewActivity.mColorSelector.mHlay.getVisibility());
		touchPalette(14);
		App.frame(a);
		assertTrue(App.log(a).contains("colorSkinByContact as_graph {255 255 255}"));
	}
}
