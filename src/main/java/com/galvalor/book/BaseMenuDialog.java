package com.galvalor.book;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.galvalor.AppData;

/**
 * Base of the reader's menu overlay (BookMenuDlg): the view given to setView before onCreate
 * becomes its content. Skeleton; filled in by the book issue.
 */
public class BaseMenuDialog extends Dialog {
	View mView;

	public BaseMenuDialog(BookActivity activity, int posButtonImage, int negButtonImage, boolean windowed, AppData appData) {
		super(activity);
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
