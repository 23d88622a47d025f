package com.torvirio.imolview;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the search bar: each change cancels the running search and starts one for the new text.
 * Empty text, as updateInfoString leaves it after each command, starts none.
 */
class SearchInterface implements TextWatcher {
	iMolviewActivity main;
	AsyncSearchTask task = null;

	SearchInterface(iMolviewActivity main) {
		this.main = main;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (task != null)
			task.cancel(true);
		task = null;
		if (s.length() > 0) {
			task = new AsyncSearchTask(main);
			task.execute(s.toString());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
