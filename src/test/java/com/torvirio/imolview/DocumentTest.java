/*
 * Builds a documents folder on mounted external storage and checks how the app lists, opens and
 * shows what it holds. That covers the Documents menu, a script document's slides, references and
 * HTML pages, shared files arriving by intent, the Filter Selection menu, help and the molecule
 * editor. home runs before App.start, so the menu is built over the files it wrote. Tests then tap
 * menus, run frames with App.frame and read engine.log or the views kept in iMolviewActivity's
 * static fields.
 */
package com.torvirio.imolview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
	/**
	 * Two CA atoms in chain X; after a load the sequence tab is named from the file's base name
	 * and that chain, so d.pdb gives d.X.
	 */
	static final String PDB = "HEADER    TEST\nATOM      1  CA  ALA X   1       0.000   0.000   0.000  1.00 20.00           C\n"
			+ "ATOM      2  CA  GLY X   2       1.000   0.000   0.000  1.00 20.00           C\n";
	/**
	 * A script document with two slides, one reference and two HTML pages; the tablet test expects
	 * the pages as two tabs in this order.
	 */
	static final String ICB = "delete all\nopenFile \"insulin.ob\"\nslide \"Overview\"\nslide \"Active site\"\n"
			+ "ref \"RCSB PDB\" \"https://www.rcsb.org\"\nhtml \"Notes\" \"notes.html\"\nhtml \"More\" \"more.html\"\n";
	/**
	 * One link points at a named script block in the same page; on a tablet the pane shows it
	 * rewritten to the app's own scheme, and following it runs the display command.
	 */
	static final String PAGE = "<p><a name=\"spin\" href=\"#_spin\">Spin</a>\n<!--icmscript name=\"spin\" display xstick a_ -->"
			+ " <a href=\"https://example.org/x\">x</a>";

	/** The documents folder on mounted external storage, with a document of two slides, two pages and a link. */
	static File home() throws Exception {
		// Storage is marked mounted before homeFolder is asked for the path the documents live in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File home = new File(iMolviewActivity.homeFolder());
		home.mkdirs();
		Files.writeString(new File(home, "c.icb").toPath(), ICB);
		Files.writeString(new File(home, "notes.html").toPath(), PAGE);
		Files.writeString(new File(home, "more.html").toPath(), "<p>more</p>");
		return home;
	}

	/**
	 * Collects every title in order, including the null title of a submenu's back row at index 0;
	 * callers therefore take subList from 1.
	 */
	static List<String> titles(MenuItem m) {
		List<String> t = new ArrayList<>();
		for (MenuItem i : m.items)
			t.add(i.title);
		return t;
	}

	@Test
	public void documentsMenuListsNewestFirstAndOpensAFile() throws Exception {
		File home = home();
		// Written with one second between files in this order, so a.pdb is oldest; b.mol gets the
		// template molecule text and the others PDB.
		String[] names = { "a.pdb", "b.mol", "notes.txt", "sub/d.pdb", "x_images/e.pdb" };
		for (int i = 0; i < names.length; i++) {
			File f = new File(home, names[i]);
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), i == 1 ? Files.readString(new File("src/main/res/raw/template_3d.sdf").toPath()) : PDB);
			f.setLastModified(1000000000000L + i * 1000);
		}
		// Half a second after a.pdb and before b.mol, so it sorts between them.
		new File(home, "c.icb").setLastModified(1000000000500L);
		iMolviewActivity a = App.start();
		// The folder sub, made just now, is newest and comes first; notes.txt and the x_images
		// folder are not listed, so there are five entries: the back row plus these four.
		assertEquals(List.of("sub", "b.mol", "c.icb", "a.pdb"), titles(iMolviewActivity.mMenu.documents).subList(1, 5));
		assertEquals(5, iMolviewActivity.mMenu.documents.items.size());
		App.tap("Documents", "sub", "d.pdb");
		App.frame(a);
		// Opening a file clears the workspace first, then opens it by its absolute path.
		assertTrue(App.log(a).contains("delete all\nopenFile \"" + new File(home, "sub/d.pdb").getAbsolutePath() + "\""));
		assertEquals(1, iMolviewActivity.mSequenceView.tabCount());
		assertEquals("d.X", iMolviewActivity.mSequenceView.buttons.get(0).b.getText().toString());
	}

	@Test
	public void slidesReferencesAndOverlayButtons() throws Exception {
		home();
		iMolviewActivity a = App.start();
		App.tap("Documents", "c.icb");
		App.frame(a);
		// Opening the script marks its first slide as the checked one.
		App.tap("Slides");
		assertTrue(iMolviewActivity.mMenu.current.itemByTitle("Overview").checked);
		App.tap("Slides", "Active site");
		App.frame(a);
		// Slides are counted from 0, so Active site is slide 1, and the menu check follows the
		// choice.
		assertEquals(1, iMolviewActivity.getCurrentSlide());
		App.tap("Slides");
		assertTrue(iMolviewActivity.mMenu.current.itemByTitle("Active site").checked);

		App.tap("References/Extras", "RCSB PDB");
		// A reference row starts a view activity on the reference's address.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.parse("https://www.rcsb.org"), i.getData());
		App.tap("References/Extras", "Quick Info");
		// Quick Info adds its page as the last child of mLay, with the WebView as that page's
		// first child.
		View page = iMolviewActivity.mLay.getChildAt(iMolviewActivity.mLay.getChildCount() - 1);
		WebView web = (WebView) ((ViewGroup) page).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("HEADER    HORMONE"));

		IcmGLSurfaceView v = a.mGLView;
		float y = v.getHeight() - 2;
		// Hands the renderer the view's own size again, since App.start passed at least 100 for
		// each side, so positions taken from the view below match the renderer's.
		v.mRenderer.onSurfaceChanged(null, v.getWidth(), v.getHeight());
		// A tap in the bottom strip at the left edge steps back to slide 0.
		App.touch(v, MotionEvent.ACTION_DOWN, 10000, 10000, 2, y);
		App.touch(v, MotionEvent.ACTION_UP, 10000, 10010, 2, y);
		App.frame(a);
		assertEquals(App.log(a), 0, iMolviewActivity.getCurrentSlide());
		// At the right edge a down alone is enough to step forward again.
		App.touch(v, MotionEvent.ACTION_DOWN, 20000, 20000, v.getWidth() - 2, y);
		App.frame(a);
		assertEquals(1, iMolviewActivity.getCurrentSlide());
		// The middle of the strip recenters; the log must end with that command.
		App.touch(v, MotionEvent.ACTION_DOWN, 30000, 30000, v.getWidth() / 2, y);
		App.frame(a);
		assertTrue(App.log(a).endsWith("centerStatic\n"));
	}

	@Test
	public void filterSelectionTogglesKeepTheMenuOpen() throws Exception {
		iMolviewActivity a = App.start();
		App.tap("Filter Selection");
		// Filter Selection lists these four submenus after its back row.
		assertEquals(List.of("Residues", "Secondary Structure", "Atom Types", "Atom Names"),
				titles(iMolviewActivity.mMenu.current).subList(1, 5));
		App.tap("Filter Selection", "Residues", "All");
		// Filter rows keep the menu open rather than closing it.
		assertTrue(iMolviewActivity.mMenu.isShown());
		MenuItem residues = iMolviewActivity.mMenu.current;
		// All unchecks every residue row, which the log shows as removing all residues from the
		// selection.
		for (MenuItem i : residues.items.subList(1, residues.items.size()))
			assertFalse(i.title, i.checked);
		App.frame(a);
		assertTrue(App.log(a).contains("as_graph = as_graph & ! (as2_out & a_*./* )"));
		App.tap("Filter Selection", "Residues", "GLY");
		// A single residue is checked on its own and is added to the selection by name.
		assertTrue(residues.itemByTitle("GLY").checked);
		assertFalse(residues.itemByTitle("CYS").checked);
		App.frame(a);
		assertTrue(App.log(a).contains("as_graph = as_graph | (as2_out & a_*./GLY* )"));
	}

	@Test
	public void sharedFileIsCopiedIntoTheDocumentsAndOpened() throws Exception {
		File home = home();
		Uri uri = Uri.parse("content://com.example.share/files/crambin");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream(PDB.getBytes()));
		// The chemical/x-pdb type gives the copy a .pdb extension; it is opened and named in the
		// tab like any local file.
		App.start(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "chemical/x-pdb"));
		File copy = new File(home, "crambin.pdb");
		assertEquals(PDB, Files.readString(copy.toPath()));
		assertEquals(copy.getPath(), iMolviewActivity.lastOpenedFile);
		assertEquals("crambin.X", iMolviewActivity.mSequenceView.buttons.get(0).b.getText().toString());

		Uri untyped = Uri.parse("content://com.example.share/files/talk");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(untyped,
				new ByteArrayInputStream(ICB.getBytes()));
		// With no type given, the copy of the script text still ends in .icb and is the file
		// opened.
		App.start(new Intent(Intent.ACTION_VIEW, untyped));
		assertEquals(ICB, Files.readString(new File(home, "talk.icb").toPath()));
		assertEquals(new File(home, "talk.icb").getPath(), iMolviewActivity.lastOpenedFile);

		// A last segment that decodes to parent-folder steps must open nothing.
		Uri out = Uri.parse("content://com.example.share/files/..%2F..%2Fescape");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(out,
				new ByteArrayInputStream(PDB.getBytes()));
		// Built directly rather than by App.start, so no surface is set up and no frame is run;
		// only the copy step is exercised.
		Robolectric.buildActivity(iMolviewActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(out, "text/plain")).setup();
		// lastOpenedFile is left empty, and no file appears two folders above the documents
		// folder.
		assertEquals("", iMolviewActivity.lastOpenedFile);
		assertFalse(new File(home, "../../escape.pdb").exists());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
	public void htmlPaneOnATabletInLandscape() throws Exception {
		home();
		iMolviewActivity a = App.start();
		assertTrue(iMolviewActivity.isTablet);
		App.tap("Documents", "c.icb");
		App.frame(a);
		HtmlPane pane = iMolviewActivity.mHtml;
		assertEquals(View.VISIBLE, pane.getVisibility());
		assertEquals(2, pane.tabCount());
		// The pane makes one tab button per HTML page of the script, in script order.
		assertEquals("More", ((Button) pane.mTabs.getChildAt(1)).getText().toString());
		assertTrue(shadowOf(pane.mWeb).getLastLoadDataWithBaseURL().data.contains("<a href=\"imolview://spin\">"));
		// Following a link in the app's scheme runs the named script, which turns on stick display
		// at the next frame.
		shadowOf(pane.mWeb).getWebViewClient().shouldOverrideUrlLoading(pane.mWeb, "imolview://spin");
		App.frame(a);
		assertTrue((iMolviewRenderer.getDisplayMask() & IcmGLSurfaceView.M_STICK) != 0);
		// Any other link is handed to a view activity instead of loading in the pane.
		shadowOf(pane.mWeb).getWebViewClient().shouldOverrideUrlLoading(pane.mWeb, "https://example.org/x");
		assertEquals(Uri.parse("https://example.org/x"), shadowOf(a).getNextStartedActivity().getData());

		// Turning the tablet to portrait hides the pane, and the menu then sits 300 from the left.
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-xlarge-port-mdpi");
		App.controller.configurationChange();
		assertEquals(View.GONE, pane.getVisibility());
		assertEquals(300, ((RelativeLayout.LayoutParams) iMolviewActivity.mMenu.getLayoutParams()).leftMargin);
	}

	@Test
	public void helpAndTheMoleculeEditor() throws Exception {
		iMolviewActivity a = App.start();
		App.tap("Help");
		// Help adds its page as the last child of mLay: a WebView first, then a close control.
		ViewGroup help = (ViewGroup) iMolviewActivity.mLay.getChildAt(iMolviewActivity.mLay.getChildCount() - 1);
		assertTrue(shadowOf((WebView) help.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("quick reference"));
		help.getChildAt(1).performClick();
		// The close control removes the page from its parent.
		assertEquals(null, help.getParent());

		// The fourth button of mButtonLay opens the molecule editor; the editor's tag holds the
		// container that is shown and hidden.
		iMolviewActivity.mButtonLay.getChildAt(3).performClick();
		WebView editor = a.mMoledit;
		View parent = (View) editor.getTag();
		assertEquals(View.VISIBLE, parent.getVisibility());
		// Once a page has finished loading, whatever its address, the editor is given the current
		// molecule through a JavaScript import call.
		shadowOf(editor).getWebViewClient().onPageFinished(editor, "blarg://ignored");
		assertTrue(shadowOf(editor).getLastLoadedUrl().startsWith("javascript:moledit.importFromString(\"w\\n  imolview\\n"));
		WebAppInterface js = (WebAppInterface) shadowOf(editor).getJavascriptInterface("Android");
		// The JavaScript bridge named Android reports the default display's size to the page.
		assertEquals(a.getWindowManager().getDefaultDisplay().getWidth(), js.screenWidth());
		assertEquals(a.getWindowManager().getDefaultDisplay().getHeight(), js.screenHeight());
		// Sending molecule text back hides the editor; the next frame converts it to 3D, and it
		// appears as the fourth tab.
		js.convertTo3D(Files.readString(new File("src/main/res/raw/template_3d.sdf").toPath()));
		App.idle();
		assertEquals(View.INVISIBLE, parent.getVisibility());
		App.frame(a);
		assertTrue(App.log(a).contains("convert3D s_out no"));
		assertEquals("benzene.benzene", iMolviewActivity.mSequenceView.buttons.get(3).b.getText().toString());
		App.tap("Moledit");
		assertEquals(View.VISIBLE, parent.getVisibility());
		// closeWindow only hides the editor; the WebView is kept for the next Moledit.
		js.closeWindow();
		App.idle();
		assertEquals(View.INVISIBLE, parent.getVisibility());
		assertNotNull(a.mMoledit);
	}
}
