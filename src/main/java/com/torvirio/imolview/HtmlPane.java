/*
 * Shows a set of HTML pages from the activity in a WebView with a scrollable row of tab buttons.
 * updateHtmls rebuilds pages from getHtmls and getHtmlNames, rewriting named anchors into script
 * links and collecting embedded icmscript comments per page. Clicking a link under urlPrefix runs
 * the matching script of the current page through mGLView. Other links open in an outside browser
 * activity. setCurrentTab highlights the chosen tab and loads its HTML.
 */
package com.torvirio.imolview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HtmlPane extends LinearLayout {
	class HtmlPage {
		String html;
		String name;
		Button b;
		TreeMap<String, String> scripts = new TreeMap<String, String>();
	}

	ArrayList<HtmlPage> pages = new ArrayList<HtmlPage>();
	WebView mWeb;
	LinearLayout mTabs;
	int currentPage = 0;

	public HtmlPane(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.LTGRAY);

		mWeb = new WebView(context);
		mWeb.setTag(this);
		mWeb.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v("imolview", "shouldOverrideUrlLoading=" + url);
				// The text after the prefix is looked up in the current page's scripts; unknown
				// names are silently ignored.
				if (url.startsWith(iMolviewActivity.urlPrefix)) {
					String scriptName = url.substring(iMolviewActivity.urlPrefix.length());
					HtmlPage page = pages.get(currentPage);
					if (page.scripts.containsKey(scriptName)) 
						iMolviewActivity.instance.mGLView.setCommandsToRun(null, page.scripts.get(scriptName), false);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					iMolviewActivity.instance.startActivity(intent);
				}
				// Returning true keeps the WebView itself from navigating for any link.
				return true;
			}
		});
		addView(mWeb, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.9f));
		HorizontalScrollView scroll = new HorizontalScrollView(getContext());
		addView(scroll, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mTabs = new LinearLayout(context);
		scroll.addView(mTabs);
	}

	void updateHtmls() {
		String[] htmls = iMolviewActivity.getHtmls();
		String[] names = iMolviewActivity.getHtmlNames();
		mTabs.removeAllViews();
		pages.clear();
		currentPage = 0;
		int pos = 0;
		final Pattern linkPattern = Pattern.compile(
				"<a name=\"(.+?)\" href=\"#_.*?\".*?>",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		// Captures the name and body of <!--icmscript name="N" body-->; with duplicate names, the
		// later body replaces the earlier in the TreeMap.
		final Pattern scriptPattern = Pattern.compile(
				"<!--icmscript\\s+name=\"(.*?)\"\\s+(.*?)-->",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		for (String html : htmls) {
			html = linkPattern.matcher(html).replaceAll(
					"<a href=\"imolview://$1\">");
			HtmlPage page = new HtmlPage();
			page.html = html;
			// names must have at least as many entries as htmls, or this index fails.
			page.name = names[pos];
			Matcher m = scriptPattern.matcher(html);
			while (m.find())
				page.scripts.put(m.group(1), m.group(2));

			Button b = new Button(getContext());
			b.setTag(Integer.valueOf(pos));
			b.setBackgroundColor(Color.TRANSPARENT);
			b.setText(names[pos]);
			b.setMinimumWidth(DIP.i(100));
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(DIP.i(-4), DIP.i(-1), 0, 0);
			mTabs.addView(b, params);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab((Integer) v.getTag());
				}
			});
			page.b = b;
			pages.add(page);
			pos++;
		}
		if (pages.size() > 0)
			setCurrentTab(0);
		// The tab bar is hidden when there are zero or one pages.
		mTabs.setVisibility(tabCount() <= 1 ? View.GONE : View.VISIBLE);
	}

	int tabCount() {
		return pages.size();
	}

	void setCurrentTab(int tab) {
		// Only the upper bound is checked; a negative tab would make pages.get throw.
		if (tab < tabCount()) {
			currentPage = tab;
			for (HtmlPage tabPage : pages)
				tabPage.b.setBackgroundResource(0);
			HtmlPage page = pages.get(currentPage);
			page.b.setBackgroundResource(R.drawable.tab_selected2);
			// The documents directory is the base URL, so relative links and images in the HTML
			// resolve there.
			mWeb.loadDataWithBaseURL("file://localhost/" + iMolviewActivity.mDocumentsDir, page.html, "text/html", null, null);
		}
	}
}
