/*
 * Groups one static helper that takes an Android View and keeps no state.
 */
package uk.co.valvavio.android.tools.ui;

import android.view.View;

public class OverScrollDisabler {

	public static void disableOverScroll(View view) {
	}

}
