/*
 * Builds the reader's tap-to-open overlay menu: header and footer panels slide in, and the body
 * offers text search, the cover screen, the TOC and bookmark list, settings, a bookmark toggle and
 * a seek bar for jumping between pages. The constructor inflates the layout and wires every
 * listener in one pass. The views, reader references, handler and the instance itself are held in
 * static fields so the static appfinish can close whichever menu was built last. appfinish clears
 * the reader's BookMenuDlgFlag (set true on construction), plays the closing animations and
 * dismisses the dialog 500 ms later. Each page change recomputes the TOC subtitle and the bookmark
 * button state.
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.CoverActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class BookMenuDlg extends BaseMenuDialog {
	AppData mAppData;
    /**
     * Static so appfinish and closeDialog can reach them without an instance; each new dialog
     * overwrites them.
     */
    static BookActivity mCoolReader; 
    static ReaderView mReaderView; 
    private LayoutInflater mInflater;
    private static View mPageCtlView;
    private static View mSearchView;
    
    TextView mCurrPos;
    
    //메뉴 하단부분.(HEADER, FOOTER)
    private static View mAniheader,mAnifooter;
    
    private static View mPanel;
    private static View mll_menu;
    /**
     * The instance that the delayed dismiss in appfinish closes.
     */
    private static BookMenuDlg mThis;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * initializes this class.
     */
    private static Handler mHandler = new Handler();

    View mAnchor;

    TOCItem mTOC;
    int mCurrentPage;
    
    //북마킹
    Button btn_bookmark;
    /**
     * Bookmark for the page now shown; compared against the book's saved bookmarks.
     */
    Bookmark mBookmark=null;
    /**
     * True when a saved bookmark has the same percent as mBookmark; it decides whether the next
     * bookmark tap adds or removes.
     */
    Boolean gBookmarkFlag=false;
    /**
     * Last TOC entry found by proc_TOCsubTitle; supplies both the subtitle and the name of a new
     * bookmark.
     */
    TOCItem mCurrTOC=null;
    
    
    public BookMenuDlg(BookActivity activity, ReaderView readerView, AppData appdata, String title, TOCItem toc, int pos) {
        super(activity, 0, 0, false,appdata);
        
        mThis = this;
        
        mInflater = LayoutInflater.from(getContext());

        
        mCoolReader = activity;
        mReaderView = readerView;
        mAppData = appdata;
        mAnchor = readerView;
        
        mTOC = toc;
        mCurrentPage = pos;


        // Cleared again only in appfinish.
        mReaderView.BookMenuDlgFlag=true;
        
        setTitle(null);
        mPanel = mInflater.inflate(R.layout.book_menu_dialog_custom, null);
        setView(mPanel);
        
        
        
        //Body누를때 종료.
        View body = mPanel.findViewById(R.id.ll_body);
        body.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("cr3","findViewById(R.id.ll_body).setOnClickListener");
				appfinish();
			}
		});
        
        
        // Ads load only when the setting holds the exact string "true".
        if(mAppData.setting_adflag.equals("true")){
        	AdView adView = new AdView(mCoolReader,AdSize.BANNER, mCoolReader.getString(R.string.admob_key));
        	LinearLayout layout = (LinearLayout) mPanel.findViewById(R.id.ll_adad);
        	layout.addView(adView);
        	AdRequest adRequest = new AdRequest();
        	adView.loadAd(adRequest);
        }
        Log.d("GlobalOptions", "[ admob ] mAppData.setting_adflag=" + mAppData.setting_adflag);
        
        
        mSearchView = mPanel.findViewById(R.id.ll_search);
        mSearchView.setVisibility(View.GONE);
        
        mPageCtlView = mPanel.findViewById(R.id.ll_pagecontrol);
        mPageCtlView.setVisibility(View.VISIBLE); 
        
        
        //줄임 부분을 위아래로 슬라이딩.
        mAnifooter = mPanel.findViewById(R.id.fl_footer);        
        mAniheader = mPanel.findViewById(R.id.ll_header);        
    	
    	// Posted rather than run inline, so the opening animations start after the constructor has
    	// returned.
    	mHandler.post(new Runnable(){    
    		@Override
    		public void run() {
    			Animation ani = AnimationUtils.loadAnimation(mCoolReader, R.anim.bookfromuptodown);
    			mAniheader.startAnimation(ani);
				
    			ani = AnimationUtils.loadAnimation(mCoolReader, R.anim.bookfromdowntoup);
    			mAnifooter.startAnimation(ani);
    		}
    	});
        
        
		if (appdata.setting_skin.equals("vintagepink")) {
			((TextView) mPanel.findViewById(R.id.tv_subtitle)).setTextColor(0xFF797363);
			((TextView) mPanel.findViewById(R.id.tv_position)).setTextColor(0xFF797363);
		}
        
        //Sub Title
        proc_TOCsubTitle(mTOC,mCurrentPage);
        // Stays null when no TOC entry starts at or before the current page, and the subtitle
        // keeps its layout text.
        if(mCurrTOC!=null){
        	if(mCurrTOC.getName()!=null){
		        String subTitle = mCurrTOC.getName();
		        Log.d("cr3","readerView.getTOCInternal().getName()="+subTitle);
		        ((TextView) mPanel.findViewById(R.id.tv_subtitle)).setText(subTitle);
        	}
        }
        
        
        // 텍스트 검색.
        mPanel.findViewById(R.id.btn_textsearch).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Search box and page controls share the space, so showing one always hides the
				// other.
				if (mSearchView.getVisibility() == View.VISIBLE) {
					mSearchView.setVisibility(View.GONE);
					mPageCtlView.setVisibility(View.VISIBLE);
				} else {
					Log.d("bjc", "mSearchView.setVisibility(View.VISIBLE)");
					mSearchView.setVisibility(View.VISIBLE);
					mPageCtlView.setVisibility(View.GONE);
				}
			}
		});

        mPanel.findViewById(R.id.btn_searchok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String s_val = ((EditText) mPanel.findViewById(R.id.search_text)).getText().toString().trim();
				// After trim, input made only of spaces is empty and gets the not-found toast; in
				// both branches the menu closes.
				if (s_val == null || s_val.length() == 0) {
					mCoolReader.showToast(mCoolReader.getString(R.string.searchnotfound));
				} else {
					mReaderView.findText(s_val, false, false);
				}
				appfinish();
			}
		});
         
        // 표지보기
        mPanel.findViewById(R.id.btn_gotocover).setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View v) {
    			Intent intent2 = new Intent();
    			intent2 = new Intent(mCoolReader,CoverActivity.class);
		    	// Passes a zero timeout to the cover screen.
		    	intent2.putExtra("timeout", 0);
    			activity.startActivity(intent2);
    			appfinish();
    			
            }
		});
        
        
        
        
        //목차 북마킹
		mPanel.findViewById(R.id.btn_tableofcontents).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReaderView.showTocBookmarksDlg();
				appfinish();
			}
        });
        
        //북마크 버튼
        final BookInfo bi;
        btn_bookmark = (Button) mPanel.findViewById(R.id.btn_bookmark);
        mBookmark = mReaderView.getCurrentPageBookmarkInternal();
        // Percent is in hundredths, so 4567 gives 4567/100 = 45 and (4567/10)%10 = 6, shown as
        // "45.6%"; the tenth digit is truncated, not rounded.
        String rate1 = String.valueOf(mBookmark.getPercent()/100) +"."+ String.valueOf((mBookmark.getPercent()/10)%10) + "%";
        String text1 = mBookmark.getPosText();
        Log.d("BINDAPP", String.format("[btn1]Rate(%s) Title(%s)", rate1,text1));
        
        bi = mReaderView.getBookInfo();
        gBookmarkFlag=false;
        // Saved bookmarks are matched to the current page only by equal percent; any single match
        // turns the button on.
        for(int i=0;i<bi.getBookmarkCount();i++){
        	String rate2 = String.valueOf(bi.getBookmark(i).getPercent()/100) +"."+ String.valueOf((bi.getBookmark(i).getPercent()/10)%10) + "%";
        	String text2 = bi.getBookmark(i).getPosText();
        	Log.d("BINDAPP", String.format("[btn2]Rate(%s) Title(%s)", rate2,text2));
        	
        	
        	if(bi.getBookmark(i).getPercent() == mBookmark.getPercent()){
        		gBookmarkFlag=true;
        		btn_bookmark.setBackgroundResource(R.drawable.book_btn_bookmark_on);
        	}
        }

        btn_bookmark.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles between adding a bookmark named after the current TOC entry (the page's
				// first line before any entry) and removing the current one. The flag tracks which
				// action the next tap takes.
				if(!gBookmarkFlag){
					Button btn = (Button) v;
					btn.setBackgroundResource(R.drawable.book_btn_bookmark_on);
			        mReaderView.addCustomBookmark(0, mCurrTOC != null ? mCurrTOC.getName() : mReaderView.getCurrentPageBookmarkInternal().getPosText());
			        gBookmarkFlag=true;
				}else{
					Button btn = (Button) v;
					btn.setBackgroundResource(R.drawable.book_btn_bookmark_off);
					mReaderView.removeCurrentBookmark(0);
					gBookmarkFlag=false;
				}
			}
		});
		
        //설정
		mPanel.findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCoolReader.showSettingCustomDialog();
				appfinish();
			}
        });
   
		
        
        //CurrentPage
        int positionArray[] = mReaderView.getPagePosition();
		// 시크바에 쪽 표시.
		((TextView) mPanel.findViewById(R.id.tv_position)).setText(String.format(mCoolReader.getString(R.string.positionformat), positionArray[0], (positionArray[1])));
        
        SeekBar sbar = (SeekBar) mPanel.findViewById(R.id.sb_currentpage);
        
        final int cur_position = positionArray[0];

        sbar.setMax(positionArray[1]);
        // The progress is set before the listener is attached, so this initial value does not
        // trigger a page jump.
        sbar.setProgress(cur_position);
        Log.d("cr3", String.format(mCoolReader.getString(R.string.positionformat), cur_position, (positionArray[1])));

        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int goto_position = progress;
					
					// Progress is mapped to a page: 0 goes to page 1, the maximum stays itself,
					// anything else adds one. With a max of 200, progress 5 goes to page 6, and
					// both 199 and 200 go to page 200.
					if(progress==0){
						mReaderView.goToPage(1);
						((TextView) mPanel.findViewById(R.id.tv_position)).setText(String
								.format(mCoolReader.getString(R.string.positionformat), 1, seekBar.getMax()));
						// The subtitle is recomputed for page 1, the page this branch jumps to.
						proc_TOCsubTitle(mTOC,1);
						if(mCurrTOC!=null){
					        String subTitle = mCurrTOC.getName();
					        Log.d("cr3","[onProgressChanged]readerView.getTOCInternal().getName()="+subTitle);
					        ((TextView) mPanel.findViewById(R.id.tv_subtitle)).setText(subTitle);
						}
					}else{
						
						if(progress==seekBar.getMax())
							goto_position = progress;
						else
							goto_position = progress + 1;
						mReaderView.goToPage(goto_position);
						
						((TextView) mPanel.findViewById(R.id.tv_position)).setText(String
								.format(mCoolReader.getString(R.string.positionformat), goto_position, seekBar.getMax()));
						Log.d("cr3", String.format("[onProgressChanged] progress(%d) position(%d)",goto_position,seekBar.getMax()));
						
						proc_TOCsubTitle(mTOC,goto_position);
						if(mCurrTOC!=null){
							String subTitle = mCurrTOC.getName();
							Log.d("cr3","[onProgressChanged]readerView.getTOCInternal().getName()="+subTitle);
							((TextView) mPanel.findViewById(R.id.tv_subtitle)).setText(subTitle);
						}
						
						//이동하는 장에 대한 북마킹 속성정보 값을 판별하기 위한 전역변수
				        mBookmark = mReaderView.getCurrentPageBookmarkInternal();
				        if(mBookmark!=null){
				        	String rate2 = String.valueOf(mBookmark.getPercent()/100) +"."+ String.valueOf((mBookmark.getPercent()/10)%10) + "%";
				        	String text2 = mBookmark.getPosText();
				        	Log.d("cr3", String.format("[skbar(pos=%d)]Rate(%s) Title(%s)", goto_position,rate2,text2));
				        }
				        
				        //이동하는 장에 대한 북마킹 속성정보 값을 판별한 후 btn_bookmark 버튼에 적용
				        BookInfo bi = mReaderView.getBookInfo();
				        
				        // Reset to off first; the loop below turns it on again only if a saved
				        // bookmark matches the new page.
				        gBookmarkFlag=false;
				        btn_bookmark.setBackgroundResource(R.drawable.book_btn_bookmark_off);
				        
				        for(int i=0;i<bi.getBookmarkCount();i++){
					        	String rate2 = String.valueOf(bi.getBookmark(i).getPercent()/100) +"."+ String.valueOf((bi.getBookmark(i).getPercent()/10)%10) + "%";
					        	String text2 = bi.getBookmark(i).getPosText();
					        	Log.d("cr3", String.format("[btn2]Rate(%s) Title(%s)", rate2,text2));
					        	
					        	Log.d("cr3", "[btn2]bi.getPercent()="+bi.getBookmark(i).getPercent());
					        	if(mBookmark!=null){
					        		Log.d("cr3", "[btn2]mBookmark.getPercent()="+mBookmark.getPercent());
							        if(bi.getBookmark(i).getPercent() == mBookmark.getPercent()){
							        		gBookmarkFlag=true;
					        				btn_bookmark.setBackgroundResource(R.drawable.book_btn_bookmark_on);
							        }
							        	
					        	}
				        }
				        

					}
				}  
            });
                       
        sbar.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the touch to the SeekBar's own handling.
					return false;
				}
			});
   		
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("cr3", "creating BookMenuDlg");
		// Set before super.onCreate so the dialog is cancelable from the start.
		setCancelable(true);
		super.onCreate(savedInstanceState);
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("cr3","onKeyDown keyCode="+keyCode);
		// Back and Menu both take the animated close path instead of the default dismissal.
		switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_MENU:
        	appfinish();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
	}
	
	
	/**
	 * Static entry point for other classes to close the menu that was built last.
	 */
	public static void closeDialog() {
		appfinish();
	}

	private static void appfinish() {
		Log.d("cr3", "appfinish2()");
		mReaderView.BookMenuDlgFlag=false;
		mSearchView.setVisibility(View.GONE);

			
        // The footer animation is posted while the header one starts at once, so the header may
        // begin one message earlier.
        mHandler.post(new Runnable() {    
		    @Override
		    public void run() {
		    	Animation ani1 = AnimationUtils.loadAnimation(mCoolReader, R.anim.bookfromdowntoupclose);
		    	mAnifooter.startAnimation(ani1);
		
			}
        });
		Animation ani2 = AnimationUtils.loadAnimation(mCoolReader, R.anim.bookfromuptodownclose);
		mAniheader.startAnimation(ani2);        	


		// The 500 ms delay leaves the close animations time to play before the dialog is
		// dismissed.
		mHandler.postDelayed(new Runnable(){
		
		@Override
		public void run() {
			Log.d("cr3", "[onAnimationEnd] appfinish2()");
			mThis.dismiss();
			
		}
		}, 500);
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	Log.d("cr3", "onCreateOptionsMenu");
        
        
        // Returning true with nothing added keeps the system options menu empty.
        return true;
    }
    
    /**
     * Walks the TOC depth first, each parent before its children, and overwrites mCurrTOC on every
     * entry whose page is at or before pos. The result is the last such entry in walk order. With
     * a chapter on page 10 and its section on page 15, pos 20 picks the section and pos 12 picks
     * the chapter. When nothing matches, the earlier value is kept.
     */
    private void proc_TOCsubTitle(TOCItem toc, int pos){
		for(int i=0;i<toc.getChildCount();i++){
			TOCItem item = toc.getChild(i);
		
			if(item.getPage()<=pos){
				mCurrTOC = item;
			}
			
			proc_TOCsubTitle(item,pos);
		}
	}

}
