/*
 * Runs a store screen with two panes that a footer button switches between. One pane shows nine
 * featured apps spread over a six-page swipe view. The other pane holds three tabbed, paged lists
 * (popular, recommended, latest) and a search list. Each fetch builds a Thread that downloads XML
 * with GlobalFunctions.getData and then posts UI work, such as dialogs, toasts and merging rows
 * into the shared ClubAppList objects, to mHandler on the main thread. Per-list page counters and
 * "more" flags are shared between the fetch threads and the adapters, whose getView asks for the
 * next page when the last row is bound. onCreate must run init, addhook and loadapp, then
 * init_SearchView and addhook_SearchView, because each step uses views found by the one before it.
 */
package com.galvalor.previewer;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.book.AddViewFrame;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import uk.co.valvavio.android.tools.ui.PageControl;
import uk.co.valvavio.android.tools.ui.SwipeView;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.BaseClearActivity;
import com.galvalor.previewer.classlist.ClubAppList;
import com.galvalor.previewer.classlist.FeaturedAppList;
import com.galvalor.previewer.classlist.ImageLoader;
import com.galvalor.previewer.classlist.PushMsg;
import com.markupartist.android.widget.PullToRefreshListView;

import java.net.URLEncoder;

public class ActAppClub extends BaseClearActivity{
	private final String TAG = "BINDAPP_ActAppClub";
	/**
	 * Created while the activity is being built on the main thread, so the Handler is bound to the
	 * main Looper and every post from a fetch thread runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The activity itself, used both as a Context and, through casts, as the Activity passed to
	 * dialogs, adapters and image loaders.
	 */
	private Context mContext = ActAppClub.this;
	
	protected SwipeView mainSwipeView = null;	
	protected PageControl mainPageControl = null;
	private View mAddMenu;
	private View mAddSwipeView;
	private View mAddSearchView;
	private LinearLayout mll_menu;
	private LinearLayout mll_main_club;
	private LinearLayout mll_main_search;
	private LinearLayout mll_list1,mll_list2,mll_sorry;
	/**
	 * Holds the last animation started on the footer menu. It is shared with every
	 * GlobalFunctions.closeMainMenu call, so it is null until the menu button is first pressed.
	 */
	private Animation ani = null;
	private FeaturedAppList mFeaturedAppList = null;
	/**
	 * Each list object is created by the first reply for its tab and kept afterwards. Later pages
	 * are appended to its data, and the matching adapter is built on that same data list, so the
	 * list must exist before its adapter is made.
	 */
	private ClubAppList mClubAppListPopular = null, mClubAppListRecommend = null, mClubAppListLastest = null, mClubAppListSearch = null;
	private ImageLoader mIvLoader = null;
	/**
	 * True while the search pane is shown and false while the featured swipe pane is shown. Each
	 * tap on mbtn_list flips it.
	 */
	private boolean mClubShowFlag;
	private Button mbtn_list;
	private Button mbtn_search,mbtn_close,mbtn_pop,mbtn_rec,mbtn_lat;
	private PullToRefreshListView mlv_pop;
	private PullToRefreshListView mlv_rec;
	private PullToRefreshListView mlv_lat;
	private ListView mlv_search;
	private EditText medt_search;
	private TextView mtv_searchword;
	/**
	 * User agent string taken from a WebView in onCreate and sent with every popular, recommended
	 * and latest list request.
	 */
	private String mAgent;
	private LayoutInflater mInflater;
	
	/**
	 * Page counters start at 1 and all "more" flags start false, so no list asks for a next page
	 * until a reply has armed its flag.
	 */
	public ActAppClub(){
		mClubShowFlag = false;
		mPopPage=1;
		mRecPage=1;
		mLatPage=1;
		mMoreFlagLastest=false;
		mMoreFlagPopular=false;
		mMoreFlagRecommend=false;
		mKeyFlag=true;
	}
	/**
	 * Returns the id of the root container in the actappmarket layout for the base activity.
	 */
	@Override
    protected int getContentViewId(){
        return R.id.ll_mainViewContainer;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actappmarket);
		
		// A WebView is built only to read its default user agent string, so list requests identify
		// themselves the same way a WebView would.
		mAgent = (new WebView(mContext)).getSettings().getUserAgentString();
		
		mIvLoader = new ImageLoader(mContext, R.drawable.bg_screenshot);
		// GlobalOptions.mContext is pointed at this activity each time it is created.
		GlobalOptions.mContext = ActAppClub.this;
		
		Log.d(TAG,"onCreate invoked");
		
		// init must come first because it inflates the footer, search and swipe layouts that
		// addhook, loadapp and the search setup look up.
		init();
		addhook();
		loadapp();
		
		// mAddSearchView was inflated in init, so the search list views only exist once init has
		// run.
		init_SearchView(mAddSearchView);
		addhook_SearchView(mAddSearchView);
		// The featured pane always opens on its first swipe page.
		mainSwipeView.scrollToPage(0);	
		// Stores the GCM registration id in the shared Common.registration_id field on every
		// create.
		Common.registration_id = Common.getGCM_Regid(mContext);
	}
	
	private String getC2DM_Regid() {

		Common.registration_id = Common.getC2dmRegid(this);

		if (Common.registration_id.equals("")) {
			Log.d(TAG, "getC2DM_Regid is none!");
			Intent registrationIntent = new Intent(
					"com.google.android.c2dm.intent.REGISTER");
			registrationIntent.putExtra(
					"app",
					PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", getString(R.string.c2dm_account));
			startService(registrationIntent);
		}

		Log.d(TAG, "checkfor C2DM Regid=" + Common.registration_id);

		return Common.registration_id;
	}
	
	
	/**
	 * Runs on each resume. The pending push flag is cleared before the request starts, so a later
	 * resume does not repeat it.
	 */
	private void checkPushMsg(){
		if(Common.getPushServiceFlag(mContext)){
			Common.setPushServiceFlag(mContext, false);
			// Builds a PushMsg from the message stored by Common and the literal "viewer". Its
			// bind_url_ais is sent as the app id with market code "BI".
			PushMsg push = new PushMsg(Common.getPushServiceMsg(mContext), "viewer");
			// The progress dialog is posted, not shown at once, so it appears after the current
			// resume pass and before the details thread answers.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Common.CustomProgressShowDialog((Activity)mContext, R.style.CustomHourGlass);
					Log.d(TAG,"CustomProgressShowDialog() called");
				}
			});
			Common.httpReqAppDetails(mContext, push.bind_url_ais, "BI", R.style.CustomHourGlass, true).start();
		}
	}
	
	/**
	 * Always closes the footer menu first. With flag true it shows the search pane and starts a
	 * popular-list fetch for the current mPopPage. With flag false it only swaps the panes back
	 * and restores the search icon.
	 */
	private void setShowView(boolean flag) {
		GlobalFunctions.closeMainMenu(mll_menu,mContext,ani,R.anim.viewer_fromuptodown);
		if (flag) {
			mll_main_club.setVisibility(View.GONE);
			mll_main_search.setVisibility(View.VISIBLE);
			mbtn_list.setBackgroundResource(R.drawable.viewer_btn_home);
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					// The sandglass dialog is shown by a post, so it opens on the next pass of the
					// main loop after this click returns.
					showDialog(Common.DIALOG_SANDGLASS_ID);
				}
			});
			// If the popular list already exists, the reply's rows are appended to it. For
			// example, with mPopPage at 2 after a first reply, reopening the search pane loads
			// page 2 below page 1.
			httpReqClubAppPopular(mPopPage,mlv_pop,mAgent).start();
			// Focus goes to the search box so the user can type at once.
			medt_search.requestFocus();
		} else {
			mll_main_club.setVisibility(View.VISIBLE);
			mll_main_search.setVisibility(View.GONE);
			mbtn_list.setBackgroundResource(R.drawable.viewer_icon_search);
		}
	}
	
	
	/**
	 * Downloads the featured list and caches it in default preferences. On success it calls
	 * loadapp on the main thread, which rebuilds the nine featured slots from that cache.
	 */
	private Thread httpReqFeaturedAppList(){
		// The WebView is created here, on the main thread, before the thread starts; the request
		// runs on the thread, and the dialog calls, the toast and loadapp are posted to mHandler.
		final String agent = (new WebView(mContext))
				.getSettings().getUserAgentString();
		return new Thread() {
			public void run() {
				// The anonymous Runnable is run directly, not posted, so its whole body runs on
				// the new thread.
				new Runnable() {
					@Override
					public void run() {
						try {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									showDialog(Common.DIALOG_SANDGLASS_ID);
								}
							});

							// getData blocks until the server answers or the request fails, and
							// the dialog stays open during that time.
							String xml = GlobalFunctions.getData(
									GlobalOptions.featuredapplisturl, agent,
									mContext);

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// The dialog is dismissed before the reply is checked, so it
									// closes on both success and failure.
									dismissDialog(Common.DIALOG_SANDGLASS_ID);
								}
							});

							if (xml == "") {
								Log.e(TAG, "query failed");
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mContext, "connect timeout!",
												Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								// The XML is saved under the same "featuredapplisturl" key that
								// loadapp reads, and commit writes it before loadapp is posted.
								SharedPreferences pref = PreferenceManager
										.getDefaultSharedPreferences(mContext);
								pref.edit()
										.putString("featuredapplisturl", xml)
										.commit();
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										loadapp();
									}
								});
							}
						} catch (Exception e) {
							// Any exception on this thread is only logged. No toast is shown, and
							// the sandglass stays open if the failure came before the dismiss
							// post.
							Log.e(TAG, "error :" + e.toString());
						}
					}
				}.run();
			}
		};
	}
 	/**
 	 * Handles the reply from the login screen that loadapp opens.
 	 */
 	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
	   super.onActivityResult(requestCode, resultCode, intent); 
	   Log.d(TAG,String.format("[onActivityResult] requestcode(%d) resultCode(%d)",requestCode,resultCode));
	   // The request code is the layout id R.layout.actapplogin that loadapp passed to
	   // startActivityForResult. On RESULT_OK the featured list is fetched again, and that fetch
	   // calls loadapp once more.
	   if(requestCode == R.layout.actapplogin){
		   if(resultCode==RESULT_OK){
			   httpReqFeaturedAppList().start();
		   }
	   }
	   
    }
	
 	/**
 	 * Fills the featured slots from the cached XML. If parsing leaves code null, as with an empty
 	 * cache, nothing on screen changes.
 	 */
 	private void loadapp(){
 		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
 		// The featured list is always read from the XML cached in default preferences under
 		// "featuredapplisturl". On first run the value is "", and the network fetch writes into
 		// this key before calling loadapp again.
 		// A fetch can answer after onPause released the image loader, so it is made again here.
 		if(mIvLoader == null) mIvLoader = new ImageLoader(mContext, R.drawable.bg_screenshot);
 		// A new FeaturedAppList replaces the old one on every call. Its data is what the slot
 		// click listeners in addhook index into.
 		mFeaturedAppList = new FeaturedAppList(pref.getString("featuredapplisturl",""));
 		if(mFeaturedAppList.code != null){
 			// When the returned code is "API0494", the slots are not filled. A toast is shown and
 			// the login screen is opened for a result instead.
 			if(!mFeaturedAppList.code.equals("API0494")){
 				for(int i=0;i<mFeaturedAppList.data.size();i++){
 					// View ids are found by name at run time. For i = 0 the slot uses iv_1,
 					// ll_text1, tv_1_title and tv_1_subtitle1. For i = 8 it uses iv_9 and so on.
 					int resid = mContext.getResources().getIdentifier("id/iv_"+(i+1),"id",mContext.getPackageName());
 					Log.d(TAG,String.format("resid(%d) mFeaturedAppList.data.get(%d).icon_image=%s"
 							,resid,i,mFeaturedAppList.data.get(i).icon_image));
 					((ImageView)findViewById(resid)).setTag(mFeaturedAppList.data.get(i).icon_image);
 					mIvLoader.DisplayImage(mFeaturedAppList.data.get(i).icon_image, (Activity)mContext, (ImageView)findViewById(resid));
 					
 					// The text block is hidden here so that the page-change listener in init can
 					// fade it in when its page is first shown.
 					resid = mContext.getResources().getIdentifier("id/ll_text"+(i+1),"id", mContext.getPackageName());
 					((LinearLayout)findViewById(resid)).setVisibility(View.GONE);

 					resid = mContext.getResources().getIdentifier(String.format("id/tv_%d_title",(i+1)),"id", mContext.getPackageName());
 					((TextView)findViewById(resid)).setText(mFeaturedAppList.data.get(i).app_name);
 							
 					resid = mContext.getResources().getIdentifier(String.format("id/tv_%d_subtitle1",(i+1)),"id", mContext.getPackageName());
 					((TextView)findViewById(resid)).setText(mFeaturedAppList.data.get(i).app_desc);
 					
 					// Stops after index 8, so at most nine slots are filled. A list of 12 entries
 					// fills iv_1 to iv_9 and ignores the rest, while a list of 5 leaves slots 6 to
 					// 9 untouched.
 					if(i == 8) break;
 					
 				}
 			}else{
 				Toast.makeText(mContext, R.string.needloginservice, Toast.LENGTH_LONG).show();
 				
 				Intent it = new Intent(mContext, ActAppLogin.class);
 				
 				// R.layout.actapplogin is reused as the request code, and onActivityResult matches
 				// on it.
 				startActivityForResult(it,R.layout.actapplogin);
 			}
 		}
	}
	
	/**
	 * Inflates the footer menu, the search pane and the swipe pane into their containers. It then
	 * builds six swipe pages, wires the page indicator, sets the menu labels and shows the
	 * featured pane.
	 */
	private void init(){
		
		LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		// 메인화면 홈버튼관련 레이아웃을 추가한다.	
		mAddMenu = (FrameLayout) inflater.inflate(R.layout.act_footermenu, null);
	
		// The footer is inflated without a parent and then added to ll_footer, so its own layout
		// params are not applied.
		LinearLayout ll = (LinearLayout)findViewById(R.id.ll_footer);
		ll.addView(mAddMenu);
		
		// 클럽화면을 위해 구성된 서치뷰를 추가한다.
		mAddSearchView = (LinearLayout) inflater.inflate(R.layout.actappsearch,null);
		mll_main_search = (LinearLayout) findViewById(R.id.ll_main_search);
		LinearLayout.LayoutParams paramtext = new LinearLayout.LayoutParams(
	   	         LinearLayout.LayoutParams.FILL_PARENT,
	   	         LinearLayout.LayoutParams.FILL_PARENT);
		mll_main_search.addView(mAddSearchView, paramtext);
		
		// 메인화면의 슬라이드 관련 레이아웃을 추가한다.
		mAddSwipeView = (FrameLayout) inflater.inflate(R.layout.actappmarket_swipe, null);
		mll_main_club = (LinearLayout) findViewById(R.id.ll_main_club);
		mll_main_club.addView(mAddSwipeView);
		
		mainSwipeView = (SwipeView) mAddSwipeView.findViewById(R.id.mainSwipeView);
    	// Adds six pages from the layouts add_page1 to add_page6, each wrapped in an AddViewFrame.
    	for(int i=0;i<6;i++){
    		int id = mContext.getResources().getIdentifier("add_page"+(i+1),"layout",mContext.getPackageName());
    		mainSwipeView.addView(new AddViewFrame(mContext,id));
    	}
    	Log.d(TAG, "mainSwipeView has [" + mainSwipeView.getPageCount() + "] pages");
    	
    	mainPageControl = (PageControl) mAddSwipeView.findViewById(R.id.mainPageControl);
    	mainSwipeView.setPageControl(mainPageControl);
    	// Each page change schedules, 500 ms later, a fade-in of that page's hidden featured text
    	// blocks.
    	mainSwipeView.setOnPageChangedListener(new SwipeView.OnPageChangedListener() {
    		public void onPageChanged(int oldPage, final int newPage) {
    			Log.d(TAG, "Page changed From:" + oldPage + " Into:" + newPage);
    			mHandler.postDelayed(new Runnable(){
    	    		public void run() {
    	    			// Pages map to blocks as follows: page 0 shows 1 and 2, page 1 shows 3,
    	    			// page 2 shows 4 and 5, page 3 shows 6, page 4 shows 7 and 8, and any
    	    			// other page shows 9. The nine blocks from loadapp are spread over the six
    	    			// pages in this way.
    	    			if(newPage==0){
    	    				int resid = mContext.getResources().getIdentifier("id/ll_text1","id",mContext.getPackageName());
    	    				// The fade only runs while the first block of the page is still GONE.
    	    				// Swiping back to a page that is already shown does not animate it
    	    				// again, and for pages with two blocks only the first is checked.
    	    				if(((LinearLayout)findViewById(resid)).getVisibility()==View.GONE){
    	    					((LinearLayout)findViewById(resid)).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_featuredtext));
            					((LinearLayout)findViewById(resid)).setVisibility(View.VISIBLE);
            					resid = mContext.getResources().getIdentifier("id/ll_text2","id",mContext.getPackageName());
            					((LinearLayout)findViewById(resid)).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_featuredtext));
            					((LinearLayout)findViewById(resid)).setVisibility(View.VISIBLE);
    	    				}
    	    			}else if(newPage==1){
    	    				int resid = mContext.getResources().getIdentifier("id/ll_text3","id",mContext.getPackageName());
    	    				if(((LinearLayout)findViewById(resid)).getVisibility()==View.GONE){
    	    					((LinearLayout)findViewById(resid)).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_featuredtext));
            					((LinearLayout)findViewById(resid)).setVisibility(View.VISIBLE);
    	    				}
    	    			}else if(newPage==2){
    	    				int resid = mContext.getResources().getIdentifier("id/ll_text4","id",mContext.getPackageName());
    	    				if(((LinearLayout)findViewById(resid)).getVisibility()==View.GONE){
    	    					((LinearLayout)findViewById(resid)).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_featuredtext));
            					((LinearLayout)findViewById(resid)).setVisibility(View.VISIBLE);
            					resid = mContext.getResources().getIdentifier("id/ll_text5","id",mContext.getPackageName());
            					((LinearLayout)findViewById(resid)).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_featuredtext));
            					((LinearLayout)findViewById(resid)).setVisibility(View.VISIBLE);
    	    				}
    	    			}else if(newPage==3){
    	    				int resid = mContext.getResources().getIdentifier("id/ll_text6","id",mContext.getPackageName());
    	    				if(((LinearLayout)findViewById(resid)).getVisibility()==View.GONE){
    	    					((LinearLayout)findViewById(resid)).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_featuredtext));
            					((LinearLayout)findViewById(resid)).setVisibility(View.VISIBLE);
    	    				}
    	    			}else if(newPage==4){
    	    				int resid = mContext.getResources().getIdentifier("id/ll_text7","id",mContext.getPackageName());
    	    				if(((LinearLayout)findViewById(resid)).getVisibility()==View.GONE){
    	    					((LinearLayout)findViewById(resid)).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_featuredtext));
            					((LinearLayout)findViewById(resid)).setVisibility(View.VISIBLE);
            					resid = mContext.getResources().getIdentifier("id/ll_text8","id",mContext.getPackageName());
            					((LinearLayout)findViewById(resid)).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_featuredtext));
            					((LinearLayout)findViewById(resid)).setVisibility(View.VISIBLE);
    	    				}
    	    			}else{
    	    				int resid = mContext.getResources().getIdentifier("id/ll_text9","id",mContext.getPackageName());
    	    				if(((LinearLayout)findViewById(resid)).getVisibility()==View.GONE){
    	    					((LinearLayout)findViewById(resid)).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_featuredtext));
            					((LinearLayout)findViewById(resid)).setVisibility(View.VISIBLE);
    	    				}
    	    			}
    	    		}
    	    	},500);
    		}
    	});
    	
    	// menu
    	mll_menu = (LinearLayout)mAddMenu.findViewById(R.id.ll_menu);
    	// The slide-up menu starts hidden. The menu button in addhook toggles it.
    	mll_menu.setVisibility(View.GONE);
    	
    	((TextView)mAddMenu.findViewById(R.id.tv_mu_title)).setText(R.string.wd_main_menu_club);
    	((TextView)mAddMenu.findViewById(R.id.tv_mu_title1)).setText(R.string.wd_main_menu_myapp);
    	((TextView)mAddMenu.findViewById(R.id.tv_mu_title2)).setText(R.string.wd_main_menu_purchase);
    	((TextView)mAddMenu.findViewById(R.id.tv_mu_title3)).setText(R.string.wd_main_menu_set);
    	((TextView)mAddMenu.findViewById(R.id.tv_mu_title4)).setText(R.string.wd_main_menu_appboard);
    	mbtn_list = (Button)mAddMenu.findViewById(R.id.btn_list);
    	// Runs with mClubShowFlag still false, so at start the featured pane is shown and only
    	// view visibility changes. No fetch starts.
    	setShowView(mClubShowFlag);
	}
	
	/**
	 * Wires the footer buttons, the four menu entries and the nine featured slots. It needs init
	 * to have created mAddMenu and mbtn_list.
	 */
	private void addhook(){
		mbtn_list.setOnClickListener(new Button.OnClickListener(){
			@Override     
			public void onClick(View v) {
				// Each tap switches panes. Every switch into the search pane starts another
				// popular-list request, as described at setShowView.
				mClubShowFlag = !mClubShowFlag;
				setShowView(mClubShowFlag);
			}    
		});
		
		Button btn = (Button)mAddMenu.findViewById(R.id.btn_menu);
		btn.setOnClickListener(new Button.OnClickListener(){
			@Override     
			public void onClick(View v) {
				// Showing the menu makes it visible first and then slides it up. Hiding it slides
				// it down and sets GONE only when the animation ends, so the motion stays visible.
				if(mll_menu.getVisibility()==View.GONE){
					// The animation is stored in the shared ani field before it starts, so a later
					// closeMainMenu call can see it.
					ani = AnimationUtils.loadAnimation(mContext, R.anim.viewer_fromdowntoup);
					mll_menu.setVisibility(View.VISIBLE);
				}else{
					ani = AnimationUtils.loadAnimation(mContext, R.anim.viewer_fromuptodown);
					ani.setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mll_menu.setVisibility(View.GONE);	
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}});
				}
				mll_menu.startAnimation(ani);
			}    
		});
		
		FrameLayout fl = (FrameLayout)mAddMenu.findViewById(R.id.fl_menu1);
		fl.setOnClickListener(new FrameLayout.OnClickListener(){
			@Override     
			public void onClick(View v) {
				// This entry and the entries for settings and the board start their screen and
				// finish this one, so Back does not return here.
				Intent it = new Intent(mContext, ActMyApp.class);
				startActivity(it);
				
				finish();
			}    
		});
		
		FrameLayout fl1 = (FrameLayout)mAddMenu.findViewById(R.id.fl_menu2);
		fl1.setOnClickListener(new FrameLayout.OnClickListener(){
			@Override     
			public void onClick(View v) {
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				// An empty session key in default preferences means no login. The login screen
				// opens without finishing this one. With a key, the purchase screen opens and this
				// activity finishes.
				if (pref.getString("BINDAPP_pref_session_key", "")
						.equals("")) {
					Toast.makeText(mContext, R.string.needloginservice,
							Toast.LENGTH_SHORT).show();
					Intent it = new Intent(mContext, ActAppLogin.class);
					startActivity(it);
				} else {
					Intent it = new Intent(mContext, ActAppPurchase.class);
					startActivity(it);
					finish();
				}
			}    
		});
		
		FrameLayout fl2 = (FrameLayout)mAddMenu.findViewById(R.id.fl_menu3);
		fl2.setOnClickListener(new FrameLayout.OnClickListener(){
			@Override     
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActAppSetting.class);
				startActivity(it);
				
				finish();
			}    
		});
		
		FrameLayout fl3 = (FrameLayout)mAddMenu.findViewById(R.id.fl_menu4);
		fl3.setOnClickListener(new FrameLayout.OnClickListener(){
			@Override     
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActAppBoard.class);
				startActivity(it);
				
				finish();
			}    
		});
		
		// The nine slots ll_app1 to ll_app9 are tagged with their 0-based index, which the click
		// handler reads back to pick the matching featured entry.
		for(int i=0;i<9;i++){
			int id = mContext.getResources().getIdentifier("id/ll_app"+ (i+1), "id", mContext.getPackageName());
			((FrameLayout)findViewById(id)).setTag(i);
			((FrameLayout)findViewById(id)).setClickable(true);
			((FrameLayout)findViewById(id)).setOnClickListener(new FrameLayout.OnClickListener(){
				@Override     
				public void onClick(View v) {
					// The tag is an Integer, so it is turned into a string and parsed back. A tap
					// on ll_app3, for example, gives idx 2.
					int idx = Integer.parseInt(((FrameLayout)v).getTag().toString());
					
					Log.d(TAG,"idx=" + idx);
					// A slot with no featured app (the list holds fewer than nine) shows an error
					// instead of requesting details.
					if (mFeaturedAppList.data.size()>idx){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Common.CustomProgressShowDialog((Activity)mContext, R.style.CustomHourGlass);
								Log.d(TAG,"CustomProgressShowDialog() called");
							}
						});
						// Sends the chosen entry's ais value and market code to the details
						// request. The last argument is false, unlike the push path in
						// checkPushMsg.
						Common.httpReqAppDetails(mContext, mFeaturedAppList.data.get(idx).ais
								, mFeaturedAppList.data.get(idx).market_code,R.style.CustomHourGlass, false).start();	
					}else{
						Toast.makeText(mContext, "service error!", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG,"onStart() invoked");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG,"onResume() invoked");
		// onPause clears the loader, so it is rebuilt here before any image work on the resumed
		// screen.
		if(mIvLoader == null) mIvLoader = new ImageLoader(mContext, R.drawable.bg_screenshot);
		// The footer menu is closed on every resume.
		GlobalFunctions.closeMainMenu(mll_menu,mContext,ani,R.anim.viewer_fromuptodown);
		// A push message saved while the screen was away is handled here, after the loader exists
		// again.
		checkPushMsg();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG,"onPause() invoked");
		// The loader is released while paused. loadapp and onResume rebuild it when needed.
		mIvLoader = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG,"onStop() invoked");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"onDestroy() invoked");
	}
	
	private void unloadimage(){
		for(int i=0;i<mFeaturedAppList.data.size();i++){
			int resid = mContext.getResources().getIdentifier("id/iv_"+(i+1),"id",mContext.getPackageName());
			Log.d(TAG,String.format("[setBackgroundDrawable:%d]resid(%d)", i,resid));
			((BitmapDrawable)((ImageView)findViewById(resid)).getDrawable()).getBitmap().recycle();
			if(i==8) break;
		}
	}
	
	private void unbindDrawables(View view)

    {
		
	    if (view.getBackground() != null) 
	                view.getBackground().setCallback(null);
	    
	    if (view instanceof ViewGroup) {
	
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        ((ViewGroup) view).removeAllViews();
	
	    }
	
    }
	
	/**
	 * Set by a reply whose code marks more pages, and cleared once the adapter starts the next
	 * request or when a reply marks the end. While a flag is set, binding its list's last row
	 * loads the next page.
	 */
	private boolean mMoreFlagLastest,mMoreFlagPopular,mMoreFlagRecommend;
	
	//현재페이지
	private int mPopPage,mRecPage,mLatPage;
	
	private View mFooterView=null;
	
	/**
	 * Allows only one search request at a time. It is cleared when a search starts and set again
	 * when the reply arrives, whether or not rows came back.
	 */
	private boolean mKeyFlag=true;
	/**
	 * Finds the search pane views and wires list clicks and pull-to-refresh. The popular tab is
	 * selected at the end, and nothing is fetched here.
	 */
	private void init_SearchView(final View v){
		// ll_list1 holds the three tabbed lists and ll_list2 holds the search results. The tabbed
		// lists show first, and the results and the no-results panel start hidden.
		mll_list1 = (LinearLayout)v.findViewById(R.id.ll_list1);
		mll_list1.setVisibility(View.VISIBLE);

		mll_list2 = (LinearLayout)v.findViewById(R.id.ll_list2);
		mll_list2.setVisibility(View.GONE);
		
		mll_sorry = (LinearLayout)v.findViewById(R.id.ll_sorry);
		mll_sorry.setVisibility(View.GONE);
		
		mbtn_pop = (Button)v.findViewById(R.id.btn_pop);
		mbtn_rec = (Button)v.findViewById(R.id.btn_rec);
		mbtn_lat = (Button)v.findViewById(R.id.btn_lat);
		
		mlv_pop = (PullToRefreshListView)v.findViewById(R.id.lv_pop);
		mlv_pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, final int i, long id) {
				// Here the dialog is shown at once, and only the details request is posted.
				Common.CustomProgressShowDialog((Activity)mContext, R.style.CustomHourGlass);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG,"[mlv_pop] CustomProgressShowDialog() called i=" + i);
						// The pull-to-refresh list counts its refresh header as position 0, so
						// data row i-1 matches list position i. The plain search ListView further
						// down uses i directly.
						Common.httpReqAppDetails(mContext
								, mClubAppListPopular.data.get(i-1).ais
								, mClubAppListPopular.data.get(i-1).market_code, R.style.CustomHourGlass, false).start();
					}
				});
		    }
		});
		// A pull-down shows the sandglass and reloads the popular list starting again from page 1.
		mlv_pop.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			@Override
	        public void onRefresh() {
				Log.d(TAG,"[mlv_pop] onRefresh()");
		        	mHandler.post(new Runnable() {
						@Override
						public void run() {
							showDialog(Common.DIALOG_SANDGLASS_ID);
						}
					});
		        	mPopPage=1;
		        	// The shared list is cleared and the view notified before refetching from page
		        	// 1, so the reloaded page is not appended after stale rows. Before a first page
		        	// has loaded there is no list or adapter yet, and the refresh only asks for it.
	        	if(mClubAppListPopular != null){
		        	mClubAppListPopular.data.clear();
		        	mClubAppListPopularAdapter.notifyDataSetChanged();
	        	}
		        	httpReqClubAppPopular(mPopPage,mlv_pop,mAgent).start();
	        }
	    });

		// The recommended list works like the popular list above, with its own page counter, flag,
		// list and adapter.
		mlv_rec = (PullToRefreshListView)v.findViewById(R.id.lv_rec);
		mlv_rec.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, final int i, long id) {
				Common.CustomProgressShowDialog((Activity)mContext, R.style.CustomHourGlass);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG,"[mlv_pop] CustomProgressShowDialog() called i=" + i);
						Common.httpReqAppDetails(mContext
								, mClubAppListRecommend.data.get(i-1).ais
								, mClubAppListRecommend.data.get(i-1).market_code, R.style.CustomHourGlass, false).start();
					}
				});
		    }
		});
		mlv_rec.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			@Override
	        public void onRefresh() {
				Log.d(TAG,"[mlv_rec] onRefresh()");
		        	mHandler.post(new Runnable() {
						@Override
						public void run() {
							showDialog(Common.DIALOG_SANDGLASS_ID);
						}
					});
		        	mRecPage=1;
	        	if(mClubAppListRecommend != null){
		        	mClubAppListRecommend.data.clear();
		        	mClubAppListRecommendAdapter.notifyDataSetChanged();
	        	}
		        	httpReqClubAppRecommend(mRecPage,mlv_rec,mAgent).start();
	        }
	    });
		
		// The latest list follows the same pattern, using mLatPage, mMoreFlagLastest and
		// mClubAppListLastest.
		mlv_lat = (PullToRefreshListView)v.findViewById(R.id.lv_lat);
		mlv_lat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, final int i, long id) {
				Common.CustomProgressShowDialog((Activity)mContext, R.style.CustomHourGlass);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG,"[mlv_lat] CustomProgressShowDialog() called i" + i);
						Common.httpReqAppDetails(mContext
								, mClubAppListLastest.data.get(i-1).ais
								, mClubAppListLastest.data.get(i-1).market_code, R.style.CustomHourGlass, false).start();
					}
				});
		    }
		});
		mlv_lat.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			@Override
	        public void onRefresh() {
				Log.d(TAG,"[mlv_lat] onRefresh()");
		        	mHandler.post(new Runnable() {
						@Override
						public void run() {
							showDialog(Common.DIALOG_SANDGLASS_ID);
						}
					});
		        	mLatPage=1;
	        	if(mClubAppListLastest != null){
		        	mClubAppListLastest.data.clear();
		        	mClubAppListLastestAdapter.notifyDataSetChanged();
	        	}
		        	httpReqClubAppLastest(mLatPage,mlv_lat,mAgent).start();
	        }
	    });
		
		mlv_search = (ListView)v.findViewById(R.id.lv_search);
		mlv_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, final int i, long id) {
				Common.CustomProgressShowDialog((Activity)mContext, R.style.CustomHourGlass);
				Log.d(TAG,"CustomProgressShowDialog() called");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The search list has no header row, so position i indexes
						// mClubAppListSearch.data directly.
						Common.httpReqAppDetails(mContext, mClubAppListSearch.data.get(i).ais
								, mClubAppListSearch.data.get(i).market_code, R.style.CustomHourGlass, false).start();
					}
				});
		    }
		});

		medt_search = (EditText)v.findViewById(R.id.edt_search);
		mbtn_search = (Button)v.findViewById(R.id.btn_search);
		mbtn_close = (Button)v.findViewById(R.id.btn_close);
		mtv_searchword = (TextView)v.findViewById(R.id.tv_searchword);
		// Selecting the popular tab here also closes the footer menu, so mll_menu must already
		// exist. It does, because init ran first.
		setButtonSelect("pop");
	}
	
	/**
	 * Wires the search button, close button, search box and tab buttons. The views it uses come
	 * from init_SearchView, which must run first.
	 */
	private void addhook_SearchView(final View v) {
		mbtn_search.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG,"[mbtn_search] onClick()");
				// An empty box gives a toast and keeps focus. Only a non-empty term starts a
				// request, and it is trimmed before sending.
				if(medt_search.getText().toString().length() == 0){
					Toast.makeText(mContext, R.string.msg_no_searchwords, Toast.LENGTH_SHORT).show();
					medt_search.requestFocus();
				} else if (medt_search.getText().toString().length() == 0) {
					Toast.makeText(mContext, R.string.msg_no_searchwords, Toast.LENGTH_SHORT).show();
					medt_search.requestFocus();
				} else {
					// While a search is still in flight, further taps are ignored until the reply
					// sets mKeyFlag back to true.
					if(mKeyFlag){
						mKeyFlag = false;
						showDialog(Common.DIALOG_SANDGLASS_ID);
						httpReqClubAppSearch(1, false, medt_search.getText().toString().trim()).start();
					}
				}
			}
		});
		mbtn_close.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				GlobalFunctions.closeMainMenu(mll_menu,mContext,ani,R.anim.viewer_fromuptodown);
				Log.d(TAG,"[mbtn_close] onClick()");
				// Close goes back to the tabbed lists, clears the box and hides the keyboard.
				mll_list1.setVisibility(View.VISIBLE);
				mll_list2.setVisibility(View.GONE);
				medt_search.setText("");
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(medt_search.getWindowToken(), 0);
				// The old results are cleared and a new empty adapter is attached, so the results
				// list shows no rows the next time it opens. Before any search has run the list is
				// null and nothing is reset.
				if(mClubAppListSearch != null){
					mClubAppListSearch.data.clear();
					mClubAppListSearchAdapter = new ClubAppListSearchAdapter((Activity)mContext);
					mClubAppListSearchAdapter.notifyDataSetChanged();
					mlv_search.setAdapter(mClubAppListSearchAdapter);
				}
			}
		});
		// A tap in the search box swaps the tabbed lists for the results area and hides the
		// no-results panel.
		medt_search.setOnClickListener(new EditText.OnClickListener() {
			public void onClick(View v) {
				GlobalFunctions.closeMainMenu(mll_menu,mContext,ani,R.anim.viewer_fromuptodown);
				Log.d(TAG,"[medt_search] onClick()");
				mll_list1.setVisibility(View.GONE);
				mll_list2.setVisibility(View.VISIBLE);
				mll_list2.setGravity(Gravity.TOP);
				mll_sorry.setVisibility(View.GONE);
			}
		});
		// Enter starts a search under the same rules as the search button.
		medt_search.setOnKeyListener(new EditText.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					Log.d(TAG,"[medt_search] setOnKeyListener() = KEYCODE_ENTER");
					if(medt_search.getText().toString().length() == 0){
						Toast.makeText(mContext, R.string.msg_no_searchwords, Toast.LENGTH_SHORT).show();
						medt_search.requestFocus();
					} else {
						if(mKeyFlag){
							mKeyFlag = false;
							showDialog(Common.DIALOG_SANDGLASS_ID);
							httpReqClubAppSearch(1, false, medt_search.getText().toString().trim()).start();
						}
					}
					// Enter is always consumed, whether or not a search started, so the box does
					// not receive the key itself.
					return true;
				} else return false;	
			}
		});
		// Each tab button selects its tab. Only the first time, while that tab's list is still
		// null, it shows the sandglass and fetches the list's current page.
		mbtn_pop.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setButtonSelect("pop");
				if(mClubAppListPopular == null){
					showDialog(Common.DIALOG_SANDGLASS_ID);
					mHandler.post(new Runnable(){
		                public void run() {	
		                	showDialog(Common.DIALOG_SANDGLASS_ID);
		                }
					});
					httpReqClubAppPopular(mPopPage,mlv_pop,mAgent).start();
				}
			}
		});
		mbtn_rec.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setButtonSelect("rec");
				if(mClubAppListRecommend == null){
					mHandler.post(new Runnable(){
		                public void run() {	
		                	showDialog(Common.DIALOG_SANDGLASS_ID);
		                }
					});
					httpReqClubAppRecommend(mRecPage,mlv_rec,mAgent).start();
				}
			}
		});
		mbtn_lat.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setButtonSelect("lat");
				if(mClubAppListLastest == null){
					mHandler.post(new Runnable(){
		                public void run() {	
		                	showDialog(Common.DIALOG_SANDGLASS_ID);
		                }
					});
					httpReqClubAppLastest(mLatPage,mlv_lat,mAgent).start();
				}
			}
		});
	}
	
	/**
	 * Closes the footer menu, then gives the chosen tab a white background with dark 0xff333333
	 * text and the other two the reverse. Only the chosen tab's list stays visible. Any value
	 * other than "pop", "rec" or "lat" only closes the menu.
	 */
	private void setButtonSelect(String tp){
		GlobalFunctions.closeMainMenu(mll_menu,mContext,ani,R.anim.viewer_fromuptodown);
		if(tp.equals("pop")){
			mbtn_pop.setBackgroundColor(getResources().getColor(R.color.white));
			mbtn_rec.setBackgroundColor(0xff333333);
			mbtn_lat.setBackgroundColor(0xff333333);
			mbtn_pop.setTextColor(0xff333333);
			mbtn_rec.setTextColor(getResources().getColor(R.color.white));
			mbtn_lat.setTextColor(getResources().getColor(R.color.white));
			mlv_pop.setVisibility(View.VISIBLE);
			mlv_rec.setVisibility(View.GONE);
			mlv_lat.setVisibility(View.GONE);
		}else if(tp.equals("rec")){
			mbtn_pop.setBackgroundColor(0xff333333);
			mbtn_rec.setBackgroundColor(getResources().getColor(R.color.white));
			mbtn_lat.setBackgroundColor(0xff333333);
			mbtn_pop.setTextColor(getResources().getColor(R.color.white));
			mbtn_rec.setTextColor(0xff333333);
			mbtn_lat.setTextColor(getResources().getColor(R.color.white));
			mlv_pop.setVisibility(View.GONE);
			mlv_rec.setVisibility(View.VISIBLE);
			mlv_lat.setVisibility(View.GONE);
		}else if(tp.equals("lat")){
			mbtn_pop.setBackgroundColor(0xff333333);
			mbtn_rec.setBackgroundColor(0xff333333);
			mbtn_lat.setBackgroundColor(getResources().getColor(R.color.white));
			mbtn_pop.setTextColor(getResources().getColor(R.color.white));
			mbtn_rec.setTextColor(getResources().getColor(R.color.white));
			mbtn_lat.setTextColor(0xff333333);
			mlv_pop.setVisibility(View.GONE);
			mlv_rec.setVisibility(View.GONE);
			mlv_lat.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The user agent is read from a new WebView at call time, so this must be called on the main
	 * thread, as the click and key listeners are. The returned thread only sends the request once
	 * started.
	 */
	private Thread httpReqClubAppSearch(final int page, final boolean selectionflag,final String search_key) {
		final String agent = (new WebView(mContext)).getSettings().getUserAgentString();
		return new Thread() {
			public void run() {
				new Runnable(){
	                public void run() {
	                	try{
							// Search always asks for a single page of up to 50 results. Callers
							// pass page 1, and the list is replaced, not appended, on each search.
							// The term is one path segment: a slash, '?', '#' or '%' in it is
							// encoded too, and a space as %20.
							String url = String.format("%s/%s/page/%d/%d",GlobalOptions.clubsearch,
									URLEncoder.encode(search_key, "UTF-8").replace("+", "%20"),page,50);
							
							// The reply is final so the posted Runnable below can use it.
							final String xml = GlobalFunctions.getData(url, agent, mContext);
														
							mHandler.post(new Runnable(){
				                public void run() {	
				                	dismissDialog(Common.DIALOG_SANDGLASS_ID);
				                }
							});
							
							// Set on the fetch thread as soon as getData returns, before the reply
							// is checked, so the next search is allowed whether this one failed or
							// not.
							mKeyFlag = true;
							
							if(xml==""){
								Log.e(TAG,"query failed");
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
									}
								});
							}else{
								// The search result replaces mClubAppListSearch on every reply,
								// unlike the paged lists, which append.
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										mClubAppListSearch = new ClubAppList(xml);
					                	// Zero rows shows the no-results panel centred vertically.
					                	// Otherwise the panel is hidden and results align to the
					                	// top.
					                	if(mClubAppListSearch.data.size()==0){
					                		mll_sorry.setVisibility(View.VISIBLE);
					                		mll_list2.setGravity(Gravity.CENTER_VERTICAL);
					                	}else{
					                		mll_sorry.setVisibility(View.GONE);
					                		mll_list2.setGravity(Gravity.TOP);
					                	}
					                	// A new adapter is built each time because its constructor
					                	// binds to the current mClubAppListSearch.data. It has to
					                	// be created after the list is assigned.
					                	mClubAppListSearchAdapter = new ClubAppListSearchAdapter((Activity)mContext);
							        	mClubAppListSearchAdapter.notifyDataSetChanged();
							        	mlv_search.setAdapter(mClubAppListSearchAdapter);
							        	// The submitted term is copied to the heading before the
							        	// box is cleared.
							        	mtv_searchword.setText(medt_search.getText().toString());
							        	medt_search.setText("");
									}
								});
							}
						}catch(Exception e){
							Log.e(TAG,"error :" + e.toString());
						}
	                }
				}.run();
			}
		};
	}
	
	/**
	 * Returns an unstarted thread that fetches one page of 20 popular apps and merges it into
	 * mClubAppListPopular on the main thread. The recommended and latest methods below follow the
	 * same steps with their own URL, counter, flag, list and adapter.
	 */
	private Thread httpReqClubAppPopular(final int page,final PullToRefreshListView plv,final String agent) {
		return new Thread() {
			public void run() {
				try{
					// With page 2 the URL is the clubpopular base followed by "/2/20".
					String url = String.format("%s/%d/%d",GlobalOptions.clubpopular,page,20);
					
					String xml = GlobalFunctions.getData(url, agent, mContext);
					
					// The sandglass is dismissed and the pull-to-refresh spinner stopped for every
					// reply, including failures, before the content is looked at.
					mHandler.post(new Runnable(){
		                public void run() {	
		                	dismissDialog(Common.DIALOG_SANDGLASS_ID);
							plv.onRefreshComplete();
		                }
					});
					
					if(xml==""){
						Log.e(TAG,"query failed");
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
							}
						});
					}else{
						// The XML is parsed on the fetch thread. Only the merge into the shared
						// list runs on the main thread.
						final ClubAppList clist = new ClubAppList(xml);
						
						mHandler.post(new Runnable(){
			                public void run() {
			                	// The characters at index 5 and 6 of the returned code decide paging. "00"
			                	// there means more pages follow, so the counter advances and the
			                	// end-of-list trigger is armed. Anything else resets to page 1 and disarms
			                	// it. Like the rows, page and flag change only on the main thread.
			                	if(clist.getmerrorcode().substring(5,7).equals("00")){
			                		mMoreFlagPopular=true;
			                		mPopPage++;
			                	}else{
			                		mMoreFlagPopular=false;
			                		mPopPage=1;
			                	}
			                	// The first reply becomes the list itself. Later replies append
			                	// their rows, so pages 1 and 2 of 20 rows give 40 rows in one
			                	// list.
			                	if(mClubAppListPopular == null){
			                		mClubAppListPopular = clist;
			                	}else{
			                		for(int i=0;i<clist.data.size();i++){
			                			mClubAppListPopular.data.add(clist.data.get(i));
			                		}
			                	}
			                	// The adapter is made once, on the first reply, and set on the
			                	// list view. After that, appended rows only need
			                	// notifyDataSetChanged.
			                	if(mClubAppListPopularAdapter == null){
			                		mClubAppListPopularAdapter = new ClubAppListPopularAdapter((Activity)mContext);
			                		mlv_pop.setAdapter(mClubAppListPopularAdapter);
			                	}
			                	mClubAppListPopularAdapter.notifyDataSetChanged();
			                }
		                });
					}
				}catch(Exception e){
					Log.e(TAG,"error :" + e.toString());
				}
			}
		};
	}
	
	/**
	 * Fetches 20 recommended apps for the given page and follows the same reply, paging and merge
	 * rules as httpReqClubAppPopular.
	 */
	private Thread httpReqClubAppRecommend(final int page,final PullToRefreshListView plv,final String agent) {
		return new Thread() {
			public void run() {
				try{
					String url = String.format("%s/%d/%d",GlobalOptions.clubrecommend,page,20);
					
					String xml = GlobalFunctions.getData(url, agent, mContext);
					
					mHandler.post(new Runnable(){
		                public void run() {	
		                	dismissDialog(Common.DIALOG_SANDGLASS_ID);
							plv.onRefreshComplete();
		                }
					});
					
					if(xml==""){
						Log.e(TAG,"query failed");
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
							}
						});
					}else{
						final ClubAppList clist = new ClubAppList(xml);
						
						mHandler.post(new Runnable(){
			                public void run() {
			                	// The same code check as in the popular fetch: "00" at index 5 and
			                	// 6 advances mRecPage and arms the flag, and any other value
			                	// resets to page 1.
			                	if(clist.getmerrorcode().substring(5,7).equals("00")){
			                		mMoreFlagRecommend=true;
			                		mRecPage++;
			                	}else{
			                		mRecPage=1;
			                		mMoreFlagRecommend=false;
			                	}
			                	if(mClubAppListRecommend == null){
			                		mClubAppListRecommend = clist;
			                	}else{
			                		for(int i=0;i<clist.data.size();i++){
			                			mClubAppListRecommend.data.add(clist.data.get(i));
			                		}
			                	}
			                	if(mClubAppListRecommendAdapter == null){
			                		mClubAppListRecommendAdapter = new ClubAppListRecommendAdapter((Activity)mContext);
				                	mlv_rec.setAdapter(mClubAppListRecommendAdapter);
			                	}
	                			mClubAppListRecommendAdapter.notifyDataSetChanged();
			                }
		                });
					}
				}catch(Exception e){
					Log.e(TAG,"error :" + e.toString());
				}
			}
		};
	}
	
	/**
	 * Fetches 20 of the latest apps for the given page, with the same reply and merge rules as the
	 * other two paged lists.
	 */
	private Thread httpReqClubAppLastest(final int page,final PullToRefreshListView plv,final String agent) {
		return new Thread() {
			public void run() {
				try{
					String url = String.format("%s/%d/%d",GlobalOptions.clublastest,page,20);
					
					String xml = GlobalFunctions.getData(url, agent, mContext);
					
					mHandler.post(new Runnable(){
		                public void run() {	
		                	dismissDialog(Common.DIALOG_SANDGLASS_ID);
							plv.onRefreshComplete();
		                }
					});
					
					if(xml==""){
						Log.e(TAG,"query failed");
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
							}
						});
					}else{
						final ClubAppList clist = new ClubAppList(xml);
						
						mHandler.post(new Runnable(){
			                public void run() {
			                	if(clist.getmerrorcode().substring(5,7).equals("00")){
			                		mMoreFlagLastest=true;
			                		mLatPage++;
			                	}else{
			                		mMoreFlagLastest=false;
			                		mLatPage=1;
			                	}
			                	if(mClubAppListLastest == null){
			                		mClubAppListLastest = clist;
			                	}else{
			                		for(int i=0;i<clist.data.size();i++){
			                			mClubAppListLastest.data.add(clist.data.get(i));
			                		}
			                	}
			                	if(mClubAppListLastestAdapter == null){
			                		mClubAppListLastestAdapter = new ClubAppListLastestAdapter((Activity)mContext);
			                		mlv_lat.setAdapter(mClubAppListLastestAdapter);
			                	}
			                	mClubAppListLastestAdapter.notifyDataSetChanged();
			                }
		                });
					}
				}catch(Exception e){
					Log.e(TAG,"error :" + e.toString());
				}
			}
		};
	}
	
	private ClubAppListPopularAdapter mClubAppListPopularAdapter = null;
	/**
	 * Binds rows of the popular list. It reads mClubAppListPopular.data, the same list instance
	 * that the fetch appends to, and so requires that list to exist when the adapter is made.
	 */
	private class ClubAppListPopularAdapter extends ArrayAdapter<ClubAppList.Item> {
    	Activity context;
    	private ImageLoader mImageLoader;
    	ClubAppListPopularAdapter(Activity context){
    		super(context, R.layout.act_rowapplist, mClubAppListPopular.data);
    		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.viewer_bg_icon);
    		// Icons are loaded at the size of the viewer_bg_icon drawable, which is decoded once
    		// here for its width and height. Each adapter owns its own loader.
    		mImageLoader = new ImageLoader(context, R.drawable.viewer_bg_icon, bm.getWidth(), bm.getHeight());
            this.context = context;
    	}
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row = convertView;
    		ViewWrapper w;
            // Rows are inflated only when no recycled view is given. The ViewWrapper kept in the
            // row's tag saves repeated view lookups.
            if(row==null) {
                    LayoutInflater inflater = context.getLayoutInflater();
                    row = inflater.inflate(R.layout.act_rowapplist, null);
                    w = new ViewWrapper(row);
                    row.setTag(w);
            } else {
                    w = (ViewWrapper) row.getTag();
            }

            final ClubAppList.Item item = mClubAppListPopular.data.get(position);
            
            // Rows alternate between the even and odd backgrounds. Position 0 uses the even one.
            if(position%2==0){
            	w.getmll_row().setBackgroundResource(R.drawable.viewer_rowapplist_color_even);
            }else{
            	w.getmll_row().setBackgroundResource(R.drawable.viewer_rowapplist_color_odd);
            }
            
            w.getmIv_icon().setTag(item.icon_image);
            mImageLoader.DisplayImage(item.icon_image, (Activity)mContext, w.getmIv_icon());
            // "GG" shows the Android badge and "BI" the bindapp badge. Any other market code,
            // including an empty one, shows the Apple badge.
            if(item.market_code.equals("GG")){
            	w.getmIv_ostype().setImageDrawable(getResources().getDrawable(R.drawable.viewer_icon_android));
        	}else if (item.market_code.equals("BI")){
        		w.getmIv_ostype().setImageDrawable(getResources().getDrawable(R.drawable.viewer_icon_bindapp));
        	}else{
        		w.getmIv_ostype().setImageDrawable(getResources().getDrawable(R.drawable.viewer_icon_apple));
        }
            w.getmTv_main().setText(item.app_name);
            w.getmTv_sub().setText(item.app_desc);
            // Only the exact string "0" shows "free". When Common.Lang is "ko", a unitprice of
            // "1200" shows as "1200원". Other languages show "$" and unitprice_dollar.
            if(item.unitprice.equals("0")){
            	w.getmTv_bill().setText("free");
            }else{
            	if (Common.Lang.equals("ko")) {
            		w.getmTv_bill().setText(item.unitprice + "원");
            	}else{
            		w.getmTv_bill().setText("$" + item.unitprice_dollar);
            	}
            }
            // This is where paging continues. When the last row is bound while the flag is armed,
            // the sandglass is posted and the page held in mPopPage is requested.
            if(mMoreFlagPopular){
	            if(position==mClubAppListPopular.data.size()-1){
	            	// Disarmed until the reply, so binding the last row again sends no second
	            	// request for the same page.
	            	mMoreFlagPopular=false;
					mHandler.post(new Runnable(){
		                public void run() {	
		                	showDialog(Common.DIALOG_SANDGLASS_ID);
		                }
					});
	            	httpReqClubAppPopular(mPopPage,mlv_pop,mAgent).start();
	            }
            }
            return row;
		}
    }
	
	private ClubAppListRecommendAdapter mClubAppListRecommendAdapter = null;
	/**
	 * Same binding as the popular adapter, over mClubAppListRecommend.data, with paging driven by
	 * mMoreFlagRecommend and mRecPage.
	 */
	private class ClubAppListRecommendAdapter extends ArrayAdapter<ClubAppList.Item> {
    	Activity context;
    	private ImageLoader mImageLoader;
    	ClubAppListRecommendAdapter(Activity context){
    		super(context, R.layout.act_rowapplist, mClubAppListRecommend.data);
    		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.viewer_bg_icon);
    		mImageLoader = new ImageLoader(context, R.drawable.viewer_bg_icon, bm.getWidth(), bm.getHeight());
            this.context = context;
    	}
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row = convertView;
    		ViewWrapper w;
            if(row==null) {
                    LayoutInflater inflater = context.getLayoutInflater();
                    row = inflater.inflate(R.layout.act_rowapplist, null);
                    w = new ViewWrapper(row);
                    row.setTag(w);
            } else {
                    w = (ViewWrapper) row.getTag();
            }

            final ClubAppList.Item item = mClubAppListRecommend.data.get(position);
            
            if(position%2==0){
            	w.getmll_row().setBackgroundResource(R.drawable.viewer_rowapplist_color_even);
            }else{
            	w.getmll_row().setBackgroundResource(R.drawable.viewer_rowapplist_color_odd);
            }
            
            w.getmIv_icon().setTag(item.icon_image);
            mImageLoader.DisplayImage(item.icon_image, (Activity)mContext, w.getmIv_icon());
            if(item.market_code.equals("GG")){
            	w.getmIv_ostype().setImageDrawable(getResources().getDrawable(R.drawable.viewer_icon_android));
        	}else if (item.market_code.equals("BI")){
        		w.getmIv_ostype().setImageDrawable(getResources().getDrawable(R.drawable.viewer_icon_bindapp));
        	}else{
        		w.getmIv_ostype().setImageDrawable(getResources().getDrawable(R.drawable.viewer_icon_apple));
        }
            w.getmTv_main().setText(item.app_name);
            w.getmTv_sub().setText(item.app_desc);
            if(item.unitprice.equals("0")){
            	w.getmTv_bill().setText("free");
            }else{
            	if (Common.Lang.equals("ko")) {
            		w.getmTv_bill().setText(item.unitprice + "원");
            	}else{
            		w.getmTv_bill().setText("$" + item.unitprice_dollar);
            	}
            }
            // Binding the last recommended row while armed disarms the flag and requests the page
            // in mRecPage.
            if(mMoreFlagRecommend){
	            if(position==mClubAppListRecommend.data.size()-1){
	            	mMoreFlagRecommend=false;
					mHandler.post(new Runnable(){
						public void run() {	
		                	showDialog(Common.DIALOG_SANDGLASS_ID);
		                }
					});
	            	httpReqClubAppRecommend(mRecPage,mlv_rec,mAgent).start();
	            }
            }
            return row;
		}
    }
	
	private ClubAppListLastestAdapter mClubAppListLastestAdapter = null;
	/**
	 * Same binding as the popular adapter, over mClubAppListLastest.data, with paging driven by
	 * mMoreFlagLastest and mLatPage.
	 */
	private class ClubAppListLastestAdapter extends ArrayAdapter<ClubAppList.Item> {
    	Activity context;
    	private ImageLoader mImageLoader;
    	ClubAppListLastestAdapter(Activity context){
    		super(context, R.layout.act_rowapplist, mClubAppListLastest.data);
    		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.viewer_bg_icon);
    		mImageLoader = new ImageLoader(context, R.drawable.viewer_bg_icon, bm.getWidth(), bm.getHeight());
            this.context = context;
    	}
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row = convertView;
    		ViewWrapper w;
            if(row==null) {
                    LayoutInflater inflater = context.getLayoutInflater();
                    row = inflater.inflate(R.layout.act_rowapplist, null);
                    w = new ViewWrapper(row);
                    row.setTag(w);
            } else {
                    w = (ViewWrapper) row.getTag();
            }

            final ClubAppList.Item item = mClubAppListLastest.data.get(position);
            
            if(position%2==0){
            	w.getmll_row().setBackgroundResource(R.drawable.viewer_rowapplist_color_even);
            }else{
            	w.getmll_row().setBackgroundResource(R.drawable.viewer_rowapplist_color_odd);
            }
            
            w.getmIv_icon().setTag(item.icon_image);
            mImageLoader.DisplayImage(item.icon_image, (Activity)mContext, w.getmIv_icon());
            if(item.market_code.equals("GG")){
            	w.getmIv_ostype().setImageDrawable(getResources().getDrawable(R.drawable.viewer_icon_android));
        	}else if (item.market_code.equals("BI")){
        		w.getmIv_ostype().setImageDrawable(getResources().getDrawable(R.drawable.viewer_icon_bindapp));
        	}else{
        		w.getmIv_ostype().setImageDrawable(getResources().getDrawable(R.drawable.viewer_icon_apple));
        }
            w.getmTv_main().setText(item.app_name);
            w.getmTv_sub().setText(item.app_desc);
            if(item.unitprice.equals("0")){
            	w.getmTv_bill().setText("free");
            }else{
            	if (Common.Lang.equals("ko")) {
            		w.getmTv_bill().setText(item.unitprice + "원");
            	}else{
            		w.getmTv_bill().setText("$" + item.unitprice_dollar);
            	}
            }
            // Binding the last latest row while armed disarms the flag and requests the page in
            // mLatPage.
            if(mMoreFlagLastest){
	            if(position==mClubAppListLastest.data.size()-1){
	            	mMoreFlagLastest=false;
					mHandler.post(new Runnable(){
		                public void run() {
		                	showDialog(Common.DIALOG_SANDGLASS_ID);
		                }
					});
	            	httpReqClubAppLastest(mLatPage,mlv_lat,mAgent).start();
	            }
            }
            return row;
		}
    }
	
	
	private ClubAppListSearchAdapter mClubAppListSearchAdapter = null;
	/**
	 * Binds search results. It has no paging step, because each search asks for a single page of
	 * up to 50 rows.
	 */
	private class ClubAppListSearchAdapter extends ArrayAdapter<ClubAppList.Item> {
    	Activity context;
    	private ImageLoader mImageLoader;
    	ClubAppListSearchAdapter(Activity context){
    		super(context, R.layout.act_rowapplist, mClubAppListSearch.data);
    		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.viewer_bg_icon);
    		mImageLoader = new ImageLoader(context, R.drawable.viewer_bg_icon, bm.getWidth(), bm.getHeight());
            this.context = context;
    	}
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row = convertView;
    		ViewWrapper w;
            if(row==null) {
                    LayoutInflater inflater = context.getLayoutInflater();
                    row = inflater.inflate(R.layout.act_rowapplist, null);
                    w = new ViewWrapper(row);
                    row.setTag(w);
            } else {
                    w = (ViewWrapper) row.getTag();
            }

            final ClubAppList.Item item = mClubAppListSearch.data.get(position);
            
            if(position%2==0){
            	w.getmll_row().setBackgroundResource(R.drawable.viewer_rowapplist_color_even);
            }else{
            	w.getmll_row().setBackgroundResource(R.drawable.viewer_rowapplist_color_odd);
            }
            
            w.getmIv_icon().setTag(item.icon_image);
            mImageLoader.DisplayImage(item.icon_image, (Activity)mContext, w.getmIv_icon());
            if(item.market_code.equals("GG")){
            	w.getmIv_ostype().setImageDrawable(getResources().getDrawable(R.drawable.viewer_icon_android));
        	}else if (item.market_code.equals("BI")){
        		w.getmIv_ostype().setImageDrawable(getResources().getDrawable(R.drawable.viewer_icon_bindapp));
        	}else{
        		w.getmIv_ostype().setImageDrawable(getResources().getDrawable(R.drawable.viewer_icon_apple));
        }
            w.getmTv_main().setText(item.app_name);
            w.getmTv_sub().setText(item.app_desc);
            if(item.unitprice.equals("0")){
            	w.getmTv_bill().setText("free");
            }else{
            	if (Common.Lang.equals("ko")) {
            		w.getmTv_bill().setText(item.unitprice + "원");
            	}else{
            		w.getmTv_bill().setText("$" + item.unitprice_dollar);
            	}
            }
            return row;
		}
    }
	
	/**
	 * Builds the managed dialog for showDialog. Android calls this once per id and reuses the
	 * dialog, so later showDialog and dismissDialog calls act on the same instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	        // The sandglass dialog holds only a progress spinner. Any other id returns null.
	        case Common.DIALOG_SANDGLASS_ID:
	            dialog = new Dialog(mContext, R.style.CustomHourGlass);
	            dialog.addContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	            // Cancelable, so Back closes the spinner while a fetch keeps running.
	            dialog.setCancelable(true);
	            break;
	    }
	    return dialog;
	}
	
	//뒤로가기 두번누를경우 프로그램 종료
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        Log.d(TAG,"onKeyDown : KEYCODE=" + keyCode );
        switch( keyCode ) {
            
            // The first Back shows a toast, sets Common.mFlag and queues an empty message on
            // Common.mbackHandler 2000 ms later. A Back while the flag is still set finishes the
            // activity.
            case KeyEvent.KEYCODE_BACK:
                
            	if( !Common.mFlag ){
	                Toast.makeText(mContext, "뒤로 버튼을 한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
	                Common.mFlag = true;
	                Common.mbackHandler.sendEmptyMessageDelayed(0, 2000);
	            } else {
	                finish();
	            }
	            
            	break;
            default:
                result = super.onKeyUp(keyCode, event);
        }
        return result;
    }
	
	/**
	 * Only logs. No lists, page counters or search terms are written to or read from the bundle,
	 * so after re-creation onCreate loads the featured list again and the tab lists are fetched
	 * again.
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
      super.onRestoreInstanceState(savedInstanceState);
      Log.d(TAG,"onRestoreInstanceState(Bundle) invoked");
    }

	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
      super.onSaveInstanceState(outState);
      Log.d(TAG,"onSaveInstanceState(Bundle) invoked"); 
    }
}
