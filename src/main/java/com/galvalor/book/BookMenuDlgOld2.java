/*
 * Builds the reader's overlay menu dialog: a header and footer that animate in, a page seek bar
 * with a position label, and buttons for text search, cover, table of contents, bookmark toggle
 * and settings. The constructor wires the controls to the ReaderView and BookActivity passed in,
 * and stores them in static fields so the static appfinish and closeDialog can reach the current
 * instance. Most actions hand work to the reader and then call appfinish, which plays closing
 * animations and dismisses the dialog when the header animation ends. The subtitle comes from
 * proc_TOCsubTitle setting mCurrTOC for a page. The bookmark button state comes from matching the
 * current page's percent against stored bookmarks.
 */
package com.galvalor.book;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.CoverActivity;

public class BookMenuDlgOld2 extends BaseMenuDialog {
    static final String TAG = "BookMenuDlg";
	/**
	 * Shared by all instances and used to defer animation starts by posting Runnables to it.
	 */
	private static Handler mHandler = new Handler();
    /**
     * These static references are overwritten by each new instance, so closeDialog and appfinish
     * act on the most recently constructed dialog.
     */
    static BookMenuDlgOld2 mThis;
	static View mSearchView;
	static ReaderView mReaderView;
	static BookActivity mCoolReader;
	static View mAnifooter;
	static View mAniheader;
	private LayoutInflater mInflater;
	AppData appData;
	View mPanel;
	View mll_menu;
	View mPageCtlView;
	Button btn_bookmark;
	View mAnchor;
	TextView mCurrPos;
	TOCItem mTOC;
	Bookmark mBookmark = null;
	/**
	 * True when the current page's percent equals a stored bookmark's percent; the bookmark button
	 * reads it to decide whether to add or remove.
	 */
	Boolean gBookmarkFlag = false;
	/**
	 * Set only by proc_TOCsubTitle and never reset to null, so it keeps its earlier value when a
	 * later walk finds no entry at or before the page.
	 */
	TOCItem mCurrTOC = null;
	int mCurrentPage;
	
	public BookMenuDlgOld2(BookActivity activity, ReaderView readerView,
			AppData appdata, String title, TOCItem toc, int pos) {
		super(activity, 0, 0, false, appdata);
		mThis = this;
		mInflater 	= LayoutInflater.from(getContext());
		mCoolReader = activity;
		mReaderView = readerView;
		appData		= appdata;
		mAnchor 	= readerView;
		mTOC	= toc;
		mCurrentPage = pos;
		// Raised while the menu is open; appfinish lowers it again.
		mReaderView.BookMenuDlgFlag = true;
		
		setTitle(null);

		mPanel = mInflater.inflate(R.layout.book_menu_dialog_custom, null);
		setView(mPanel);
		
		View fl = mPanel.findViewById(R.id.ll_body);
		fl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "findViewById(R.id.ll_body).setOnClickListener");
				// Tapping the ll_body container closes the menu with the closing animations.
				appfinish();
			}
		});
		mSearchView = mPanel.findViewById(R.id.ll_search);
		// The menu opens with page controls shown and the search row hidden; btn_textsearch swaps
		// the two.
		mSearchView.setVisibility(View.GONE);
		mPageCtlView = mPanel.findViewById(R.id.ll_pagecontrol);
		mPageCtlView.setVisibility(View.VISIBLE);
		mAnifooter = mPanel.findViewById(R.id.fl_footer);
		mAniheader = mPanel.findViewById(R.id.ll_header);
		// The opening animations are posted to mHandler so they start later, not inside the
		// constructor.
		mHandler.post( new Runnable() {
			public void run(){
				Animation ani = AnimationUtils.loadAnimation(mCoolReader, R.anim.bookfromuptodown);
				mAniheader.startAnimation(ani);
				ani =  AnimationUtils.loadAnimation(mCoolReader, R.anim.bookfromdowntoup);
				mAnifooter.startAnimation(ani);
			}
		} );
		//트리설명
		proc_TOCsubTitle(mTOC, mCurrentPage);
		// Only a match from the TOC walk that has a non-null name replaces the layout's subtitle
		// text.
		if(mCurrTOC != null)
		{
			if(mCurrTOC.getName() != null)
			{
				String Title = mCurrTOC.getName();
				Log.d(TAG, "readerView.getTOCInternal().getName()=" + Title);
				((TextView)mPanel.findViewById(R.id.tv_subtitle)).setText(Title);
			}
		}
		mPanel.findViewById(R.id.btn_textsearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(mSearchView.getVisibility() == View.VISIBLE)
				{
					mSearchView.setVisibility(View.GONE);
					mPageCtlView.setVisibility(View.VISIBLE);
				}
				else
				{
					Log.d("bjc", "mSearchView.setVisibility(View.VISIBLE)");
					mSearchView.setVisibility(View.VISIBLE);
					mPageCtlView.setVisibility(View.GONE);
				}
			}
		});
		EditText editText = (EditText)mPanel.findViewById(R.id.search_text);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Input is trimmed, so blank input shows the not-found toast instead of searching;
				// both branches close the menu.
				String search_txt = ((EditText)mPanel.findViewById(R.id.search_text)).getText().toString().trim();
				if(search_txt == null || search_txt.length() == 0){
					mCoolReader.showToast(mCoolReader.getString(R.string.searchnotfound)) ;
				}else{
					mReaderView.findText(search_txt, false, false);
				}
	            appfinish();
	            // Returning false leaves the action unconsumed, so the editor's default handling
	            // for it still runs.
	            return false;
			}
        });
		mPanel.findViewById(R.id.btn_searchok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same path as the keyboard action: empty input shows the toast, otherwise the
				// reader searches, then the menu closes.
				String search_txt = ((EditText)mPanel.findViewById(R.id.search_text)).getText().toString().trim();
				if(search_txt == null || search_txt.length() == 0){
					mCoolReader.showToast(mCoolReader.getString(R.string.searchnotfound)) ;
				}else{
					mReaderView.findText(search_txt, false, false);
				}
				appfinish();
			}
		});
		
		mPanel.findViewById(R.id.btn_gotocover).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent = new Intent(mCoolReader, CoverActivity.class);
				// Opens the cover screen with a timeout extra of 0 before this menu closes.
				mIntent.putExtra("timeout", 0);
				activity.startActivity(mIntent);
				appfinish();
			}
		});
		mPanel.findViewById(R.id.btn_tableofcontents).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReaderView.showTocBookmarksDlg();
				appfinish();
			}
		});
		btn_bookmark = (Button)mPanel.findViewById(R.id.btn_bookmark);
		//초기정보얻기
		
		mBookmark = mReaderView.getCurrentPageBookmarkInternal();
		// Percent is read as hundredths of a percent and shown with one truncated decimal: 4567
		// gives 45 and 6, so "45.6%". The string is only logged.
		String Rate = String.valueOf(mBookmark.getPercent()/100) + "." + String.valueOf(mBookmark.getPercent()/10 %10) + "%";
		String Title = mBookmark.getPosText();
		Log.d(TAG, String.format("[btn1]Rate(%s) Title(%s)", Rate, Title));
		
		
		BookInfo bi = mReaderView.getBookInfo();
		gBookmarkFlag = false;
		// The button keeps the layout's drawable unless some stored bookmark has exactly the same
		// percent as the current page; the match is on percent, not on position text.
		for(int i=0 ; i<bi.getBookmarkCount() ; i++)
		{
			Rate = String.valueOf(bi.getBookmark(i).getPercent()/100) + "." + String.valueOf(bi.getBookmark(i).getPercent()/10 %10) + "%";
			Title = bi.getBookmark(i).getPosText();
			Log.d(TAG, String.format("[btn2]Rate(%s) Title(%s)", Rate, Title));
			
			{
				if(bi.getBookmark(i).getPercent() == mBookmark.getPercent())
				{
					gBookmarkFlag = true;
					btn_bookmark.setBackgroundResource(R.drawable.book_btn_bookmark_on);
				}
			}
		}
		btn_bookmark.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// The flag, not the drawable, decides the action: off adds a bookmark, on removes
				// the current one, and each click flips the flag.
				if(gBookmarkFlag == false)
				{
					((Button)v).setBackgroundResource(R.drawable.book_btn_bookmark_on);
					// The bookmark is titled with the name of the current TOC entry, or the page's
					// first line before any entry.
					mReaderView.addCustomBookmark(0, mCurrTOC != null ? mCurrTOC.getName() : mReaderView.getCurrentPageBookmarkInternal().getPosText());
					gBookmarkFlag = true;	
				}
				else
				{
					((Button)v).setBackgroundResource(R.drawable.book_btn_bookmark_off);
					mReaderView.removeCurrentBookmark(0);
					gBookmarkFlag = false;
				}
			}
		});
		mPanel.findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCoolReader.showSettingCustomDialog();

				appfinish();
			}
		});
		
		// arr[0] is used as the current position and arr[1] as the total, for the label and as the
		// seek bar's progress and max.
		int [] arr = mReaderView.getPagePosition();
		TextView tv_position =(TextView)mPanel.findViewById(R.id.tv_position);
		tv_position.setText(String.format(mCoolReader.getString(R.string.positionformat),arr[0], arr[1]));
		//SeekBar
		SeekBar sk=(SeekBar)mPanel.findViewById(R.id.sb_currentpage);
		sk.setMax(arr[1]);
		// Set before the listener is attached, so this initial value does not call
		// onProgressChanged or jump the reader.
		sk.setProgress(arr[0]);
		Log.d(TAG, String.format(mCoolReader.getString(R.string.positionformat),arr[0], arr[1]));
		
		//sb_currentpage
		sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
		
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			// Runs for user drags and programmatic changes alike, since fromuser is not checked;
			// every change moves the reader to a page.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser)
			{ 
				int pos = progress;
				
				// Progress 0 maps to page 1 and refreshes only the label and subtitle; the
				// bookmark flag and drawable keep their previous state in this branch.
				if(progress == 0)
				{
					mReaderView.goToPage(1);
					((TextView)mPanel.findViewById(R.id.tv_position)).setText(String.format(mCoolReader.getString(R.string.positionformat),1, seekBar.getMax()));
					proc_TOCsubTitle(mTOC, 1);
					
					if(mCurrTOC != null)
					{
						String Title = mCurrTOC.getName();
						Log.d(TAG, "[onProgressChanged]readerView.getTOCInternal().getName()=" + Title);
						((TextView)mPanel.findViewById(R.id.tv_subtitle)).setText(Title);
					}
				}
				else
				{
					// Maps progress to one page higher except at the end: with max 200, progress 1
					// gives page 2, 199 gives 200, and 200 stays 200.
					if (progress != seekBar.getMax())
						pos = progress+1;
					
					mReaderView.goToPage(pos);
					
					((TextView)mPanel.findViewById(R.id.tv_position)).setText(String.format(mCoolReader.getString(R.string.positionformat),pos, seekBar.getMax()));
					
					Log.d(TAG, String.format("[onProgressChanged] progress(%d) position(%d)", pos, seekBar.getMax()));
					
					proc_TOCsubTitle(mTOC, pos);
					
					if(mCurrTOC != null)
					{
						String Title = mCurrTOC.getName();
						Log.d(TAG, "[onProgressChanged]readerView.getTOCInternal().getName()=" + Title);
						((TextView)mPanel.findViewById(R.id.tv_subtitle)).setText(Title);
					}
					
					// The reader's current-page bookmark is reread after the jump and may be null,
					// in which case no stored bookmark can match below.
					mBookmark = mReaderView.getCurrentPageBookmarkInternal();
					if(mBookmark != null)
					{
						String Rate = String.valueOf(mBookmark.getPercent()/100) + "." + String.valueOf(mBookmark.getPercent()/10 %10) + "%";
						String ts = mBookmark.getPosText();
						Log.d(TAG, String.format("[skbar(pos=%d)]Rate(%s) Title(%s)", pos, Rate, ts));
					}
					BookInfo bi = mReaderView.getBookInfo();
					// Reset to off first so a page without a matching bookmark shows the off
					// state; the loop then switches it on for any percent match.
					gBookmarkFlag = false;
					btn_bookmark.setBackgroundResource(R.drawable.book_btn_bookmark_off);
					for(int i=0 ; i<bi.getBookmarkCount() ; i++)
					{
						String Rate = String.valueOf(bi.getBookmark(i).getPercent()/100) + "." + String.valueOf(bi.getBookmark(i).getPercent()/10 %10) + "%";
						String Title2 = bi.getBookmark(i).getPosText();
						Log.d(TAG, String.format("[btn2]Rate(%s) Title(%s)", Rate, Title2));
						Log.d(TAG, "[btn2]bi.getPercent()=" + bi.getBookmark(i).getPercent());
						
						if(mBookmark != null)
						{
							Log.d(TAG, "[btn2]mBookmark.getPercent()=" + mBookmark.getPercent());
							if(bi.getBookmark(i).getPercent() == mBookmark.getPercent())
							{
								gBookmarkFlag = true;
								btn_bookmark.setBackgroundResource(R.drawable.book_btn_bookmark_on);
							}
						}
					}
				}
			}  
		});
		sk.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the seek bar handle the touch itself.
				return false;
			}
        });
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "creating BookMenuDlg");
		setCancelable(true);	
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu Menu)
	{
		Log.d(TAG, "onCreateOptionsMenu");
		// Returns true without adding any items.
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.d(TAG, "onKeyDown keyCode=" + keyCode);
		// Back and Menu both close through appfinish so the closing animations play; returning
		// true keeps the base class from handling those keys.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			appfinish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
    /**
     * Static entry point for other classes; it relies on the static fields set by the constructor,
     * so a dialog must have been built first.
     */
    public static void closeDialog()
    {
		appfinish();
    }
	/**
	 * Clears the reader's menu flag, hides search, posts the footer closing animation and starts
	 * the header one; the dialog is dismissed only when the header animation ends, so it stays
	 * visible until then.
	 */
	private static void appfinish()
	{
		Log.d(TAG, "appfinish()");
		mReaderView.BookMenuDlgFlag = false;
		//프로그래스바 애니메이션 처리
		mSearchView.setVisibility(View.GONE);
		mHandler.post( new Runnable() {
			public void run(){
				Animation ani =  AnimationUtils.loadAnimation(mCoolReader, R.anim.bookfromdowntoupclose);
				mAnifooter.startAnimation(ani);
			}
		} );
		Animation ani = AnimationUtils.loadAnimation(mCoolReader, R.anim.bookfromuptodownclose);
		mAniheader.startAnimation(ani);
		// Attached right after startAnimation; the end callback still arrives because the
		// animation finishes on a later frame.
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG, "[onAnimationEnd] appfinish()");
				mThis.dismiss();
			}
		});
	}
	// Recursively walks the TOC tree, keeping the last entry that starts at or before the page.
	private void proc_TOCsubTitle(TOCItem ti, int CurrPage)
	{
		// Visits children in order, each before its own children. Example: children at pages 1, 5
		// (with a child at 7) and 10, CurrPage 8: entries 1, 5 and 7 match in turn and 10 does
		// not, so mCurrTOC ends on the page-7 entry.
		for(int i=0 ; i<ti.getChildCount() ; i++)
		{
			TOCItem cti = ti.getChild(i);
			if(cti.getPage() <= CurrPage)
				mCurrTOC = cti;
			proc_TOCsubTitle(cti, CurrPage); 
		}
	}
}
