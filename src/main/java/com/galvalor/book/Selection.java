/*
 * Holds one text selection: its screen coordinates, its position strings, its text, its chapter
 * and a percent value.
 */
package com.galvalor.book;

public class Selection {
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public String startPos;
	public String endPos;
	public String text;
	public String chapter;
	public int percent;
	/**
	 * A selection counts as empty when either position string is null; coordinates and text are
	 * not checked.
	 */
	boolean isEmpty()
	{
		return startPos == null || endPos == null;
	}

}
