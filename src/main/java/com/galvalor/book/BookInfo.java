package com.galvalor.book;

import java.util.ArrayList;

/**
 * The open book's bookmarks. Skeleton; filled in by the book issue.
 */
public class BookInfo {
	ArrayList<Bookmark> mBookmarks = new ArrayList<Bookmark>();

	public int getBookmarkCount() {
		return mBookmarks.size();
	}

	public Bookmark getBookmark(int index) {
		return mBookmarks.get(index);
	}
}
