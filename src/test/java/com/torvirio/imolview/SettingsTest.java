/*
 * Changes settings through menu taps and sliders and checks that each takes effect at once,
 * through preference values, engine values, view visibility or the engine log. Pausing the
 * controller writes the session. After that, static fields are overwritten and the activity is
 * restarted, so every value checked afterwards must have been read back from storage.
 */
package com.torvirio.imolview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void settingsTakeEffectAndComeBackAfterARestart() throws Exception {
		iMolviewActivity a = App.start();
		App.tap("Settings", "Ribbon Style", "round");
		// Choosing "round" stores 1 for ribbonStyle and moves the check mark away from "flat".
		assertEquals(1, iMolviewActivity.getPreferenceCurrent("ribbonStyle"));
		assertTrue(iMolviewActivity.mMenu.current.itemByTitle("round").checked);
		assertFalse(iMolviewActivity.mMenu.current.itemByTitle("flat").checked);
		App.tap("Settings");
		App.slide("Ribbon Width", 100);
		// The slider at 100 gives a ribbon width of 2.0.
		assertEquals(2.0, iMolviewActivity.getRealValue("GRAPHICS.ribbonWidth"), 1e-6);
		App.slide("Neighbour Radius", 50);
		App.slide("Rotation Inertia", 0);
		App.slide("Font Scale", 100);
		App.tap("Neighbours");
		App.frame(a);
		// The radius from the slider at 50 reaches the engine only when Neighbours runs, and it
		// shows as 10.5 in the log.
		assertTrue(App.log(a).contains("selectNeighours 10.500000"));
		App.tap("Settings", "Sequence View");
		assertEquals(View.GONE, iMolviewActivity.mSequenceView.getVisibility());
		App.tap("Settings", "Sequence Color by 3D");
		App.tap("Settings", "Local 3D Conversion");
		// A "display new" command and a frame make the font scale from the slider at 100 take
		// effect, giving 1.8.
		a.mGLView.setCommandsToRun(null, "display new", false);
		App.frame(a);
		assertEquals(1.8f, iMolviewActivity.fontScale, 1e-6);
		App.controller.pause();
		assertTrue(App.log(a).contains("writeCurrentSession"));

		// The static fields are overwritten with different values, so the 10.5 and 0.5 checked
		// after the restart can only come from stored settings.
		iMolviewActivity.neighbourRadius = 5f;
		iMolviewActivity.inertiaValue = 0.9f;
		App.start();
		assertEquals(1, iMolviewActivity.getPreferenceCurrent("ribbonStyle"));
		assertEquals(2.0, iMolviewActivity.getRealValue("GRAPHICS.ribbonWidth"), 1e-6);
		assertEquals(10.5f, iMolviewActivity.neighbourRadius, 1e-6);
		// The inertia slider at 0 comes back as 0.5.
		assertEquals(0.5f, iMolviewActivity.inertiaValue, 1e-6);
		assertEquals(1.8f, iMolviewActivity.fontScale, 1e-6);
		assertFalse(iMolviewActivity.sequenceVisible);
		assertEquals(View.GONE, iMolviewActivity.mSequenceView.getVisibility());
		assertTrue(iMolviewActivity.sequenceColorBy3D && iMolviewActivity.localConvert);
		App.tap("Settings", "Ribbon Style");
		assertTrue(iMolviewActivity.mMenu.current.itemByTitle("round").checked);
	}
}
