/*
 * Shows every magazine in appData as one swipeable page, each page a list of that magazine's
 * files, and opens MagazineDetailActivity for a tapped file. onCreate reads the starting magazine
 * index from the intent to set the title and file count, builds all pages, and keeps the count in
 * step with the shown page through a page-change listener. Tapping the swipe view shows or hides
 * the title bar and ad together.
 */
package com.galvalor.magazine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.album.ais00000002604.R;
import com.google.ads.AdView;

import uk.co.valvavio.android.tools.ui.PageControl;
import uk.co.valvavio.android.tools.ui.SwipeView;

public class MagazineActivity extends Activity {
	static final String TAG = "MagazineActivity";
	AppData appData;
	Dialog dialog;
	
	//***********************************************************************************************
	// layout widgets
	//***********************************************************************************************
	RelativeLayout mContainer;
	RelativeLayout mTitleBar;
	TextView mTitle;
	TextView mCount;
	Button mPrev;
	PageControl mPageControl;
	AdView mAdView;
	SwipeView mSwipeView;

	//***********************************************************************************************
	// variables 
	//***********************************************************************************************
	
	Context mContext = null;
	Handler mHandler = new Handler();
	
	/**
	 * Index into appData.magazines taken from the "folder_position" extra, 0 when absent; it sets
	 * only the title and the first count shown.
	 */
	int folder_position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.magazine_swipe);
		
		mContext = this;
		appData = new AppData();
		folder_position = getIntent().getIntExtra("folder_position", 0);
		
		//
		// init layout widgets
		//
		mContainer = (RelativeLayout) findViewById(R.id.Container);
		mTitleBar = (RelativeLayout) findViewById(R.id.titlebar);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(appData.magazines.get(folder_position).title);
		mCount = (TextView) findViewById(R.id.count);
		// The count is the file total in parentheses, so a magazine with 12 files shows "(12)".
		mCount.setText("("+appData.magazines.get(folder_position).files.size()+")");
		mPrev = (Button) findViewById(R.id.prev);
		mPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mAdView = (AdView) findViewById(R.id.adview);
		// Only the exact string "false" hides the ad; any other value, including "False", leaves
		// it showing.
		if ( appData.setting_adflag.equals("false") )
			mAdView.setVisibility(View.GONE);
		

		mSwipeView = (SwipeView) findViewById(R.id.swipeview);
		mPageControl = (PageControl) findViewById(R.id.pagecontrol);
		mSwipeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The title bar and the ad are shown or hidden together, keyed off the title bar's
				// current visibility; the ad comes back only when the setting allows it.
				if ( mTitleBar.getVisibility() == View.VISIBLE ) {
					mTitleBar.setVisibility(View.GONE);
					mAdView.setVisibility(View.GONE);
				}
				else {
					mTitleBar.setVisibility(View.VISIBLE);
					if ( !appData.setting_adflag.equals("false") )
						mAdView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// One page is added per magazine in list order, so a page index equals a magazine index;
		// the item listener relies on this when it passes the current page as folder_position.
		for ( int i=0; i<appData.magazines.size(); i++ ) {
			ListView aListView = new ListView(mContext, null);
			MagazineListView mListViewAdapter = new MagazineListView(mContext, appData, i);
			aListView.setAdapter(mListViewAdapter);
			aListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
					Intent intent = new Intent(mContext, MagazineDetailActivity.class);
					// The page is read at click time rather than taken from the loop variable, and
					// the clicked row becomes the file index, e.g. row 3 on page 1 opens file 3 of
					// magazine 1.
					intent.putExtra("folder_position", mSwipeView.getCurrentPage());
					intent.putExtra("file_position", position);
					mContext.startActivity(intent);
				}
			});
			mSwipeView.addView(aListView);
		}
		mSwipeView.setPageControl(mPageControl);
		mSwipeView.scrollToPage(0);
		mSwipeView.setOnPageChangedListener(new SwipeView.OnPageChangedListener() {
			@Override
			public void onPageChanged(int oldPage, int newPage) {
				// Only the count follows the new page; the title keeps the text set from
				// folder_position.
				MagazineActivity.this.mCount.setText("("+MagazineActivity.this.appData.magazines.get(newPage).files.size()+")");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onRestart() {
		super.onStart();
	}
}
