/*
 * A plain value holder that ReaderView fills and reads directly.
 */
package com.galvalor.book;

/**
 * A place in the book: the start of a page (a text offset), its position in percent x 100
 * (4567 = 45.67%), a line of text for it (the chapter's title for a saved bookmark) and when it
 * was saved.
 */
public class Bookmark {
	/**
	 * Character offset into ReaderView's book text, not a page number, so it survives
	 * repagination.
	 */
	int mPos;
	int mPercent;
	String mPosText = "";
	/**
	 * Milliseconds from System.currentTimeMillis when saved; 0 for the transient current-page
	 * bookmark.
	 */
	long mTime;

	public int getPercent() {
		return mPercent;
	}

	public String getPosText() {
		return mPosText;
	}
}
