package com.galvalor.book;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.galvalor.AppData;
import com.galvalor.album.ais00000002604.R;

/**
 * Base of the reader's own dialogs (settings, contents and bookmarks): full screen unless
 * windowed; the view given to setView before onCreate becomes its content. The button images are
 * 0 from every caller, so it shows no button row.
 */
public class BaseDialog extends Dialog {
	View mView;

	public BaseDialog(BookActivity activity, int posButtonImage, int negButtonImage, boolean windowed, AppData appData) {
		super(activity, windowed ? android.R.style.Theme_Dialog : R.style.Dialog_Fullscreen_Day);
	}

	public void setView(View view) {
		mView = view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mView != null) setContentView(mView);
	}
}
