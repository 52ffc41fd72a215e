package com.galvalor.book;

import java.util.ArrayList;

/**
 * One entry of the book's table of contents; the root is an unnamed entry holding the top level.
 * Skeleton; filled in by the book issue.
 */
public class TOCItem {
	String mName;
	int mPage;
	ArrayList<TOCItem> mChildren = new ArrayList<TOCItem>();

	public String getName() {
		return mName;
	}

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
