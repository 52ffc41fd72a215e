/*
 * Differs from BaseDialog only in the theme it passes up.
 */
package com.galvalor.book;

import com.galvalor.AppData;
import com.galvalor.album.ais00000002604.R;

/**
 * Base of the reader's menu overlay (BookMenuDlg): a BaseDialog in a see-through full-screen
 * window, so the page shows between its header and footer.
 */
public class BaseMenuDialog extends BaseDialog {

	/**
	 * As in BaseDialog, every argument but the activity is ignored.
	 */
	public BaseMenuDialog(BookActivity activity, int posButtonImage, int negButtonImage, boolean windowed, AppData appData) {
		super(activity, R.style.MenuDialog_Fullscreen_Day);
	}
}
