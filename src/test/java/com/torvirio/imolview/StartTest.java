package com.torvirio.imolview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startRunsStartupHidesSplashAndBuildsMenu() throws Exception {
		iMolviewActivity a = App.start();
		String log = App.log(a);
		assertTrue(log, log.contains("# file _macros") && log.contains("# file _startup") && log.contains("openLastFile \"insulin.ob\""));
		assertNull(iMolviewActivity.mSplash);
		List<String> titles = new ArrayList<>();
		for (MenuItem i : iMolviewActivity.mMenu.root.items)
			titles.add(i.title);
		assertTrue(titles.toString(), titles.containsAll(List.of("Display", "Lables", "Select All/Clear", "Misc", "Tools",
				"Rocking", "Default Display", "Color Background", "Color Object/Selection By", "Settings", "Documents", "Help",
				"Rate It")));
		assertEquals(3, iMolviewActivity.mSequenceView.tabCount());
	}
}
