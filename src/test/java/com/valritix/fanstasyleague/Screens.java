/*
 * Helpers the screen tests share: tap clicks the first view whose text matches exactly, rows reads
 * a ListView's adapter items as strings, and tapRow clicks one row. Both clicks then idle the main
 * looper so posted work finishes before the caller asserts.
 */
package com.valritix.fanstasyleague;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What the tests do on a screen, as a user would. */
final class Screens {

	private Screens() {
	}

	/** Clicks the view that shows this text. */
	static void tap(Activity screen, String text) {
		// The search runs over the whole window tree, dialogs excluded, and a missing label fails
		// the test at once.
		View view = find(screen.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no view shows " + text);
		}
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first in child order, so the first match wins; hidden views are searched too.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A list with no adapter gives an empty list rather than failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(String.valueOf(adapter.getItem(i)));
		}
		return rows;
	}

	static void tapRow(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
