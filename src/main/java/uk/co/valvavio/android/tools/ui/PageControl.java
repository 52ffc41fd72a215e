package uk.co.valvavio.android.tools.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.galvalor.PageControlRactangle;

/**
 * The page indicator a SwipeView drives: the project's PageControlRactangle (its log tag already
 * calls it PageControl), under the name the swipe screens use.
 */
public class PageControl extends PageControlRactangle {

	public PageControl(Context context) {
		super(context);
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
