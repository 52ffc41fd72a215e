/*
 * A sorted list of Bookmark objects. ReaderView inserts into mBookmarks and removes from it
 * directly, and reads it back with the two getters.
 */
package com.galvalor.book;

import java.util.ArrayList;

/**
 * The open book's bookmarks, in the order of their places in the book.
 */
public class BookInfo {
	/**
	 * Package-private so ReaderView can add and remove entries in place. getBookmark throws for an
	 * index outside 0..count-1.
	 */
	ArrayList<Bookmark> mBookmarks = new ArrayList<Bookmark>();

	public int getBookmarkCount() {
		return mBookmarks.size();
	}

	public Bookmark getBookmark(int index) {
		return mBookmarks.get(index);
	}
}
