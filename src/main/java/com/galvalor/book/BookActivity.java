/*
 * onCreate builds AppData and the font face names, then makes a ReaderView, which loads the book,
 * the content view. onPause has the view save its place and bookmarks. The menu key, and
 * ReaderView on a middle tap, call showBookMenu. The settings dialog and the dialog-id-100 spinner
 * are also created here for the reader's popups.
 */
package com.galvalor.book;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvalor.AppData;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;

/**
 * The book template's reader screen, opened from CoverActivity. It reads the app's EPUB
 * (appdata.xml book/epub in the app's folder) into a ReaderView; the menu key or a tap in the
 * middle of the page opens BookMenuDlg.
 */
public class BookActivity extends Activity {
	static final String TAG = "BINDAPP_BookActivity";

	AppData appData;
	ReaderView readerView;
	/**
	 * Index 0 is the default face: ReaderView stores fontFaces[0] as font.face.default before
	 * reading saved settings.
	 */
	String[] fontFaces;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalOptions.mContext = this;
		appData = new AppData();

		// 글꼴: assets/<fontpath>/ 의 파일, 이름은 확장자를 뺀 파일 이름
		String[] fontFiles = { getString(R.string.defaultfontfile), getString(R.string.nanumpenfontfile) };
		fontFaces = new String[fontFiles.length];
		// "serif.ttf" becomes "serif". A file name with no dot makes lastIndexOf return -1, and
		// substring(0, -1) then throws.
		for (int i = 0; i < fontFiles.length; i++)
			fontFaces[i] = fontFiles[i].substring(0, fontFiles[i].lastIndexOf('.'));

		Log.d(TAG, "epub=" + appData.dir() + appData.book_epub);
		// The EPUB is read and paginated inside this constructor, on the main thread, before the
		// content view is set.
		readerView = new ReaderView(this, appData, fontFaces);
		setContentView(readerView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the place and bookmarks even if the process is later killed
		// without another callback.
		readerView.saveBookInfo();
	}

	/** Opens the menu overlay on the current page, unless it is open already. */
	void showBookMenu() {
		// This method only reads the flag and never sets it, so the flag must be kept by whoever
		// shows and closes the overlay.
		if (readerView.BookMenuDlgFlag)
			return;
		// getPagePosition()[0] is the current page, 1-based.
		new BookMenuDlg(this, readerView, appData, appData.cover_title, readerView.mTOC, readerView.getPagePosition()[0]).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showBookMenu();
			// Returning true consumes the menu key, so the system's own options menu does not also
			// open.
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
			// SelectionToolbarDlg: while the speech is fetched
			dialog = new Dialog(this, R.style.CustomHourGlass);
			dialog.addContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Cancelable, so Back dismisses the spinner. Any id other than 100 returns null.
			dialog.setCancelable(true);
			break;
		}
		return dialog;
	}
}
