/*
 * Shows the files of one magazine as swipe pages, starting at the file passed in the intent, and
 * lets the user share or play them. onCreate inflates one empty ScrollView element per file into
 * the swipe view. LoadImages then fills the current page and its two neighbours on demand,
 * recording filled pages in imagesLoaded so each is built once. A movie page's play label calls
 * runDownloadPlay, which opens a local copy in a video viewer or first fetches it with the
 * DownloadFile task while mProgressdialog shows byte progress. Title-bar buttons and the options
 * menu open sharing pages or an email with the file attached.
 */
package com.galvalor.magazine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.AppData;
import com.galvalor.GlobalFunctions;
import com.galvalor.album.ais00000002604.R;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import uk.co.valvavio.android.tools.ui.PageControl;
import uk.co.valvavio.android.tools.ui.SwipeView;

public class MagazineDetailActivity extends Activity {
	static final String TAG = "MagazineDetailActivity";
	AppData appData;
	
	//***********************************************************************************************
	// layout widgets
	//***********************************************************************************************
	RelativeLayout mContainer;
	RelativeLayout mTitleBar;
	TextView mTitle;
	TextView mInfo;
	SwipeView mSwipeView;
	PageControl mPageControl;
	AdView mAdView;
	Button mPrev;
	Button mReplay;
	Button mTwitter;
	Button mFacebook;
	Button mMetoday;
	Button mKakao;
	Button mCopy;

	//***********************************************************************************************
	// variables 
	//***********************************************************************************************
	ProgressDialog mProgressdialog = null;
	/**
	 * The running download task; the dialog's cancel and dismiss listeners reach it through this
	 * field, which is assigned before the task starts.
	 */
	DownloadFile DownloadFile = null;
	/**
	 * Content length reported by the server for the last download, written in doInBackground and
	 * compared with the byte count in onPostExecute; it is -1 when the server gives no length.
	 */
	Long totalFileSize = 0L;
	Context mContext = null;
	/**
	 * Number of files in the magazine, and so the number of pages; it bounds the indexes
	 * LoadImages uses.
	 */
	int total_page_size = 1;
	/**
	 * One flag per page, true once LoadImages has set that page's image, caption and play label;
	 * flags are never cleared, so a page is built at most once per activity.
	 */
	boolean[] imagesLoaded = null;

	int folder_position;
	int file_position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.magazine_detail);

		mContext = this;
		appData = new AppData();
		// Both extras default to 0, so an intent without them opens the first file of the first
		// magazine.
		folder_position = getIntent().getIntExtra("folder_position", 0);
		file_position = getIntent().getIntExtra("file_position", 0);
		Log.d(TAG, "folder_position="+folder_position+" file_position="+file_position);

		//
		// init layout widgets
		//
		total_page_size = appData.magazines.get(folder_position).files.size();
		Log.d(TAG, "total_page_size="+total_page_size);
		// The loop restates Java's default of false for a new boolean array.
		imagesLoaded = new boolean[total_page_size];
		for ( int i=0; i<imagesLoaded.length; i++ )
			imagesLoaded[i] = false;
		mContainer = (RelativeLayout) findViewById(R.id.Container);
		mTitleBar = (RelativeLayout) findViewById(R.id.titlebar);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(appData.magazines.get(folder_position).title);
		mPrev = (Button) findViewById(R.id.prev);
		mPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTwitter = (Button) findViewById(R.id.twitter);
		mTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		Intent intent = new Intent();
	    		intent.setAction(Intent.ACTION_VIEW);
	    		intent.addCategory(Intent.CATEGORY_BROWSABLE);
	    		// Opens the status URL with a fixed text; the shown file is not included.
	    		intent.setData(Uri.parse("http://twitter.com/home?status="+"내용"));
	            startActivity(intent);
			}
		});
		mFacebook = (Button) findViewById(R.id.facebook);
		mFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Unlike the Twitter and me2day buttons, this passes the current page's file url,
				// so it depends on the page index matching the file index.
				intent.setData(Uri.parse("http://www.facebook.com/sharer.php?u="+appData.magazines.get(folder_position).files.get(mSwipeView.getCurrentPage()).url+"&t="+"내용"));
				startActivity(intent);	        
			}
		});
		mMetoday = (Button) findViewById(R.id.metoday);
		mMetoday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse("http://me2day.net/posts/new?new_post[body]="+"내용"));
				startActivity(intent);
			}
		});
		mKakao = (Button) findViewById(R.id.kakao);
		mKakao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		mCopy = (Button) findViewById(R.id.copy);
		mCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(mContext, "클립보드에 복사되었습니다.", Toast.LENGTH_SHORT).show();
			}
		});
		mAdView = (AdView) findViewById(R.id.adview);
		if ( appData.setting_adflag.equals("false") )
			mAdView.setVisibility(View.GONE);
		
		mSwipeView = (SwipeView) findViewById(R.id.swipeview);
		mPageControl = (PageControl) findViewById(R.id.pagecontrol);
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Elements are added empty and in file order, so child i of the swipe view's container is
		// the page for file i; LoadImages looks pages up by this index.
		for ( int i=0; i<total_page_size; i++ ) {
			ScrollView element = (ScrollView)inflater.inflate(R.layout.magazine_detail_element, null);
			mSwipeView.addView(element);
		}
		mSwipeView.setOnPageChangedListener(new SwipeView.OnPageChangedListener() {
			@Override
			public void onPageChanged(int oldPage, int newPage) {
				// Each page change fills the new page and its neighbours, so a page is usually
				// ready before the user swipes onto it.
				LoadImages(newPage);
			}
		});
		mSwipeView.setPageControl(mPageControl);
		mSwipeView.scrollToPage(file_position);
		// The starting page is filled directly, so it shows content whether or not scrolling to it
		// fires the page-change listener.
		LoadImages(file_position);
	}
	
	
	/**
	 * Fills up to three pages, nowPage-1, nowPage and nowPage+1, skipping any already flagged in
	 * imagesLoaded or past the ends when nowPage is a valid page. For 5 files and nowPage 0, page
	 * -1 is skipped and pages 0 and 1 are filled; for nowPage 4, pages 3 and 4 are filled and 5 is
	 * skipped. With no files, all three checks fail and nothing is touched. The three blocks
	 * differ only in the index they use.
	 */
	void LoadImages(int nowPage) {
		ImageView image; 
		TextView about;
		TextView mPlay;
		ScrollView element;
		
		int prevPage = nowPage - 1;
		int nextPage = nowPage + 1;
		
		if ( prevPage  >= 0 && !imagesLoaded[prevPage]) {
			element = (ScrollView) mSwipeView.getChildContainer().getChildAt(prevPage);
			image = (ImageView) element.findViewById(R.id.image);
			about = (TextView) element.findViewById(R.id.about);
			mPlay = (TextView) element.findViewById(R.id.play);
			// The page index is stored on the play label so the click listener reads which file to
			// play from the clicked view instead of from this method's locals.
			mPlay.setTag(prevPage);
			// Movies and pictures both show the thumbnail; only a movie gets a visible play label
			// wired to runDownloadPlay with the file's url and its local path under appData.dir().
			if ( appData.magazines.get(folder_position).files.get(prevPage).mediatype.equals("movie") ) {
				GlobalFunctions.setBitmapFromFile(image, appData.dir()+appData.magazines.get(folder_position).files.get(prevPage).thumbnail, 1);
				mPlay.setVisibility(View.VISIBLE);
				mPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Integer i = (Integer) v.getTag();
						runDownloadPlay(appData.magazines.get(folder_position).files.get(i).url, appData.dir()+appData.magazines.get(folder_position).files.get(i).name);
					}	
				});
			} else {
				GlobalFunctions.setBitmapFromFile(image, appData.dir()+appData.magazines.get(folder_position).files.get(prevPage).thumbnail, 1);   
				mPlay.setVisibility(View.GONE);
			}
			about.setText(appData.magazines.get(folder_position).files.get(prevPage).caption);
			// Set only after the page is filled, so a later call for the same page skips it.
			imagesLoaded[prevPage] = true;
		}
		
		if ( nowPage  >= 0 && nowPage<total_page_size && !imagesLoaded[nowPage]) {
			element = (ScrollView) mSwipeView.getChildContainer().getChildAt(nowPage);
			image = (ImageView) element.findViewById(R.id.image);
			about = (TextView) element.findViewById(R.id.about);
			mPlay = (TextView) element.findViewById(R.id.play);
			mPlay.setTag(nowPage);
			if ( appData.magazines.get(folder_position).files.get(nowPage).mediatype.equals("movie") ) {
				GlobalFunctions.setBitmapFromFile(image, appData.dir()+appData.magazines.get(folder_position).files.get(nowPage).thumbnail, 1);
				mPlay.setVisibility(View.VISIBLE);
				mPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Integer i = (Integer) v.getTag();
						runDownloadPlay(appData.magazines.get(folder_position).files.get(i).url, appData.dir()+appData.magazines.get(folder_position).files.get(i).name);
					}	
				});
			} else {
				GlobalFunctions.setBitmapFromFile(image, appData.dir()+appData.magazines.get(folder_position).files.get(nowPage).thumbnail, 1);   
				mPlay.setVisibility(View.GONE);
			}
			about.setText(appData.magazines.get(folder_position).files.get(nowPage).caption);
			imagesLoaded[nowPage] = true;
		}
		
		if ( nextPage<total_page_size && !imagesLoaded[nextPage]) {
			element = (ScrollView) mSwipeView.getChildContainer().getChildAt(nextPage);
			image = (ImageView) element.findViewById(R.id.image);
			about = (TextView) element.findViewById(R.id.about);
			mPlay = (TextView) element.findViewById(R.id.play);
			mPlay.setTag(nextPage);
			if ( appData.magazines.get(folder_position).files.get(nextPage).mediatype.equals("movie") ) {
				GlobalFunctions.setBitmapFromFile(image, appData.dir()+appData.magazines.get(folder_position).files.get(nextPage).thumbnail, 1);
				mPlay.setVisibility(View.VISIBLE);
				mPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Integer i = (Integer) v.getTag();
						runDownloadPlay(appData.magazines.get(folder_position).files.get(i).url, appData.dir()+appData.magazines.get(folder_position).files.get(i).name);
					}	
				});
			} else {
				GlobalFunctions.setBitmapFromFile(image, appData.dir()+appData.magazines.get(folder_position).files.get(nextPage).thumbnail, 1);   
				mPlay.setVisibility(View.GONE);
			}
			about.setText(appData.magazines.get(folder_position).files.get(nextPage).caption);
			imagesLoaded[nextPage] = true;
		}

		return;
	}

	/**
	 * Plays localfile at once when it exists and is larger than 256*1024 = 262,144 bytes; a
	 * missing or smaller file, such as a 100,000-byte partial copy, is downloaded again from
	 * remotefile and played when the task finishes.
	 */
	public void runDownloadPlay(String remotefile, String localfile) {
		Log.d(TAG, "remotefile="+remotefile+" localfile="+localfile);
		File mediafile = new File(localfile);
		if ( mediafile.exists() && mediafile.length()> 256*1024 ) {
			Intent tostart = new Intent(android.content.Intent.ACTION_VIEW); 
			tostart.setDataAndType(Uri.fromFile(mediafile), "video/*"); 
			startActivity(tostart);
		} else {
			mProgressdialog = new ProgressDialog(mContext);
			mProgressdialog.setTitle("Download");
			mProgressdialog.setMessage("Start to download video. Wait for a moment...");
			mProgressdialog.setIndeterminate(false);
			// The user cannot cancel the dialog, so it closes through the dismiss call in
			// onPostExecute.
			mProgressdialog.setCancelable(false);
			// This maximum of 100 holds only until doInBackground replaces it with the content
			// length, after which progress is counted in bytes.
			mProgressdialog.setMax(100);
			mProgressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressdialog.show();
			mProgressdialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					DownloadFile.cancel(true);
				}
			});
			mProgressdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The only dismiss call here is in onPostExecute, after the task has finished,
					// when cancel no longer affects it.
					DownloadFile.cancel(true);
				}
			});

			DownloadFile = new DownloadFile();
			// Parameters go in the order doInBackground reads them: the remote url first, then the
			// local path.
			DownloadFile.execute(remotefile, localfile);
			Toast.makeText(mContext, "파일이 다운로드 되어 있지 않습니다", Toast.LENGTH_SHORT).show();
		}
		return;
	}


	//*******************************************************************************
	// Magazine Download Handler
	//*******************************************************************************
	public class DownloadFile extends AsyncTask<String, Integer, Long> {
		/**
		 * Kept from the execute parameters so onPostExecute can open or delete the same local
		 * file.
		 */
		String remotefile = null;
		String localfile = null;
		@Override
		protected Long doInBackground(String... params) {
			// Returns the bytes written. A malformed URL or an IOException returns -1.
			Long downloadedSize = (long) 0;
			remotefile = params[0];
			localfile = params[1];

			try {
				Log.i(TAG, "remotefile="+remotefile+" localfile="+localfile);
				URL url = new URL(remotefile);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				// No output: a connection set to write would be sent as a POST.
				urlConnection.setDoOutput(false);
				urlConnection.connect();
				File downloadfile = new File(localfile);
				// Opening the output stream creates or truncates localfile before any data is
				// read.
				FileOutputStream fileOutput = new FileOutputStream(downloadfile);
				InputStream inputStream = urlConnection.getInputStream();
				totalFileSize = (long) (urlConnection.getContentLength());

				// Dividing by 1 leaves the value unchanged, so the dialog's maximum is the content
				// length in bytes, e.g. 1,048,576 for a 1 MiB file.
				mProgressdialog.setMax((int)(totalFileSize/1));
				byte[] buffer = new byte[4096];
				int bufferLength = 0;
				// Copies in chunks of up to 4096 bytes until read returns -1 at end of stream,
				// publishing the running total after each chunk; a 10,000-byte body gives progress
				// 4096, 8192 and then 10,000.
				while ((bufferLength = inputStream.read(buffer)) > 0 ) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					Log.i(TAG, "down downloadedSize="+downloadedSize+" totalSize="+totalFileSize);
					publishProgress((int)(downloadedSize/1)) ;
				}
				inputStream.close();
				fileOutput.close();
				return downloadedSize;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				downloadedSize = (long) -1;
			} catch (IOException e) {
				e.printStackTrace();
				downloadedSize = (long) -1;
			}
			return downloadedSize;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the main thread, setting both the activity's own progress value and the
			// dialog to the byte count.
			MagazineDetailActivity.this.setProgress(progress[0]);
			mProgressdialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Long result) {
			mProgressdialog.dismiss();
			// Success means the download ended without error and the bytes written reach the
			// advertised length (-1 when the server sent none). A failed download's partial file is
			// deleted, so it is not later taken for a complete one.
			if ( result >= 0 && result >= totalFileSize ) {
				// On success the downloaded file goes to a video viewer just as runDownloadPlay
				// does for a file already present.
				Toast.makeText(mContext, "업데이트 다운로드 완료.", Toast.LENGTH_LONG).show();

				File mediafile = new File(localfile);
				Intent tostart = new Intent(android.content.Intent.ACTION_VIEW); 
				tostart.setDataAndType(Uri.fromFile(mediafile), "video/*"); 
				startActivity(tostart);
			} else {
				new File(localfile).delete();
				Toast.makeText(mContext, "파일저장 오류로 다운로드 및 설치를 취소합니다.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Two items are added with ids 0 and 1 and no title, then given icons and titles by
		// position; onOptionsItemSelected switches on these ids.
		menu.add(0, 0, 0, null);
		menu.add(0, 1, 1, null);
		menu.getItem(0).setIcon(R.drawable.btn_twitter_nor);
		menu.getItem(0).setTitle("Twitter");
		menu.getItem(1).setIcon(R.drawable.btn_mail_nor);
		menu.getItem(1).setTitle("Email");
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both items refuse to share when the current page's file is a movie or its share field is
		// "off", showing a toast and doing nothing else.
		switch(item.getItemId()) {
		case 0:	
			if ( appData.magazines.get(folder_position).files.get(mSwipeView.getCurrentPage()).mediatype.equals("movie") ) { 
				Toast.makeText(mContext, "동영상은 공유할수 없습니다.", Toast.LENGTH_SHORT).show();
				break;
			}
			if ( appData.magazines.get(folder_position).files.get(mSwipeView.getCurrentPage()).share.equals("off")) {
				Toast.makeText(mContext, "공유할수 없는 이미지입니다.", Toast.LENGTH_SHORT).show();
				break;
			}
			// Shares on Twitter as the title bar's Twitter button does.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://twitter.com/home?status="+"내용"));
			intent.putExtra("folder_position", folder_position);
			intent.putExtra("file_position", mSwipeView.getCurrentPage());
			startActivity(intent);
			break;
		case 1:
			if ( appData.magazines.get(folder_position).files.get(mSwipeView.getCurrentPage()).mediatype.equals("movie") ) { 
				Toast.makeText(mContext, "동영상은 공유할수 없습니다.", Toast.LENGTH_SHORT).show();
				break;
			}
			if ( appData.magazines.get(folder_position).files.get(mSwipeView.getCurrentPage()).share.equals("off")) {
				Toast.makeText(mContext, "공유할수 없는 이미지입니다.", Toast.LENGTH_SHORT).show();
				break;
			}

			String title = "작가 "+appData.appinfo_authordesc+"가 앨범에서 뽑은 그림";
			String body = "BindApp 앨범에서 보내는 그림";
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/html");

			// prefer gmail when it is installed
			final PackageManager pm = getPackageManager();
			// Among activities that accept a text/html send, the last one whose package ends in
			// ".gm" or whose class name contains "gmail" is chosen; with no match the system picks
			// among all of them.
			List<ResolveInfo> matches = pm.queryIntentActivities(sendIntent, 0);
			ResolveInfo best = null;
			for(final ResolveInfo info : matches)
				if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
			if (best != null) sendIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);

			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title); 
			String filename = appData.dir()+appData.magazines.get(folder_position).files.get(mSwipeView.getCurrentPage()).name;
			// The attachment is a file: URI built from the same directory and file name used for
			// downloads.
			Uri linkinfo = Uri.parse("file://"+filename);
			sendIntent.putExtra(Intent.EXTRA_STREAM, linkinfo);  
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
			startActivity(sendIntent);
			break;
		}
		super.onOptionsItemSelected(item);
        // The result of super is ignored and false is returned for every item.
        return false;
	}

	

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	


	
}
