/*
 * Types into the search bar, waits for the hit list it brings, taps hits and checks the tabs and
 * log lines the loads leave. Three toggle buttons pick the kind of search. readHttp_callback,
 * through which URLs are read, is tested on its own. Answers come from the local search server
 * that App.start points the HTTP proxy at, so the ids and titles checked are the ones it serves.
 */
package com.torvirio.imolview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/** Types text into the search bar and waits for the list of hits it brings. */
	static ListAdapter search(String text) throws Exception {
		// Waiting for a different adapter object, not different hits; a search that sets no new
		// adapter times out in waitFor.
		ListAdapter before = iMolviewActivity.mSearchResult.getAdapter();
		iMolviewActivity.mSearchBar.setText(text);
		App.waitFor(() -> iMolviewActivity.mSearchResult.getAdapter() != before);
		assertEquals(View.VISIBLE, iMolviewActivity.mSearchResult.getVisibility());
		return iMolviewActivity.mSearchResult.getAdapter();
	}

	static String tapHit(int i) {
		ListAdapter ad = iMolviewActivity.mSearchResult.getAdapter();
		// The row view is built here and clicked at position i, and its text is returned.
		View row = ad.getView(i, null, iMolviewActivity.mSearchResult);
		iMolviewActivity.mSearchResult.performItemClick(row, i, i);
		return ((TextView) row).getText().toString();
	}

	static String lastTab() {
		SequenceView sv = iMolviewActivity.mSequenceView;
		return sv.buttons.get(sv.tabCount() - 1).b.getText().toString();
	}

	@Test
	public void pdbHitsAreBoldAndATappedHitLoads() throws Exception {
		iMolviewActivity a = App.start();
		ListAdapter hits = search("crambin");
		assertEquals(1, hits.getCount());
		Spanned text = (Spanned) ((TextView) hits.getView(0, null, iMolviewActivity.mSearchResult)).getText();
		// The PDB hit's title is set in bold apart from the code.
		StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		assertEquals("CRAMBIN", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
		assertTrue(tapHit(0).startsWith("1CRN"));
		App.frame(a);
		assertEquals(View.INVISIBLE, iMolviewActivity.mSearchResult.getVisibility());
		// Tapping a hit hides the list and loads the entry by its code; the log shows the load and
		// then a comment line after it.
		assertEquals("1CRN.A", lastTab());
		assertTrue(App.log(a).contains("loadObject \"1CRN\" \"pdb\"\n# loadObject 1CRN: "));

		// a leading bracket leaves a space before the keyword
		text = (Spanned) ((TextView) search("(crambin").getView(0, null, iMolviewActivity.mSearchResult)).getText();
		bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
		assertEquals("CRAMBIN", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
	}

	@Test
	public void drugAndPubchemHitsLoadByTheirIds() throws Exception {
		iMolviewActivity a = App.start();
		iMolviewActivity.mSearchBar.requestFocus();
		// Focusing the search bar shows the toggle buttons used to choose the search kind.
		assertEquals(View.VISIBLE, iMolviewActivity.mButtonLay.getVisibility());
		iMolviewActivity.mButtonLay.getChildAt(1).performClick();
		for (int i = 0; i < 3; i++)
			assertEquals(i == 1, ((ToggleButton) iMolviewActivity.mButtonLay.getChildAt(i)).isChecked());
		assertTrue(search("aspirin").getItem(0).toString().contains("DB00945"));
		tapHit(0);
		App.frame(a);
		assertEquals("DB00945.aspirin", lastTab());

		iMolviewActivity.mButtonLay.getChildAt(2).performClick();
		assertEquals("pubchem", iMolviewActivity.searchType());
		search("benzene");
		// The keyboard's done action loads a hit without any row being tapped.
		iMolviewActivity.mSearchBar.onEditorAction(EditorInfo.IME_ACTION_DONE);
		App.frame(a);
		assertEquals("241.benzene", lastTab());
	}

	@Test
	public void noHitsRowLoadsNothingAndAnEmptyBarSearchesNothing() throws Exception {
		iMolviewActivity a = App.start();
		ListAdapter hits = search("zzzz");
		assertEquals(1, hits.getCount());
		// With no hits a single message row is shown; it carries the surrounding spaces and the
		// typed text.
		assertEquals(" No hits found for 'zzzz' ", hits.getItem(0));
		tapHit(0);
		App.idle();
		// Tapping the message row queues no command and shows no progress.
		assertNull(a.mGLView.mRenderer.commandsToRun);
		assertNull(IcmGLSurfaceView.mProgress);

		iMolviewActivity.mSearchBar.setText("");
		// Empty text starts no search, so after the wait the old adapter is still in place.
		Thread.sleep(300);
		App.idle();
		assertSame(hits, iMolviewActivity.mSearchResult.getAdapter());
	}

	@Test
	public void readHttpCallbackGetsAndPosts() throws Exception {
		App.start();
		String got = new String(iMolviewActivity.readHttp_callback(
				"http://search.example/cgi-bin/q3.cgi?maxHits=5&offs=0&kwd=*insulin&where=pdb"));
		assertTrue(got, got.startsWith("1\n3INS\tINSULIN"));
		// A space after the address makes the rest a posted body; the server answers with the
		// entry's PDB text.
		String posted = new String(iMolviewActivity.readHttp_callback("http://search.example/cgi-bin/obj.cgi where=pdb&code=1CRN"));
		assertTrue(posted.startsWith("HEADER    PLANT SEED PROTEIN"));
		int closed;
		// Takes a free port and closes it at once, so nothing is listening there.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// A failed connection yields null rather than an exception.
		assertNull(iMolviewActivity.readHttp_callback("http://127.0.0.1:" + closed + "/"));
		// Reading through this callback alone puts no load command in the log.
		assertFalse(App.log(iMolviewActivity.instance).contains("loadObject"));
	}
}
