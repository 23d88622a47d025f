/*
 * Runs a keyword search off the UI thread and hands the raw reply to the activity. doInBackground
 * turns runs of non-alphanumeric characters in the first argument into single spaces and builds a
 * query URL for the database named by iMolviewActivity.searchType(). It reads the whole response
 * into buffer, and onPostExecute passes that text and the cleaned keywords to updateListView on
 * the UI thread. Any exception or a cancellation gives null.
 */
package com.torvirio.imolview;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class AsyncSearchTask extends AsyncTask<String, Void, String> {
	iMolviewActivity main;
	String buffer = null, keywords;

	AsyncSearchTask(iMolviewActivity main) {
		this.main = main;
	}

	@Override
	protected String doInBackground(String... args) {
		buffer = "";
		try {
			keywords = args[0];
			keywords = keywords.replaceAll("[^a-zA-Z0-9]+", " "); // non-alphanumeric runs -> space

			URL url;
			int offs = 0, maxHits = 50;
			String where = iMolviewActivity.searchType(); // database to search
			// Every database except "pubchem" gets "*" in front of the keyword parameter.
			String prefix = !where.equals("pubchem") ? "*" : "";
			url = new URL(String.format(
					"http://search.example/cgi-bin/q3.cgi"
							+ "?maxHits=%d&offs=%d&kwd=%s%s&where=%s", maxHits,
					offs, prefix, URLEncoder.encode(keywords), where));
			Log.v("imolview", "url " + url);

			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();

			InputStream in = new BufferedInputStream(connection.getInputStream());

			byte[] buf = new byte[1024];
			while (!this.isCancelled()) {
				int bytes_read = in.read(buf);
				if (bytes_read <= 0)
					break;
				// Decoding chunk by chunk is safe here because ISO-8859-1 maps each byte to
				// exactly one character.
				buffer += new String(buf, 0, bytes_read, "ISO-8859-1");
			}
		} catch (Exception e) {
			Log.v("imolview", "e=" + e);
			buffer = null;
		}

		if (this.isCancelled())
			buffer = null;
		return buffer;
	}

	// This is in the UI thread, so we can mess with the UI
	@Override
	protected void onPostExecute(String result) {
		main.updateListView(result, keywords);
	}
}
