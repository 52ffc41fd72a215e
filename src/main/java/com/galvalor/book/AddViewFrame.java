/*
 * A RelativeLayout that inflates the given layout resource once, adds it as its child and takes
 * focus, including in touch mode.
 */
package com.galvalor.book;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class AddViewFrame extends RelativeLayout{
	final String TAG = "AddViewFrame";
	
	public AddViewFrame( Context context , int resourceid ){		
		super(context);
		
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot false, the inflated view itself comes back with layout params built
        // for this frame, so addView attaches it exactly once.
        View v = inflater.inflate(resourceid, this, false);
        addView(v);
        setFocusable(true);
        setFocusableInTouchMode(true);

	}
}
