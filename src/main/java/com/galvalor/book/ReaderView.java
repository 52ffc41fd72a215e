package com.galvalor.book;

import android.content.Context;
import android.view.View;

/**
 * The reader's page view and the anchor of its popups. Skeleton with the members BookMenuDlg,
 * SettingCustomDlg and SelectionToolbarDlg call; filled in by the book issue.
 */
public class ReaderView extends View {
	static final String TAG = "BINDAPP_ReaderView";

	public boolean BookMenuDlgFlag = false;

	Properties mSettings = new Properties();
	BookInfo mBookInfo = new BookInfo();

	public ReaderView(Context context) {
		super(context);
	}

	public void findText(String text, boolean reverse, boolean caseInsensitive) {
	}

	public void showTocBookmarksDlg() {
	}

	public Bookmark getCurrentPageBookmarkInternal() {
		return null;
	}

	public BookInfo getBookInfo() {
		return mBookInfo;
	}

	public void addCustomBookmark(int shortcut, String title) {
	}

	public void removeCurrentBookmark(int shortcut) {
	}

	/** {current page, page count}, both 1-based. */
	public int[] getPagePosition() {
		return new int[] { 1, 1 };
	}

	public void goToPage(int page) {
	}

	public void clearSelection() {
	}

	public void copyToClipboard(String text) {
	}

	public Properties getSettings() {
		return mSettings;
	}

	public void setSettings(Properties newSettings, Properties oldSettings) {
		mSettings = newSettings;
	}
}
