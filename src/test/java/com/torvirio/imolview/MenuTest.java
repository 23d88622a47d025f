/*
 * Checks MenuView navigation and MenuItem's tree rules. The first test walks the menu with the
 * menu button, the back row at position 0 and the device back key. The second follows Rate It to
 * the store intent. The third builds a tree by hand to pin down insertion order, single and
 * multiple checking, clearing, preference menus and slider scaling.
 */
package com.torvirio.imolview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Test
	public void buttonBackRowsAndDeviceBackWalkTheMenu() throws Exception {
		iMolviewActivity a = App.start();
		MenuView m = iMolviewActivity.mMenu;
		// The menu button toggles the menu: a first click shows it, a second hides it.
		iMolviewActivity.mMenuButton.performClick();
		assertTrue(m.isShown());
		iMolviewActivity.mMenuButton.performClick();
		assertFalse(m.isShown());

		App.tap("Tools");
		assertSame(m.tools, m.current);
		// A submenu's row 0 is its back row, with no title; clicking position 0 returns to the
		// parent.
		assertNull(((MenuItem) m.getAdapter().getItem(0)).title);
		m.performItemClick(null, 0, 0);
		assertSame(m.root, m.current);

		ListAdapter ad = m.getAdapter();
		// Row 0's view is passed as the view to reuse, so the flat row must be built right even
		// from a view of another kind.
		View labels = ad.getView(1, ad.getView(0, null, m), m);
		assertEquals("Lables", ((MenuItem) ad.getItem(1)).title);
		// The flat row holds three buttons besides two other children, and each button's tag is
		// its MenuItem.
		assertEquals(3, ((ViewGroup) labels).getChildCount() - 2);
		assertEquals("Site", ((MenuItem) ((ViewGroup) labels).getChildAt(4).getTag()).title);

		App.tap("Tools");
		// Back first climbs one level and keeps the menu shown; only a second back hides it.
		a.onBackPressed();
		assertSame(m.root, m.current);
		assertTrue(m.isShown());
		a.onBackPressed();
		assertFalse(m.isShown());
	}

	@Test
	public void rateItOpensTheMarket() throws Exception {
		iMolviewActivity a = App.start();
		App.tap("Rate It");
		Intent i = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("market://details?id=com.torvirio.imolview"), i.getData());
	}

	@Test
	public void menuItemRules() throws Exception {
		App.start();
		MenuItem root = new MenuItem();
		root.items = new java.util.ArrayList<>();
		MenuItem sub = root.addMenu("Sub");
		// Every submenu starts with a back row that points to its parent.
		assertTrue(sub.items.get(0).isBackItem());
		assertSame(root, sub.items.get(0).parent);
		MenuItem x = sub.addItem("x", "cmd x");
		MenuItem y = sub.addItem("y", "cmd y");
		// A title that is not found gives the item count, one past the last index, not -1.
		assertEquals(sub.items.size(), sub.findByTitle("z"));
		assertNull(sub.itemByTitle(null));
		// The named form inserts right after the named menu, so the tree is now Sub, After Sub.
		root.addMenu("After Sub", "Sub");
		assertEquals("After Sub", root.items.get(1).title);
		// Inserting after the Sub item itself puts Next at index 1, ahead of After Sub.
		root.addMenu("Next", sub);
		assertEquals("Next", root.items.get(1).title);
		// A name that matches nothing appends, so Last lands at index 3.
		root.addMenu("Last", "Absent");
		assertEquals("Last", root.items.get(3).title);

		sub.setChecked(y);
		// Checking one item unchecks its siblings, the back row included.
		assertTrue(y.checked && !x.checked && !sub.items.get(0).checked);
		assertSame(y, sub.checkedItem());
		sub.allowMultiCheck = true;
		// With several checks allowed, no single item counts as the checked one.
		assertNull(sub.checkedItem());

		sub.clear();
		// Clearing a submenu keeps only its back row; a flat menu has none, so it clears to empty,
		// and clearing twice is harmless.
		assertEquals(1, sub.items.size());
		assertTrue(sub.items.get(0).isBackItem());
		MenuItem flat = root.addFlatMenu("Flat");
		flat.addItem("f", "cmd f");
		flat.clear();
		assertEquals(0, flat.items.size());
		flat.clear();
		root.clear();
		assertEquals(0, root.items.size());

		MenuItem pref = root.addMenuForPreference("Ribbon Style", "ribbonStyle");
		assertEquals("ribbonStyle", pref.userData);
		// Row 1, the first option after the back row, carries the value 0 and is the one checked.
		assertEquals(0, pref.items.get(1).userData);
		assertTrue(pref.items.get(1).checked);

		MenuItem s = root.addSlider("s", 0.5f, 0f, 2f, null);
		// Progress is the value's share of the range times 100: 0.5 of 0 to 2 gives 25, and
		// progress 50 gives 1.0.
		assertEquals(25, s.getProgress());
		s.setFromProgress(50);
		assertEquals(1f, s.val, 1e-6);
		// On an item that is not a slider, setting progress changes nothing, and its progress
		// stays 0.
		x.setFromProgress(50);
		assertEquals(0, x.getProgress());
	}
}
