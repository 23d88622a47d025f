package com.torvirio.imolview;

import android.content.Context;
import android.widget.EditText;

/**
 * The search field in the toolbar. Its text goes to SearchInterface, its hint shows the engine's
 * info string.
 */
class SearchBar extends EditText {
	SearchBar(Context context) {
		super(context);
	}
}
