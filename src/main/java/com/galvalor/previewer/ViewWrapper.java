/*
 * Caches the child views of one inflated row so each findViewById lookup runs once per row instead
 * of on every bind. Every getter searches base's subtree by its resource id on its first call and
 * keeps the result; if the layout lacks that id the field stays null, so the search repeats on
 * every later call and the caller receives null.
 */
package com.galvalor.previewer;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvalor.album.ais00000002604.R;

public class ViewWrapper {

	/**
	 * Must be the row's root view, because ids are resolved only inside its subtree.
	 */
	View base;
	TextView mTv_main = null;
	TextView mTv_sub = null;
	TextView mTv_bill = null;
	/**
	 * Like mIv_market and mTv_price, this field has no initializer but, being a field, still
	 * starts null, so the lazy check in its getter works the same.
	 */
	TextView mTv_date;
	ImageView mIv_icon = null;
	ImageView mIv_ostype = null;
	ImageView mIv_market;
	LinearLayout mll_row = null;
	LinearLayout mll_view = null;
	Button mbtn_view = null;
	Button mbtn_delete = null;
	TextView mTv_price;

	/**
	 * No lookups happen here; each view is found only when its getter is first called.
	 */
	public ViewWrapper(View base) {
		this.base = base;
	}

	public LinearLayout getmll_row() {
		if (mll_row == null)
			mll_row = (LinearLayout) base.findViewById(R.id.ll_row);
		return (mll_row);
	}

	public LinearLayout getmll_view() {
		if (mll_view == null)
			mll_view = (LinearLayout) base.findViewById(R.id.ll_view);
		return (mll_view);
	}

	public Button getmbtn_delete() {
		if (mbtn_delete == null)
			mbtn_delete = (Button) base.findViewById(R.id.btn_delete);
		return (mbtn_delete);
	}

	public Button getmbtn_view() {
		if (mbtn_view == null)
			mbtn_view = (Button) base.findViewById(R.id.btn_view);
		return (mbtn_view);
	}

	public TextView getmTv_price() {
		if (mTv_price == null)
			mTv_price = (TextView) base.findViewById(R.id.tv_price);
		return (mTv_price);
	}

	public TextView getmTv_main() {
		if (mTv_main == null)
			mTv_main = (TextView) base.findViewById(R.id.tv_main);
		return (mTv_main);
	}

	public TextView getmTv_sub() {
		if (mTv_sub == null)
			mTv_sub = (TextView) base.findViewById(R.id.tv_sub);
		return (mTv_sub);
	}

	public TextView getmTv_date() {
		if (mTv_date == null)
			mTv_date = (TextView) base.findViewById(R.id.tv_date);
		return (mTv_date);
	}

	public TextView getmTv_bill() {
		if (mTv_bill == null)
			mTv_bill = (TextView) base.findViewById(R.id.tv_bill);
		return (mTv_bill);
	}

	public ImageView getmIv_market() {
		if (mIv_market == null)
			mIv_market = (ImageView) base.findViewById(R.id.iv_market);
		return (mIv_market);
	}

	public ImageView getmIv_icon() {
		if (mIv_icon == null)
			mIv_icon = (ImageView) base.findViewById(R.id.iv_icon);
		return (mIv_icon);
	}

	public ImageView getmIv_ostype() {
		if (mIv_ostype == null)
			mIv_ostype = (ImageView) base.findViewById(R.id.iv_ostype);
		return (mIv_ostype);
	}

}
