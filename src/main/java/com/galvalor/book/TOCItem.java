/*
 * Holds one table-of-contents entry with its name, starting page and nested child entries, which
 * callers walk recursively through getChildCount and getChild.
 */
package com.galvalor.book;

import java.util.ArrayList;

/**
 * One entry of the book's table of contents, read from its NCX or nav document. The root is an
 * unnamed entry holding the top level; a book without a table of contents has an empty root.
 */
public class TOCItem {
	String mName;
	/**
	 * Starts at 1, so an entry whose page is never assigned points at the first page.
	 */
	int mPage = 1;
	int mPos;
	int mLevel;
	ArrayList<TOCItem> mChildren = new ArrayList<TOCItem>();

	public String getName() {
		return mName;
	}

	/** The page the entry starts on, 1-based as ReaderView.goToPage. */
	public int getPage() {
		return mPage;
	}

	public int getChildCount() {
		return mChildren.size();
	}

	public TOCItem getChild(int index) {
		return mChildren.get(index);
	}
}
