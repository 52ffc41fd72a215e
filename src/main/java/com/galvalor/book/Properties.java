/*
 * All values are strings, so ints, colours and booleans are stored as text and parsed on every
 * read.
 */
package com.galvalor.book;

/**
 * The reader's settings as string properties (keys as SettingCustomDlg names them, e.g.
 * crengine.font.size), with boolean, int and colour forms; ReaderView keeps them in a file.
 */
public class Properties extends java.util.Properties {

	public boolean getBool(String key, boolean defaultValue) {
		String v = getProperty(key);
		// "1" or "true" in any case is true; any other stored text, such as "0" or "yes", is
		// false. Only a missing key gives the default.
		return v == null ? defaultValue : v.equals("1") || v.equalsIgnoreCase("true");
	}

	public void setBool(String key, boolean value) {
		setProperty(key, value ? "1" : "0");
	}

	public int getInt(String key, int defaultValue) {
		try {
			// A missing key makes parseInt(null) throw, and the catch returns the default. So does
			// non-numeric text such as "12px".
			return Integer.parseInt(getProperty(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public void setInt(String key, int value) {
		setProperty(key, String.valueOf(value));
	}

	/**
	 * Colours are stored as signed decimal ints: 0xFF000000 is kept as "-16777216".
	 */
	public int getColor(String key, int defaultValue) {
		return getInt(key, defaultValue);
	}

	public void setColor(String key, int value) {
		setInt(key, value);
	}
}
