/*
 * Starts the activity and checks what startup leaves behind: scripts run, splash gone, menu built,
 * tabs made, and the last file recorded. The second test writes a lastOpenedFile preference before
 * starting. It then checks that the engine opened that file and called back with the molecule
 * info, glyph and font reports.
 */
package com.torvirio.imolview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startRunsStartupHidesSplashAndBuildsMenu() throws Exception {
		iMolviewActivity a = App.start();
		String log = App.log(a);
		// The log must show both script files and the openLastFile call; it is also the message if
		// the check fails.
		assertTrue(log, log.contains("# file _macros") && log.contains("# file _startup") && log.contains("openLastFile \"insulin.ob\""));
		assertNull(iMolviewActivity.mSplash);
		List<String> titles = new ArrayList<>();
		for (MenuItem i : iMolviewActivity.mMenu.root.items)
			titles.add(i.title);
		// containsAll lets the root menu have more items than these; the titles must match the
		// menu's own spelling.
		assertTrue(titles.toString(), titles.containsAll(List.of("Display", "Lables", "Select All/Clear", "Misc", "Tools",
				"Rocking", "Default Display", "Color Background", "Color Object/Selection By", "Settings", "Documents", "Help",
				"Rate It")));
		// The default file insulin.ob gives three sequence tabs.
		assertEquals(3, iMolviewActivity.mSequenceView.tabCount());
		assertEquals("insulin.ob", iMolviewActivity.lastOpenedFile);
	}

	@Test
	public void engineCallsBackForFontsGlyphsLastFileAndInfo() throws Exception {
		// commit writes the preference synchronously, before App.start reads it, so startup opens
		// pdb1xbb.ob instead.
		RuntimeEnvironment.getApplication().getSharedPreferences(iMolviewActivity.PREFS_NAME, 0).edit()
				.putString("lastOpenedFile", "pdb1xbb.ob").commit();
		iMolviewActivity a = App.start();
		assertEquals("pdb1xbb.A", iMolviewActivity.mSequenceView.buttons.get(0).b.getText().toString());
		assertEquals("pdb1xbb: 2 molecules, 44 atoms, 0 selected", iMolviewActivity.mSearchBar.getHint().toString());
		// Each glyph report must light more than 20 pixels, and exactly three reports must appear.
		Matcher glyphs = Pattern.compile("# glyph '.': (\\d+) lit pixels").matcher(App.log(a));
		int n = 0;
		for (; glyphs.find(); n++)
			assertTrue(glyphs.group(), Integer.parseInt(glyphs.group(1)) > 20);
		assertEquals(3, n);
		assertTrue(App.log(a).contains("# font cell "));
	}
}
