package com.galvalor.book;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.galvalor.AppData;
import com.galvalor.album.ais00000002604.R;

/**
 * Base of the reader's menu overlay (BookMenuDlg): a see-through full-screen window, so the page
 * shows between its header and footer; the view given to setView before onCreate becomes its
 * content.
 */
public class BaseMenuDialog extends Dialog {
	View mView;

	public BaseMenuDialog(BookActivity activity, int posButtonImage, int negButtonImage, boolean windowed, AppData appData) {
		super(activity, windowed ? android.R.style.Theme_Dialog : R.style.MenuDialog_Fullscreen_Day);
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
