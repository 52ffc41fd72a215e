package com.galvalor.book;

/**
 * A place in the book: its position in percent x 100 (4567 = 45.67%) and a line of text there.
 * Skeleton; filled in by the book issue.
 */
public class Bookmark {
	int mPercent;
	String mPosText = "";

	public int getPercent() {
		return mPercent;
	}

	public String getPosText() {
		return mPosText;
	}
}
