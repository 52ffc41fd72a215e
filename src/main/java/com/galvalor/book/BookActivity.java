package com.galvalor.book;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvalor.AppData;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;

/**
 * The book template's reader screen (opened from CoverActivity). Skeleton with the members the
 * menu and dialog classes call; the reader itself is filled in by the book issue.
 */
public class BookActivity extends Activity {
	static final String TAG = "BINDAPP_BookActivity";

	AppData appData;
	ReaderView readerView;
	String[] fontFaces = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalOptions.mContext = this;
		appData = new AppData();
		readerView = new ReaderView(this);
		setContentView(readerView);
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showSettingCustomDialog() {
		new SettingCustomDlg(this, readerView, fontFaces, appData).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 100:
			dialog = new Dialog(this, R.style.CustomHourGlass);
			dialog.addContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setCancelable(true);
			break;
		}
		return dialog;
	}
}
