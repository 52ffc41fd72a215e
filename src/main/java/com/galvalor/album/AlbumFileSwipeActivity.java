/*
 * Shows one album folder's files as a horizontal swipe of pages, decoding a page's image only when
 * it is the current page or next to it, and recycling bitmaps once a page leaves that window.
 * onCreate reads the folder and start file from the intent, inflates one empty ScrollView per file
 * into the SwipeView, and wires the buttons for back, comments, slideshow and menu sharing. Each
 * time the page changes, SwipeViewListener calls LoadImages, which refills the three-page window
 * and sets the comment counter. onResume starts a thread that fetches comment counts for the
 * folder, writes them into the shared AppData file entries on the main thread, and then calls
 * LoadImages again so the counter uses the new values.
 */
package com.galvalor.album;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.AppData;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ActAppCommentList;
import com.galvalor.common.BaseClearActivity;
import com.galvalor.common.ReplyInfo;
import com.galvalor.common.SlideShow;
import com.google.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import uk.co.valvavio.android.tools.ui.SwipeView;

public class AlbumFileSwipeActivity extends BaseClearActivity 
{	
	static final String TAG = "BINDAPP_AlbumFileSwipeActivity";

    Context mContext = null;
    LinearLayout mContainer;
    TextView mTitle, mPage;
    AppData appData;
    Handler mHandler = new Handler();
    /**
     * Set to false after the first comment-count response is applied, so later responses in
     * onResume may raise the displayed count while the first one does not.
     */
    boolean mFirstflag = true;
	int folder_position;
    int file_position;
    /**
     * Replaced in onCreate by the number of files in the folder; it sizes imagesLoaded, the page
     * counter and the slideshow array.
     */
    int total_page_size = 1;	
	SwipeView mSwipeView;
	
	Button mbtnPrev;
	Button mbtnSlideShow;
	Button mbtnSNS;
	AdView mAdView;
	
	LinearLayout mll_comments;
	TextView mtv_comment;
  	
	
  	@Override
  	protected int getContentViewId() {
  		return R.id.ll_mainViewContainer;
  	}
  	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_file_swipe);
        
        
        Log.d(TAG,"onCreate()");
        
		// GlobalOptions.mContext is static and shared, so it points to whichever activity set it
		// last.
		GlobalOptions.mContext = this;
		mContext = this;		
		appData = new AppData();        
		

		
	    folder_position = getIntent().getIntExtra("folder_position", 0);
		file_position = getIntent().getIntExtra("file_position", 0);
	    Log.d(TAG,"folder_position="+folder_position+" file_position="+file_position);
	    // Throws if folder_position is outside appData.albums; the default of 0 assumes at least
	    // one album exists.
	    total_page_size = appData.albums.get(folder_position).files.size();
	    Log.d(TAG,"total_page_size="+total_page_size);

	    // Each slot holds the ScrollView of a page whose content is currently loaded, or null;
	    // LoadImages keeps at most three slots filled.
	    imagesLoaded = new ScrollView[total_page_size];
	    for (int i=0;i<imagesLoaded.length;i++)
	    	imagesLoaded[i] = null;
	    

		
		mContainer = (LinearLayout) findViewById(R.id.Container);
		
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setText(appData.albums.get(folder_position).title);
		
		mbtnPrev = (Button)findViewById(R.id.prev);
		 // - BUTTON EVENT
		mbtnPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When started with the boolean extra commentUI, back simply closes this screen;
				// otherwise it opens the folder grid for the same folder on top of it.
				if(getIntent().getBooleanExtra("commentUI", false))
				{
					finish();
				}
				else
				{
					Intent intent = new Intent();		
					intent = new Intent(mContext, AlbumFolderGridActivity.class);
					intent.putExtra("folder_position", folder_position);
					startActivity(intent);
				}
			}
		});

		mll_comments = (LinearLayout)findViewById(R.id.ll_comments);
		mll_comments.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

		    	 // The comment list is keyed by depth (folder number, 1-based) and contid (page
		    	 // number, 1-based); for folder 0 on page 2 it gets depth "1" and contid "3".
		    	 Intent it = new Intent(mContext, ActAppCommentList.class);
				 it.putExtra("comment_type","content");
				 it.putExtra("title", appData.cover_title);
				 it.putExtra("desc", appData.albums.get(folder_position).title);
		    	 it.putExtra("ais", appData.setting_ais);
		    	 it.putExtra("reply_type", "1");
		    	 it.putExtra("depth", String.format("%d",folder_position + 1));
		    	 String cid = String.format("%d", mSwipeView.getCurrentPage()+1);
		    	 if(cid.equals(""))
		    		 cid = "1";
		    	 it.putExtra("contid", cid);
		    	 it.putExtra("reply_string", String.format("%s%s", appData.setting_ais, "@"));
		 		 AlbumFileSwipeActivity.this.startActivity(it);					 
		 		 
		 		// After opening the list, the counter shows the plain count again and the file's
		 		// latest reply date is stored under the same key LoadImages reads, so the red "N"
		 		// marker goes away until a newer reply date arrives.
		 		mtv_comment.setText(appData.albums.get(folder_position).files.get(mSwipeView.getCurrentPage()).reply_info_cnt);
		        Log.d(TAG,"[setAppPrefs] ="+String.format("%s_contid_%d_%s", appData.setting_ais,folder_position,cid));
		 		 GlobalFunctions.setAppPrefs(mContext, String.format("%s_contid_%d_%s", appData.setting_ais,folder_position,cid), appData.albums.get(folder_position).files.get(mSwipeView.getCurrentPage()).reply_info_date);
			}
		});

		mtv_comment = (TextView)findViewById(R.id.tv_comment);
		
		
		 mbtnSNS = (Button)findViewById(R.id.sns);
		 mbtnSNS.setOnClickListener(new View.OnClickListener(){
	    		public void onClick(View v){
					
	    				// Instrumentation.sendKeyDownUpSync cannot run on the main thread, so the
	    				// synthetic MENU key press is sent from a new thread; it opens the options
	    				// menu built in onCreateOptionsMenu.
	    				Thread thread = new Thread(new Runnable() {
		    				public void run() {
									Instrumentation instrumentation = new Instrumentation();
									instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
		    				}
	    				});
	    				thread.start();
	    		}
	    	    });		
		 
		
		mPage = (TextView)findViewById(R.id.page);
		// Shows the 1-based page over the total; starting at file_position 2 in a folder of 10
		// gives "3/10".
		mPage.setText((file_position+1)+"/"+total_page_size);
		
		
		mbtnSlideShow = (Button)findViewById(R.id.slideshow);
		 // - BUTTON EVENT
		mbtnSlideShow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();	

				Intent intentSend = new Intent(mContext, SlideShow.class);

				// Every file in the folder becomes a full path under appData.dir(), and the
				// current page is passed as the slideshow's starting offset.
				String[] imagefiles = new String[total_page_size];
			    for (int n = 0; n < total_page_size; n++) 
			    {
			    	imagefiles[n] = appData.dir() + appData.albums.get(folder_position).files.get(n).name;
			    }	
			    intentSend.putExtra("image_files", imagefiles);
			    intentSend.putExtra("page_offset", mSwipeView.getCurrentPage());
				
				startActivity(intentSend);
			}
		});		
	      
      mAdView = (AdView)findViewById(R.id.adview);
      // The ad view is hidden only when the setting is exactly the text "false"; any other value
      // leaves it visible.
      if(appData.setting_adflag.equals("false")) mAdView.setVisibility(View.GONE);

        
        
    mSwipeView = (SwipeView) findViewById(R.id.swipeview);
	
    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Pages start empty; SetASwipeChildView fills a page's image and caption only when LoadImages
    // needs it.
    for(int i=0; i<total_page_size; i++)
    {
    	ScrollView element =  (ScrollView) inflater.inflate(R.layout.album_file_swipe_scroll, null);
    	mSwipeView.addView(element);
    }

    
    mSwipeView.setSwipeListener(new SwipeViewListener());
	
    mSwipeView.scrollToPage(file_position);

    }

    /**
     * Created in onCreate with one null slot per page, so its length always matches
     * total_page_size.
     */
    ScrollView[] imagesLoaded = null;

    /**
     * Fills the page at index with its file's caption, and with a decoded image for pictures or a
     * thumbnail plus a play control for files whose mediatype is "movie" or "VDO", then returns
     * the page's ScrollView.
     */
    ScrollView SetASwipeChildView( final int index)
    {
	    ScrollView element = (ScrollView)mSwipeView.getChildContainer().getChildAt(index);		
	    ImageView image = (ImageView) element.findViewById(R.id.image);
	    TextView about = (TextView)element.findViewById(R.id.about);
	    TextView mPlay = (TextView)element.findViewById(R.id.play);
	    
	    // The play listeners read the page index back from this tag to find the file's entry.
	    mPlay.setTag(index);
	    
	    if(appData.albums.get(folder_position).files.get(index).mediatype.equals("movie") ||
	    		appData.albums.get(folder_position).files.get(index).mediatype.equals("VDO"))
	    {
		    // this video button, make onClickEvent
		    // and saving video file and play with 3dpthrd player
	    	GlobalFunctions.setBitmapFromFile(image, appData.dir() + appData.albums.get(folder_position).files.get(index).thumbnail, 1);

		    mPlay.setVisibility(View.VISIBLE);
		    
		    
		    mPlay.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					Integer i = (Integer) v.getTag();

		    		// The local video path replaces the image extension with .dat, so "clip.jpg"
		    		// maps to "clip.dat" in appData.dir(); a long press offers to delete that file
		    		// only if it exists.
		    		String localfile = appData.dir() + appData.albums.get(folder_position).files.get(i).name.replaceAll("\\.png|\\.gif|\\.jpg", "\\.dat");
		    		Log.d(TAG,"[onItemLongClick]afile="+localfile);    		
		    		final File mediafile = new File(localfile);
		    		if(mediafile.exists())
		    		{
		    				    				
		    			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		    			alert.setTitle("Confirm");
		    			alert.setMessage("Do you want delete Video file?");
		    			alert.setPositiveButton("Delete", new Dialog.OnClickListener(){
		    					public void onClick(DialogInterface dialog, int whichButton ){
		    						Log.d(TAG,"file deleted ="+mediafile.getAbsolutePath());
		    						mediafile.delete();
		    						Toast.makeText(mContext, "File deleted",Toast.LENGTH_SHORT).show();
		    					}
		    			});
		    			alert.setNegativeButton("Cancel", new Dialog.OnClickListener(){
		    					public void onClick(DialogInterface dialog, int whichButton){
		    					}
		    			});
		    			alert.show();
		    		}				
					return false;
				}
		    });
		    
		    // - ALBUM MOVIE SHORT CLICK
		    mPlay.setOnClickListener(new View.OnClickListener()
		{
				public void onClick(View v)
				{
					Integer i = (Integer) v.getTag();

		    		final String localfile = appData.dir() + appData.albums.get(folder_position).files.get(i).name.replaceAll("\\.png|\\.gif|\\.jpg", "\\.dat");
		    		final String remotefile = appData.albums.get(folder_position).files.get(i).url;
					final File mediafile = new File(localfile);
		    		// The file's size field must parse as an int; a non-numeric value throws
		    		// NumberFormatException inside the click handler.
		    		int mediasize = Integer.parseInt(appData.albums.get(folder_position).files.get(i.intValue()).size);

		    		// A local copy is played only when it is at least the expected size, so a
		    		// shorter, partly written file leads to the download dialog instead.
		    		if(mediafile.exists() && mediafile.length()>=mediasize)
		    		{
		    				    	     			
					
		    			Intent tostart = new Intent(Intent.ACTION_VIEW);
		    			tostart.setDataAndType(Uri.fromFile(mediafile), "video/*");	
		    			startActivity(tostart);
		    		}
		    		else
		    		{
		    			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		    			alert.setTitle("Download and Play");
		    			alert.setMessage("Downloading can't be interrupted.\nRecommanded to use WI-FI");
		    			alert.setPositiveButton("Download", new Dialog.OnClickListener(){
		    					public void onClick(DialogInterface dialog, int whichButton ){
		    						// The session key and data from the default shared preferences
		    						// are passed to the download together with a WebView user
		    						// agent; both default to empty strings.
		    						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		    			      		String sesskey = pref.getString("BINDAPP_pref_session_key", "");
		    			      		String sessdata = pref.getString("BINDAPP_pref_session_data", "");
		    			      		
		    						GlobalFunctions.DownloadVideoFile dnrun = new GlobalFunctions.DownloadVideoFile(mContext, "Download", "Start to download video\nWait for a moment...", remotefile, localfile, new WebView(mContext).getSettings().getUserAgentString(), sesskey, sessdata);
		    						
		    						dnrun.setOnPostExecuter(new GlobalFunctions.DownloadVideoFile.OnPostExecuter(){
		    								@Override
		    								public void onSuccess(String... params) {
		    									File mediafile = new File(params[0]);
						    			    	Intent tostart = new Intent(Intent.ACTION_VIEW);
						    			    	tostart.setDataAndType(Uri.fromFile(mediafile), "video/*");	
						    			    	mContext.startActivity(tostart);
		    								}					    								
		    								@Override
		    								public void onFailure(String... params) {
		    									// On failure the partly downloaded file at params[0]
		    									// is deleted, so the size check above does not later
		    									// find it.
		    									File mediafile = new File(params[0]);
					    		        		mediafile.delete();
		    								}					    								
		    						});
		    						dnrun.execute();
		    					}
		    			});
		    			alert.setNegativeButton("Cancel", new Dialog.OnClickListener(){
		    					public void onClick(DialogInterface dialog, int which){
		    					}
		    			});
		    			alert.show();
		    		}				
		    	}
		    });
		}
	    else
	    {
	    	// Images are decoded through setImageViewDecodeStream; only videos use the thumbnail
	    	// and the play control.
	    	mPlay.setVisibility(View.GONE);
	    	setImageViewDecodeStream(image, appData.dir() + appData.albums.get(folder_position).files.get(index).name);
	    }
	    about.setText(appData.albums.get(folder_position).files.get(index).caption);		
	    Log.d(TAG,"about="+appData.albums.get(folder_position).files.get(index).caption);					
	    return element;
    }
    /**
     * Decodes the image stored at path, without its extension, through GlobalFunctions.aesDecode,
     * first reading only its bounds and then decoding it downsampled to about the screen size; if
     * the decoder returns null the view is left unchanged.
     */
    private void setImageViewDecodeStream(ImageView iv, String path)
    {
    	Log.d(TAG,"setImageViewDecodeStream() file="+path);
    	// The stored file has no image extension, so "a.jpg" is read from "a".
    	String bfile = path.replaceAll("\\.png|\\.gif|\\.jpg", "");

		InputStream is = GlobalFunctions.aesDecode(GlobalOptions.aeskey, bfile);
		if(is!=null)
		{
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight()/2;    	
			// The target size is the larger of the screen width and half the screen height; on a
			// 480x800 display that is max(480, 400) = 480.
			int minImageSize = Math.max(width, height);
	    
			//2단계 - 이미지 읽이 크기를 줄이기 위한 순서 - 생성한 인풋스트림으로 바로 사용하지 않음.
		    //비트맵 정도만 얻어오는 부분. 
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true; //비트맵 패스토리 옵션의 inJustDecodeBounds에 true를 썼으므로 이미지를 만들지 않고 비트맵 정보만 얻어오게 된다                          
			BitmapFactory.decodeStream(is, null, o);

			//구한 비트맵 정보를 이용해 원하는 크기 비율에 맞게 커진다.
			int scale = 1;
			// Picks a power-of-two sample size close to target/largest side; for a 1920x1080 image
			// and a 480 target, log(480/1920)/log(0.5) = 2, so scale = 4 and the bitmap decodes at
			// 480x270. A 1000 px image gives about 1.06, which rounds to 1, so scale = 2.
			if (o.outHeight > minImageSize || o.outWidth > minImageSize) 
			{
			    scale = (int)Math.pow(2, (int) Math.round(Math.log(minImageSize / 
			       (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			// the first stream was consumed by the bounds pass, so decode again
			InputStream is2 = GlobalFunctions.aesDecode(GlobalOptions.aeskey, bfile);

		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize = scale; 

		    Log.d(TAG,"setImageViewDecodeStream() w="+o.outWidth+" h="+o.outHeight+" o2.inSampleSize="+o2.inSampleSize);


		    Bitmap bitmap = BitmapFactory.decodeStream(is2, null, o2);
		  
			iv.setImageBitmap(bitmap);
		}
    }
    
    void RecycleASwipeChildView(int index)
    {
    	ScrollView scroll = (ScrollView)mSwipeView.getChildContainer().getChildAt(index);
    	ImageView image = (ImageView) scroll.findViewById(R.id.image);
 		
    	// getDrawable returns null when nothing was set. Recycling frees the pixels, so the view
    	// lets go of this bitmap first and never draws it afterwards.
    	BitmapDrawable bd = (BitmapDrawable) image.getDrawable();
    	image.setImageDrawable(null);
		if (bd!=null) 
		{
		    bd.getBitmap().recycle();
		}
    } 
	/**
	 * Sets the comment counter for nowPage, then makes sure nowPage and its two neighbours hold
	 * content and frees every other loaded page, so no more than three bitmaps stay decoded.
	 */
	void LoadImages(int nowPage)
	{				
 		int prevPage = nowPage-1;
 		int nextPage = nowPage+1;
		Log.d(TAG,"LoadImages nowPage="+nowPage);
		
		// THIS FUNCTION CHECK REPLY CNT & MAKE RED TEXT COLOR (COMMENT NEW!) 
		mtv_comment.setTextColor(Color.WHITE);
		// The counter shows the file's reply count; a count of "0" skips the new-reply check.
		mtv_comment.setText(appData.albums.get(folder_position).files.get(nowPage).reply_info_cnt);
		if(!mtv_comment.getText().toString().equals("0"))
		{
			String cid = String.format("%d", nowPage+1);
		    Log.d(TAG,String.format("[getAppPrefs] %s_contid_%d_%s", appData.setting_ais,folder_position,cid));
			if(!cid.equals(""))
			{
				// The stored reply date for key "<ais>_contid_<zero-based folder>_<1-based page>"
				// and the file's reply_info_date must both parse as ints; a newer current date
				// turns the counter into a red "N".
				int beforedate = Integer.parseInt(GlobalFunctions.getAppPrefs(mContext, String.format("%s_contid_%d_%s", appData.setting_ais,folder_position,cid)));
				Integer nowdate = Integer.parseInt(appData.albums.get(folder_position).files.get(nowPage).reply_info_date);
				Log.d(TAG,String.format("cid=%s before(%d) now(%d)", cid, beforedate, nowdate));
				if(nowdate > beforedate)
				{
					mtv_comment.setText("N");
					mtv_comment.setTextColor(Color.RED);
				}
			}
		}

		
		
    	// prevPage is -1 on the first page, so the check skips it; nextPage equals total_page_size
    	// on the last page and is skipped the same way.
    	if(prevPage>=0 && imagesLoaded[prevPage] == null)
    		imagesLoaded[prevPage] = SetASwipeChildView(prevPage);

		// THIS FUNCTION FOR MEMORY RECYCLE WHEN PAGE CHANGED BY TOUCH MOTION
    	if(nowPage>=0 && nowPage<total_page_size && imagesLoaded[nowPage] == null)
    	{
    		imagesLoaded[nowPage] = SetASwipeChildView(nowPage);
    	}

    	if(nextPage<total_page_size && imagesLoaded[nextPage] == null)
    	{
    		imagesLoaded[nextPage] = SetASwipeChildView(nextPage);
    	}
    	
    	// For nowPage 5 the pages kept are 4, 5 and 6; any other filled slot, such as 3 after
    	// swiping forward, is recycled and set to null so it reloads if it comes back into the
    	// window.
    	for(int i=0;i<imagesLoaded.length;i++)
    	{
    		if(imagesLoaded[i] != null && (i!=prevPage&&i!=nowPage&&i!=nextPage))
    		{
    			Log.d(TAG,"[RecycleASwipeChildView req]LoadImages nowPage="+nowPage);
    			// The page's bitmap is freed along with its slot.
    			RecycleASwipeChildView(i);
    			imagesLoaded[i] = null;
    		}
    	}
	}

    /**
     * Adds two menu items with ids 0 and 1, which onOptionsItemSelected uses to tell the two share
     * actions apart.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	menu.add(0,0,0,null); 
        menu.add(0,1,1,null);

      	menu.getItem(0).setIcon(R.drawable.btn_twitter_nor);
      	menu.getItem(0).setTitle("Twitter");
    	menu.getItem(1).setIcon(R.drawable.btn_mail_nor);
        menu.getItem(1).setTitle("Email"); 	
    	return super.onCreateOptionsMenu(menu);
    } 
    
    /**
     * Both share actions refuse videos and files whose share flag is "off", with a toast in each
     * case; the current page decides which file is shared.
     */
    public boolean onOptionsItemSelected (MenuItem item)
    {
    	Intent intent = null;    	
        switch(item.getItemId())
        {
            case 0: // tweeter select
            {
            	if(!appData.albums.get(folder_position).files.get(mSwipeView.getCurrentPage()).mediatype.equals("movie")
            		&&
            		!appData.albums.get(folder_position).files.get(mSwipeView.getCurrentPage()).mediatype.equals("VDO"))
            	{
		    		if(appData.albums.get(folder_position).files.get(mSwipeView.getCurrentPage()).share.equals("off"))
		    		{
		    			Toast.makeText(mContext, "Non-shareable image", Toast.LENGTH_SHORT).show();
		    			break;
		    		}

            		intent = new Intent();
		    		intent = new Intent(mContext, AlbumTwitterActivity.class);
		    		intent.putExtra("folder_position",folder_position);
		    		intent.putExtra("file_position", mSwipeView.getCurrentPage());
		    		startActivity(intent);    			
            	}
            	else
            		Toast.makeText(mContext, "Video is non-shareable", Toast.LENGTH_SHORT).show();


                break;
            }
            
            case 1: // mailto:eamil select
            {
            	if(!appData.albums.get(folder_position).files.get(mSwipeView.getCurrentPage()).mediatype.equals("movie")
                    		&&
                    		!appData.albums.get(folder_position).files.get(mSwipeView.getCurrentPage()).mediatype.equals("VDO"))
            	{
		    		if(appData.albums.get(folder_position).files.get(mSwipeView.getCurrentPage()).share.equals("off"))
		    		{
		    			Toast.makeText(mContext, "Non-shareable image", Toast.LENGTH_SHORT).show();
		    			break;
		    		}
		    		
                    String title = appData.appinfo_authordesc;
                    String body = "From BindApp";            
			        intent = new Intent(Intent.ACTION_SEND);
	                intent.setType("image/jpge");
	                // Among the activities that accept the send intent, the loop keeps the last
	                // one whose package ends in ".gm" or whose class name contains the checked
	                // text; if none matches, the intent stays implicit and the system chooses.
	                List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
	                ResolveInfo best = null;
	                
	                for(ResolveInfo info : matches)
	                     if(                    		 
	                      info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
	                    		 best = info;
	                
	                if(best != null) {
	                 intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
	                }
	                
	                intent.putExtra(Intent.EXTRA_SUBJECT, title);
	                String filename = appData.dir() + appData.albums.get(folder_position).files.get(mSwipeView.getCurrentPage()).name;
	                Uri linkinfo = Uri.parse("file://" + filename);
	                intent.putExtra(Intent.EXTRA_STREAM, linkinfo);
	                intent.putExtra(Intent.EXTRA_TEXT, body);
	                startActivity(intent);      			
            	}
            	else
            		Toast.makeText(mContext, "Video is non-shareable", Toast.LENGTH_SHORT).show();
                break;
            }
            
        }
        super.onOptionsItemSelected(item);
        return false;
    }    
    
  
    /**
     * Page changes load the new three-page window and update the "page/total" counter; single and
     * double taps do nothing.
     */
    private class SwipeViewListener implements SwipeView.SwipeListener
    {
		@Override
		public void onSingleClicked(int x, int y) {
		}
		@Override
		public void onDoubleClicked(int x, int y) {
		}

		@Override
		public void onPageChanged(int oldpage, int newpage) {
			LoadImages(newpage);
			mPage.setText((newpage+1)+"/"+total_page_size);
		}
    }

    /**
     * Does the same page-change work as SwipeViewListener through the OnPageChangedListener
     * interface.
     */
    private class SwipeImageLoader implements SwipeView.OnPageChangedListener
    {
		@Override
		public void onPageChanged(int oldPage, int newPage) {
			LoadImages(newPage);
			mPage.setText((newPage+1)+"/"+total_page_size);
		}
    }


    @Override
    protected void onStart() 
    {
        super.onStart();
        Log.d(TAG,"onStart()");
        
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        Log.d(TAG,"onResume()");
        
        
 	    // The thread is built and started from a posted runnable on the main thread, and the
 	    // WebView user agent is read there too; the folder comes from the intent, which defaults
 	    // to 1 here rather than 0.
 	    mHandler.post(new Runnable(){
                         @Override
                         public void run()
                         {   
                        	 httpReqAppContentsCommentList(mContext, appData.setting_ais, "1", getIntent().getIntExtra("folder_position", 1),mFirstflag).start();
                         }
               });        

    }

    /**
     * Returns an unstarted thread that fetches the comment-count XML for one folder and posts
     * every UI change back to mHandler; its folder_position parameter hides the field of the same
     * name.
     */
    private Thread httpReqAppContentsCommentList(final Context c, final String ais, final String commenttype, final int folder_position, final boolean firstflag)
    {
       // The user agent is read from a WebView here, on the main thread, before the thread starts.
       final String agent = new WebView(c).getSettings().getUserAgentString();
       return new Thread()
             {
                   // The inner Runnable is called directly with run(), so all of its work happens
                   // on this thread and not on another one.
                   public void run()
                   {
                       // The network fetch runs on this thread; the dialog, toasts, counts and
                       // pages are posted to mHandler, the main thread's.
                       new Runnable() 
                         {
                               @Override
                               public void run()
                               {
                            	   
                                 try
                                 {
                                     // - 'CONN' DIALOG ON
                                	 mHandler.post(new Runnable() { @Override	public void run() { showDialog(222); Log.d(TAG, "CustomProgressShowDialog() called"); }});
                                     // Builds "<reply_info>/<ais>/<commenttype>/<folder+1>/count";
                                     // folder 0 is requested as 1.
                                     String url = String.format("%s/%s/%s/%d/count", GlobalOptions.reply_info,ais, commenttype, folder_position+1);
                          			    Log.d(TAG,url);
                                     // - NETWORK COMMU [INFO]
                                     final String xml = GlobalFunctions.getData(url, agent, c);

                                     // - DIALOG OFF (it throws when the activity was destroyed while the request ran)
                                     mHandler.post(new Runnable() { @Override	public void run() { try { dismissDialog(222); } catch (IllegalArgumentException e) {} }});

                                     // An empty response counts as a failed request and only shows
                                     // a toast, but the LoadImages post below still runs.
                                     if("".equals(xml))
                                     {
                                    	 Log.e(TAG,"query failed");
                                         mHandler.post(new Runnable(){
                                                 @Override
                                                 public void run(){
                                                         Toast.makeText(c, "connect timeout!", Toast.LENGTH_SHORT).show();
                                                 }
                                         });
                                     }
                                     else
                                     {
                                         mHandler.post(new Runnable(){
                                             @Override
                                             public void run(){
                                            		 
                                            		 String rlt = GlobalFunctions.getXmlResultCode(xml);
                                                     // Characters 5 and 6 of the result code select the
                                                     // branch: "00" applies the counts, "01" changes
                                                     // nothing, and any other value shows the server's
                                                     // message.
                                                     if (rlt.substring(5, 7).equals("00") == true) 
                                                     {
                                                    	 ReplyInfo ri = new ReplyInfo(xml);
                                                    	 for(int i=0;i<ri.getmItem().size();i++)
                                                    	 {
                                                    		 if(!ri.getmItem().get(i).reply_content_uid.equals(""))
                                                    		 {
                                                    			 // reply_content_uid is the file's 1-based position,
                                                    			 // so uid "3" updates files.get(2); a uid larger than
                                                    			 // the file count throws inside this posted runnable.
                                                    			 int idx = Integer.parseInt(ri.getmItem().get(i).reply_content_uid);
                                                    			 appData.albums.get(folder_position).files.get(idx-1).reply_info_reply_content_uid = ri.getmItem().get(i).reply_content_uid;
                                                    			 appData.albums.get(folder_position).files.get(idx-1).reply_info_cnt = ri.getmItem().get(i).cnt;
                                                    			 appData.albums.get(folder_position).files.get(idx-1).reply_info_date = ri.getmItem().get(i).reply_date;
                                                    		 }
                                                    	 }                                                    	 
                                                     }
                                                     else if(rlt.substring(5, 7).equals("01"))
                                                    	 ;
                                                     else 
                                                     {
                                                    	 String msg = GlobalFunctions.getXmlResultMessage(xml);
                                                    	 Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
                                                     }
                                                     
                                                     // On the first response the counter is left as
                                                     // LoadImages sets it; on later ones it only rises to
                                                     // a larger count, and an "N" marker is never
                                                     // replaced.
                                                     if(firstflag)
                                                     {
                                                    	mFirstflag = false;
                                                     }
                                                     else if(!mtv_comment.getText().toString().equals("N"))
                                                     {
                                                         Integer newcnt = Integer.parseInt(appData.albums.get(folder_position).files.get(mSwipeView.getCurrentPage()).reply_info_cnt);
                                                         int oldcnt = Integer.parseInt(mtv_comment.getText().toString());
                                                         if(oldcnt < newcnt)
                                                         {
                                                             mtv_comment.setText(newcnt.toString());
                                                         }
                                                     }
                                             }
                                         });
                                 }
                                     
                                     // mHandler runs posts in order, so this LoadImages call comes
                                     // after the counts above have been written and the counter
                                     // reads the new data.
                                     mHandler.post(new Runnable()
                                     {
                                         @Override
                                         public void run() {
                                        	 LoadImages(mSwipeView.getCurrentPage());
                                         	 }
                                     });                                     
                                 }
                                 catch(Exception e)
                                 {
                                     Log.e(TAG, "error :"+e.toString());
                                 }
                               }
                               
                         }.run();
                   }
             };
   }      
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 222:
				// Dialog 222 is the cancelable progress spinner shown while the count request
				// runs.
				dialog = new Dialog(mContext, R.style.CustomHourGlass);
				dialog.addContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				dialog.setCancelable(true);
			break;
			}
		return dialog;
	}       
    
    
    @Override
    protected void onStop() 
    {
        super.onStop();
        Log.d(TAG,"onStop()");
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        Log.d(TAG,"onDestroy()");
        // Runs on every destroy, so files cached by any screen of the app are removed.
        clearApplicationCache(null);
    }

    /**
     * Deletes every file under the given directory, or under the app cache directory when dir is
     * null, and recurses into subdirectories; the directories themselves are kept.
     */
    private void clearApplicationCache(java.io.File dir){
        if(dir==null)
            dir = getCacheDir();
        if(dir==null)
            return;
        java.io.File[] children = dir.listFiles();
        try{
            // If listFiles returns null the loop throws, and the catch below ends the call without
            // error.
            for(int i=0;i<children.length;i++)
            if(children[i].isDirectory())
                clearApplicationCache(children[i]);
            else children[i].delete();
        }
        catch(Exception e){}
    }

  
}
