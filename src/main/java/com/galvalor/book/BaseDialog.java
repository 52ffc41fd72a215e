/*
 * Wraps a caller-built view in a Dialog themed by the constructor. The view must be set with
 * setView before the first show, when onCreate installs it as the content.
 */
package com.galvalor.book;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.galvalor.AppData;
import com.galvalor.album.ais00000002604.R;

/**
 * Base of the reader's own dialogs (settings, contents and bookmarks): full screen; the view
 * given to setView before onCreate becomes its content. Every caller passes 0 for the button
 * images and false for windowed, so it shows no button row and no window frame.
 */
public class BaseDialog extends Dialog {
	View mView;

	/**
	 * Only the activity is used. The button images, windowed flag and AppData are ignored, and the
	 * theme is always Dialog_Fullscreen_Day.
	 */
	public BaseDialog(BookActivity activity, int posButtonImage, int negButtonImage, boolean windowed, AppData appData) {
		this(activity, R.style.Dialog_Fullscreen_Day);
	}

	/**
	 * Lets subclasses pick their own theme while keeping setView and onCreate.
	 */
	BaseDialog(BookActivity activity, int theme) {
		super(activity, theme);
	}

	/**
	 * onCreate runs only once, on the first show, so a view set after that isn't displayed.
	 */
	public void setView(View view) {
		mView = view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mView);
	}
}
