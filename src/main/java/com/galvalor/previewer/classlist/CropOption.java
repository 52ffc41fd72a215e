/*
 * Plain holder grouping a display title, an icon Drawable and an Intent.
 */
package com.galvalor.previewer.classlist;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
