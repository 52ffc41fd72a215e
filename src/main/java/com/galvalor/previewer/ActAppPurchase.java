/*
 * Shows the signed-in user's purchased apps in a pull-to-refresh list, fetched from the server
 * twenty rows per page. Loading runs on a worker thread built by httpReqPurchaseAppList, and every
 * UI change it causes is posted back through mHandler, from closing the hourglass to appending
 * rows and advancing mPageCount. onStart starts a fetch when a session key is saved and opens the
 * login screen otherwise. Pulling the list resets paging, and drawing the last row fetches the
 * next page, with mMoreFlag guarding against repeat requests. A footer menu switches to the other
 * sections, finishing this screen.
 */
package com.galvalor.previewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.previewer.classlist.ImageLoader;
import com.galvalor.previewer.classlist.PurchaseAppList;
import com.markupartist.android.widget.PullToRefreshListView;

public class ActAppPurchase extends Activity {
    private final String TAG = "BINDAPP_ActAppPurchase";
    /**
     * Created with the activity on the main thread, so runnables posted from worker threads run
     * there and may touch views.
     */
    private Handler mHandler = new Handler();
    private Context mContext = this;
    private SharedPreferences mPrefs;
    private String agent;       // 유저 에이전트
    private View mAddMenu;
    private LinearLayout mll_menu=null; // 메인 메뉴 뷰
    private LinearLayout mll_noapps;   // 애플리케이션이 없습니다.
    private PullToRefreshListView mlv_purchaselist;   // 구매 앱 리스트뷰
    private Animation ani = null;
    /**
     * Next page to request; starts at 1, rises by one after each successful load and returns to 1
     * on pull-to-refresh.
     */
    private int mPageCount = 1;
   
    /**
     * Accumulated rows of all loaded pages; null until the first successful response, after which
     * later pages are appended to its data list, which also backs the adapter.
     */
    private PurchaseAppList mPurchaseAppList = null;
    private PurchaseAppListAdapter mPurchaseAppListAdapter = null;
    /**
     * True while the server reports more rows than are held; cleared in getView as soon as a
     * next-page request starts, so the last row cannot trigger it twice.
     */
    private boolean mMoreFlag=true;	           // 리스트뷰 더보기 갯수 확인 



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actapppurchase);	
		
		Log.d(TAG, "onCreate invoked");
		
	    // 전역 변수 클래스에 현재 클래스의 컨텍스트를 넣어 놓는다.
		GlobalOptions.mContext 			= this;
	    mPrefs 							= PreferenceManager.getDefaultSharedPreferences(mContext);
  	    // Read once from a throwaway WebView on the main thread and sent as the user agent with
  	    // every list request.
  	    agent = new WebView(mContext).getSettings().getUserAgentString();
		
		init();
		addhook();
	}
	////////////////////////////////////////////////////////////
	//	서버에서 (회원)전용 리스트를 받아온다.
	private Thread httpReqPurchaseAppList(final String agent, final PullToRefreshListView plv, final int pos) { // pos : listview position
	    return new Thread(){
			public void run() {
		        try {    		
		    		final String userseq = mPrefs.getString("BINDAPP_pref_user_seq", "");
		    		// The page number is mPageCount as read when this thread runs, so page 1 on a
		    		// first load and page 3 after two successful loads.
		    		String url = String.format("%s/%s/300000/page/%d/20", GlobalOptions.purchase, userseq, mPageCount);
		    		Log.d(TAG, url);
			        final String xml = GlobalFunctions.getData(url, agent, mContext);
			        // The hourglass and refresh spinner are closed before the result is judged, so
			        // they end on failure as well as success.
			        mHandler.post(new Runnable(){
			        	@Override
						public void run() {
			        		dismissDialog(Common.DIALOG_SANDGLASS_ID);
			        		plv.onRefreshComplete();
			        	}
			        });
			        // An empty body counts as a failed connection; nothing is parsed and the page
			        // count stays put, so the next attempt asks for the same page.
			        if ("".equals(xml)) {
				        Log.e(TAG, "query failed");
				        mHandler.post(new Runnable(){
				        	@Override
							public void run() {
				        		 Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
				        	}
				        });
				        return;
			        } 
			        String rlt = GlobalFunctions.getXmlResultCode(xml);
				    // Only "00" at that position means success; any other code shows the server's
				    // own message and leaves the list and page count untouched.
				    if (!rlt.substring(5, 7).equals("00")) { // 6번째, 7번째 비교
						Log.d(TAG, "[xml]error code=" + rlt);
						mHandler.post(new Runnable(){
							@Override
							public void run() {
									Toast.makeText(mContext,GlobalFunctions.getXmlResultMessage(xml), Toast.LENGTH_SHORT).show();
							}	
						});
						return;
					}
				    
			        mHandler.post(new Runnable(){

						@Override
						public void run() {
					        // Parsing and merging happen on the main thread, so the adapter's
					        // backing list only changes between row draws.
					        PurchaseAppList plist = new PurchaseAppList(xml);
					        if(mPurchaseAppList == null){
					        	mPurchaseAppList = plist;
				        	}else{
				        		for(int i=0; i<plist.data.size(); i++)
				        			mPurchaseAppList.data.add(plist.data.get(i));
				        	}
					        
				        	// For example, with a total of 45, loads of 20 and 20 leave 40 rows
				        	// and paging on; a third load of 5 reaches 45 and turns it off.
				        	if(mPurchaseAppList.data.size() < Integer.parseInt(mPurchaseAppList.getmtotal()))
				        		mMoreFlag = true;
				        	else
				        		mMoreFlag = false;
					        
										
							// A fresh adapter is set on each load; pos, the row that triggered a
							// next-page load, is selected again so the list returns to it.
							mPurchaseAppListAdapter = new PurchaseAppListAdapter((Activity) mContext);
					        mlv_purchaselist.setAdapter(mPurchaseAppListAdapter);
					        mPurchaseAppListAdapter.notifyDataSetChanged();
					        if(pos > 0)mlv_purchaselist.setSelection(pos);
							// Raised only here, after rows are merged, so a failed request never
							// skips a page.
							mPageCount++;
							
					    	/* "애플리케이션이 없습니다." */
					   	    mll_noapps.setVisibility(View.GONE);
						}
			        });
		        } catch(Exception e) {
		        	// Only exceptions thrown on the worker thread land here; the posted runnables
		        	// run later on the main thread.
		        	Log.e(TAG, "[httpReqPreviewAppList] error :" + e.toString());
		        }
			}
	    };
	}
    /** 전역 변수 부분 초기화 */
	private void init() {
		// The footer menu layout is inflated on its own and placed into ll_footer; its views are
		// then looked up through mAddMenu.
		mAddMenu = (FrameLayout) ((LayoutInflater) getBaseContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.act_footermenu, null);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_footer);
		ll.addView(mAddMenu);
		/* 메인 메뉴 */
		mll_menu = (LinearLayout) mAddMenu.findViewById(R.id.ll_menu);								
  	  	mll_menu.setVisibility(View.GONE);
    	
    	/* "애플리케이션이 없습니다." */
   	    mll_noapps = (LinearLayout) findViewById(R.id.ll_noapps);								
    	// The empty-list notice stays shown until a load succeeds.
    	mll_noapps.setVisibility(View.VISIBLE);
		
   	  	/* init menu text */
		((TextView) mAddMenu.findViewById(R.id.tv_mu_title)).setText(R.string.wd_main_menu_purchase);	
		((TextView) mAddMenu.findViewById(R.id.tv_mu_title1)).setText(R.string.wd_main_menu_myapp);
		((TextView) mAddMenu.findViewById(R.id.tv_mu_title2)).setText(R.string.wd_main_menu_club);
		((TextView) mAddMenu.findViewById(R.id.tv_mu_title3)).setText(R.string.wd_main_menu_set);
		((TextView) mAddMenu.findViewById(R.id.tv_mu_title4)).setText(R.string.wd_main_menu_appboard);
		
		/* 앱패키지 보여주는곳 */
		mlv_purchaselist  = (PullToRefreshListView)findViewById(R.id.lv_purchaselist);
		mlv_purchaselist.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
	         @Override
	         public void onRefresh() {
	        	 Log.d(TAG, "[mlv_purchaselist] onRefresh()");
	        	 // It drops the rows of a first load, if any, returns to page 1 and allows paging
	        	 // again before refetching.
	        	 if(mPurchaseAppList != null){
	        		 mPurchaseAppList.data.clear();
	        		 mPurchaseAppListAdapter.notifyDataSetChanged();
	        	 }
	        		 mPageCount=1;
	        		 mMoreFlag = true;
	        		 httpReqPurchaseAppList(agent, mlv_purchaselist, 0).start();
	         }
	     });
	}
	/** 메인 메뉴 버튼 감시자 추가 */
	private void addhook() {
    	
    	/* 메인메뉴 버튼 이벤트 설정 */
    	Button btn = (Button) mAddMenu.findViewById(R.id.btn_menu);
    	btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
	    		// Showing makes the menu visible at once and slides it up; hiding runs the
	    		// slide-down first and sets GONE only in onAnimationEnd, so the menu stays visible
	    		// while it animates out.
	    		if (mll_menu.getVisibility()==View.GONE) {
	    			ani = AnimationUtils.loadAnimation(mContext, R.anim.viewer_fromdowntoup);
	    	    	
	    			mll_menu.setVisibility(View.VISIBLE);
	    	    }
	    	    else {
	    	    	ani = AnimationUtils.loadAnimation(mContext, R.anim.viewer_fromuptodown);
	    	    	
	    	    	ani.setAnimationListener(new Animation.AnimationListener() {
	    				@Override
	    				public void onAnimationEnd(Animation animation) {
	    					mll_menu.setVisibility(View.GONE);
	    				}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
  						@Override
						public void onAnimationStart(Animation animation) {
						}
	    			});
	    	    }
	    		mll_menu.startAnimation(ani);
			}
    	});
    	FrameLayout fl = (FrameLayout)mAddMenu.findViewById(R.id.fl_menu1);
    	fl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each footer entry opens its section and finishes this activity, so this screen
				// does not remain on the back stack.
				Intent it = new Intent(mContext, ActMyApp.class);
				startActivity(it);
				finish();
			}
    	});
    	FrameLayout fl1 = (FrameLayout)mAddMenu.findViewById(R.id.fl_menu2);
    	fl1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActAppClub.class);
				startActivity(it);
				finish();
			}
    	});
    	FrameLayout fl2 = (FrameLayout)mAddMenu.findViewById(R.id.fl_menu3);
    	fl2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActAppSetting.class);
				startActivity(it);
				finish();
			}
    	});
    	FrameLayout fl3 = (FrameLayout)mAddMenu.findViewById(R.id.fl_menu4);
    	fl3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActAppBoard.class);
				startActivity(it);
				finish();
			}
    	});
    	Button ib = (Button)mAddMenu.findViewById(R.id.btn_list);
    	// The list button is hidden on this screen.
    	ib.setVisibility(View.GONE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case Common.DIALOG_SANDGLASS_ID:
			// The hourglass is a progress spinner in a styled dialog; it is cancelable, so back
			// closes it while the request thread keeps running.
			dialog = new Dialog(mContext, R.style.CustomHourGlass);
			ProgressBar mProgress = new ProgressBar(this);
			dialog.addContentView(
				mProgress, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setCancelable(true);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart() invoked");
		
		/* 로컬에 저장된 SessionKey를 가져온다. */
		if(!mPrefs.getString("BINDAPP_pref_session_key", "").equals("")) { 
			// A saved session key is the only login check; since onStart runs on every return to
			// the screen, each return starts another fetch with the hourglass shown.
			showDialog(Common.DIALOG_SANDGLASS_ID);
			httpReqPurchaseAppList(agent, mlv_purchaselist, 0).start();
		} else  {
	        /* 로그인 서비스를 이용하기 위해 로그인이 필요합니다. */
	        Toast.makeText(mContext, R.string.needloginservice, Toast.LENGTH_SHORT).show();
    		Intent it = new Intent(mContext, ActAppLogin.class);
    		// The layout id serves as the request code; onActivityResult only logs it.
    		startActivityForResult(it, R.layout.actapplogin);
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d(TAG, String.format("[onActivityResult] requestcode(%d) resultCode(%d)",requestCode, resultCode));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume() invoked");
		/* 메인 메뉴 팝업창 On일때만 */
		GlobalFunctions.closeMainMenu(mll_menu, mContext, ani, R.anim.viewer_fromuptodown);
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause() invoked");
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop() invoked");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() invoked");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown : KEYCODE=" + keyCode);
		
		/* 뒤로 버튼을 2초 안에 두 번 누르면 종료한다. */
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// A first press only warns, sets Common.mFlag and queues a message on
			// Common.mbackHandler two seconds ahead; a press while the flag is still set finishes
			// the activity, and back is consumed either way.
			if(Common.mFlag == false) {
				Toast.makeText(mContext, "뒤로 버튼을 한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
				Common.mFlag = true;
				Common.mbackHandler.sendEmptyMessageDelayed(0, 2000L);
			} else finish();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState(Bundle) invoked");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState(Bundle) invoked");
	}
	
	private class PurchaseAppListAdapter extends ArrayAdapter<PurchaseAppList.Item> {
		private ImageLoader mImageLoader;

		Activity context;
	    PurchaseAppListAdapter(Activity context) {
	        // The adapter shares mPurchaseAppList.data itself, so it can only be built after a
	        // load has set that list.
	        super(context, R.layout.act_rowpurchase, mPurchaseAppList.data);
	        // The placeholder icon is decoded only to read its width and height, which go with its
	        // id to ImageLoader.
	        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.viewer_bg_icon);
	        mImageLoader = new ImageLoader(context, R.drawable.viewer_bg_icon, bm.getWidth(), bm.getHeight()); 
	        this.context = context;
	    }
		public View getView(final int position, View convertView, ViewGroup parent) { 	
			View row = convertView;
	        ViewWrapper holder = null;	        
	        // Rows are reused: a new row gets a ViewWrapper stored as its tag, and a recycled row
	        // returns it, so child views are looked up once per row.
	        if(row == null) {
	            LayoutInflater inflater = context.getLayoutInflater();
	            row = inflater.inflate(R.layout.act_rowpurchase, null);
	            holder = new ViewWrapper(row);
	            row.setTag(holder);            
	        }else{
	            holder = (ViewWrapper) row.getTag();
	        }
	        PurchaseAppList.Item item = mPurchaseAppList.data.get(position);

	        // Rows 0, 2, 4 get the even background and rows 1, 3, 5 the odd one.
	        if(position % 2 == 0)
	        	holder.getmll_row().setBackgroundResource(R.drawable.viewer_rowpreview_color_even);
	        else
	        	holder.getmll_row().setBackgroundResource(R.drawable.viewer_rowpreview_color_odd);
	        
	        // Listeners are set anew on each bind so a recycled row acts on its current position;
	        // a click shows the hourglass via the handler and starts the detail request for that
	        // app's ais and market code.
	        holder.getmll_row().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Log.d(TAG, "setOnClick() pos=" + position);					

					mHandler.post(new Runnable(){
						@Override
						public void run() {
							Common.CustomProgressShowDialog((Activity)mContext, R.style.CustomHourGlass);
							Log.d(TAG, "CustomProgressShowDialog() called");
						}
					});
					Common.httpReqAppDetails(mContext, mPurchaseAppList.data.get(position).ais, 
							mPurchaseAppList.data.get(position).market_code, R.style.CustomHourGlass, false).start();
				}
			});
	        
	        holder.getmIv_icon().setTag(item.icon_image);
        	mImageLoader.DisplayImage(item.icon_image, (Activity)mContext, holder.getmIv_icon());
	        	        
	        holder.getmTv_main().setText(item.app_name);
	        // Market code "BI" selects one icon; any other code, unknown ones included, gets the
	        // Android icon.
	        if(item.market_code.equals("BI"))
	        	holder.getmIv_market().setBackgroundResource(R.drawable.viewer_icon_bindapp);
	        else
	        	holder.getmIv_market().setBackgroundResource(R.drawable.viewer_icon_android);
	        
	        // A price of exactly "0" reads free; otherwise Korean shows the won price and every
	        // other language the dollar price field.
	        if(item.unitprice.equals("0"))
	        	holder.getmTv_price().setText("free");
	        else{
	        	if(Common.Lang.equals("ko"))
	        		holder.getmTv_price().setText(item.unitprice + "원");
	        	else
	        		holder.getmTv_price().setText("$" + item.unitprice_dollar);
	        }

	        holder.getmbtn_view().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Log.d(TAG, "preview show() position=" + position);
					// The preview button stores the app's icon name as the "appname" preference
					// before opening the preview, passing the DRM error string for an invalid app.
					GlobalFunctions.setAppPrefs(mContext, "appname", mPurchaseAppList.data.get(position).icon_name);
					GlobalFunctions.loadPreviewApplication(mContext, mPurchaseAppList.data.get(position).ais, mPurchaseAppList.data.get(position).version_name,  R.string.msg_invalid_drm_app);
				}
			});
	        
	        // Drawing the last row while more remain starts the next page, passing that row's
	        // position so the list can return to it after the new adapter is set.
	        if(mMoreFlag && position == mPurchaseAppList.data.size()-1 ) { // 마지막 아이템 일때, 업데이트 때 data가 추가된다. size 변동
	        	mMoreFlag = false; // more 하나당 한번만 실행하여 여러번 Load되는것을 막는다. 
	        	httpReqPurchaseAppList(agent, mlv_purchaselist, position).start();
	        }
	        return row;    
		}
	}
}
