/*
 * Shows a paged list of comments for an app or content item named by intent extras, with
 * pull-to-refresh, load-more on scroll, writing, and deleting one's own comments.
 * httpReqCommentList fetches one page on a worker thread. It then parses the XML and, on the main
 * thread via mHandler, merges the page into mCommentList, rebinds the adapter and advances
 * mPageCount. Refresh, a successful write and a successful delete all clear mCommentList, reset
 * mPageCount to 1 and request again. The adapter's getView requests the next page when the last
 * row is drawn while mMoreFlag is set.
 */
package com.galvalor.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.previewer.ActAppLogin;
import com.galvalor.previewer.Common;
import com.galvalor.previewer.ViewWrapper;
import com.galvalor.previewer.classlist.CommentList;
import com.galvalor.previewer.classlist.ImageLoader;
import com.markupartist.android.widget.PullToRefreshListView;
import com.markupartist.android.widget.PullToRefreshListView.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActAppCommentList extends Activity {
	private final String TAG = "BINDAPP_ActAppCommentList";
	private SharedPreferences mPrefs;
	/**
	 * Created with the activity, so its posts run on the main thread; every dialog, toast and list
	 * change made from the worker threads goes through it.
	 */
	private Handler mHandler = new Handler();
	private PullToRefreshListView mlv_comment;
	private String agent;
	private Context mContext = this;
	/**
	 * Next page to request, starting at 1; reset to 1 whenever the list is reloaded.
	 */
	private int mPageCount = 1;
	/**
	 * Null until the first successful page; later pages append to its data list, which also backs
	 * the adapter.
	 */
	private CommentList mCommentList = null;
	private CommentListAdapter mCommentListAdapter = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actappcommentlist);
		Log.d(TAG, "onCreate invoked");
		
		GlobalOptions.mContext = this;
		// Stays canceled unless a comment is written successfully, which switches it to RESULT_OK
		// in onActivityResult.
		setResult(RESULT_CANCELED);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A WebView is built here only to read its default user agent, which is sent with the
		// requests.
		WebView wv = new WebView(mContext);
		WebSettings ws = wv.getSettings();
		agent = ws.getUserAgentString();

		init();
		addhook();
		// init has to run first, since the request thread and its callbacks use mlv_comment.
		httpReqCommentList(agent,mlv_comment,0).start();
	}
	
	/**
	 * Builds, but does not start, a thread that loads page mPageCount; pos is the row to reselect
	 * once the page is shown, and 0 leaves the selection alone.
	 */
	private Thread httpReqCommentList(final String agent, final PullToRefreshListView plv, final int pos){
		return new Thread(){
			@Override
			public void run(){
				try{
					mHandler.post(new Runnable() {
						public void run() {
							showDialog(222);
						}});
					// A reply_type of 1 is replaced by the two path segments depth/contid; for
					// example, depth 2 and contid 77 give 2/77.
					String reply_type = getIntent().getStringExtra("reply_type");
					if(reply_type.equals("1")){
						reply_type = String.format("%s/%s",
								getIntent().getStringExtra("depth"),
								getIntent().getStringExtra("contid"));
					}
					// For page 1 this yields reply_info/ais/type/page/1/20, asking for up to 20
					// comments per page.
					String url = String.format("%s/%s/%s/page/%d/20",
							GlobalOptions.reply_info, 
							getIntent().getStringExtra("ais"), 
							reply_type, 
							mPageCount);
					Log.d(TAG,url);
					final String xml = GlobalFunctions.getData(url,agent,mContext);
					
					// The dialog and the refresh spinner are closed before the result is checked,
					// so they close on a failed reply too.
					mHandler.post(new Runnable(){public void run(){
						dismissDialog(222);
						plv.onRefreshComplete();
					}});
					if(xml == ""){
						Log.e(TAG, "query failed");
						mHandler.post(new Runnable() {public void run() {
								Toast.makeText(mContext,
										"connect timeout!",
										Toast.LENGTH_SHORT).show();
						}});
					}else{
						String rlt = GlobalFunctions.getXmlResultCode(xml);
						// Characters 5 and 6 of the result code carry the status compared here.
						if(!rlt.substring(5, 7).equals("00")){
							// xml 결과중에
							// 정상이면 00
							// 01 이면 메시지 없이 넘어감
							Log.d(TAG, "[xml]warning code="+rlt);
							if(!rlt.substring(5, 7).equals("01")){
								mHandler.post(new Runnable() {public void run() {
										Toast.makeText(mContext,
												GlobalFunctions.getXmlResultMessage(xml),
												Toast.LENGTH_SHORT).show();
								}});
							}
						}else{
							// 성공
							mHandler.post(new Runnable() {public void run() {
								// The first page becomes mCommentList; later pages are appended
								// item by item, so the adapter's backing list keeps growing.
								CommentList plist = new CommentList(xml);
								if(mCommentList==null){
									mCommentList = plist;
								}else{
									for(int i=0;i<plist.data.size();i++){
										mCommentList.data.add(
												plist.data.get(i));	
									}
								};
								// 더보기가 있는가?
								if(mCommentList.data.size() < Integer.parseInt(mCommentList.getmtotal())){
									mMoreFlag = true;
								}else{
									mMoreFlag = false;
								}
								
								// A new adapter is bound for every page, backed by the same data
								// list.
								mCommentListAdapter = new CommentListAdapter((Activity)mContext);
								mlv_comment.setAdapter(mCommentListAdapter);
								mCommentListAdapter.notifyDataSetChanged();
								if(pos>0){
									mlv_comment.setSelection(pos);	
								}
								// Incremented only here, after a page is merged, so a failed
								// request asks for the same page next time.
								mPageCount++;
							}});
						}
					}
				}catch(Exception e){
					Log.e(TAG, "[httpReqCommentList] error :"+e.toString());
				}
			}
		};
	}
	
	private void init(){
		if(getIntent().getStringExtra("comment_type").equals("app")){
			((TextView)findViewById(R.id.tv_title)).setText("App comment");
			((TextView)findViewById(R.id.tv_titleicon)).setBackgroundResource(R.drawable.icon_app);
		}else{
			((TextView)findViewById(R.id.tv_title)).setText("Content comment");
			((TextView)findViewById(R.id.tv_titleicon)).setBackgroundResource(R.drawable.icon_content);
		}
		mlv_comment = ((PullToRefreshListView)findViewById(R.id.lv_comment));
		
		// Set a listener to be invoked when the list should be refreshed.
		mlv_comment.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.d(TAG, "[mlv_comment] onRefresh()");
				// Only a loaded first page is cleared, because the adapter only exists once
				// mCommentList is set; without one the refresh asks for it again.
				if(mCommentList!=null){
					mCommentList.data.clear();
					mCommentListAdapter.notifyDataSetChanged();
				}
				mPageCount=1;
				// Set again so the reloaded first page may trigger load-more.
				mMoreFlag = true;
				httpReqCommentList(agent,mlv_comment,0).start();
			}
		});
		
	}
	
	/**
	 * Builds a thread that sends a delete for comment seq to reply_info/seq; unlike the list
	 * request, it shows a toast for every status other than 00.
	 */
	private Thread httpReqCommentDelete(final String agent, final String seq){
		return new Thread(){
			@Override
			public void run(){
				try{
					mHandler.post(new Runnable() {
						public void run() {
							showDialog(222);
						}});
					String url = String.format("%s/%s", GlobalOptions.reply_info,seq);
					Log.d(TAG,url);
					final String xml = GlobalFunctions.getDelete(url,agent,mContext);
					
					mHandler.post(new Runnable(){public void run(){
						dismissDialog(222);
					}});
					if(xml == ""){
						Log.e(TAG, "query failed");
						mHandler.post(new Runnable() {public void run() {
								Toast.makeText(mContext,
										"connect timeout!",
										Toast.LENGTH_SHORT).show();
						}});
					}else{
						String rlt = GlobalFunctions.getXmlResultCode(xml);
						if(!rlt.substring(5, 7).equals("00")){
							// xml 결과중에
							// 정상이면 00
							Log.d(TAG, "[xml]error code="+rlt);
							mHandler.post(new Runnable() {public void run() {
									Toast.makeText(mContext,
											GlobalFunctions.getXmlResultMessage(xml),
											Toast.LENGTH_SHORT).show();
							}});
						}else{
							// 성공
							mHandler.post(new Runnable() {public void run() {
								Toast.makeText(mContext,"댓글 삭제 성공!",Toast.LENGTH_SHORT).show();
								// On success the list reloads from page 1 so the removed comment
								// disappears; nothing reloads if no page was ever loaded.
								if(mCommentList!=null){
									mCommentList.data.clear();
									mCommentListAdapter.notifyDataSetChanged();
									mPageCount=1;
									mMoreFlag = true;
									httpReqCommentList(agent,mlv_comment,0).start();
								}
							}});
						}
					}
				}catch(Exception e){
					Log.e(TAG, "[httpReqCommentList] error :"+e.toString());
				}
			}
		};
	}
	
	private void addhook(){
		((Button)findViewById(R.id.btn_write)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A session key of 0 means not logged in, so the login screen opens instead of the
				// editor.
				if(GlobalFunctions.getAppPrefs(mContext, "BINDAPP_pref_session_key").equals("0")){
					Toast.makeText(mContext, R.string.needloginservice, Toast.LENGTH_SHORT).show();
					Intent it = new Intent (mContext,ActAppLogin.class);
					// Request codes are layout ids; onActivityResult reacts only to the write
					// screen's code.
					startActivityForResult(it,R.layout.actapplogin);
				}else{
					// Each context extra this screen received is forwarded, so the editor posts to
					// the same target.
					Intent it = new Intent(mContext,ActAppCommentWrite.class);
					it.putExtra("title", getIntent().getStringExtra("title"));
					it.putExtra("desc", getIntent().getStringExtra("desc"));
					it.putExtra("ais", getIntent().getStringExtra("ais"));
					it.putExtra("depth", getIntent().getStringExtra("depth"));
					it.putExtra("contid", getIntent().getStringExtra("contid"));
					it.putExtra("reply_type", getIntent().getStringExtra("reply_type"));
					it.putExtra("reply_string", getIntent().getStringExtra("reply_string"));
					
					startActivityForResult(it, R.layout.actappcommentwrite);
				}
			}
		});
		((Button)findViewById(R.id.btn_close)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only an OK result from the write screen acts; the login result and cancels are ignored.
		if (requestCode == R.layout.actappcommentwrite) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				if(mCommentList!=null){
					mCommentList.data.clear();
					mCommentListAdapter.notifyDataSetChanged();
				}
				// Passes the original intent back with RESULT_OK so the caller learns a comment
				// was added.
				setResult(RESULT_OK, this.getIntent());
				mPageCount=1;
				mMoreFlag = true;
				httpReqCommentList(agent,mlv_comment,0).start();
				break;
			}
		}
	}
	
	/**
	 * Shared by the list request and getView; getView clears it before starting a load, so drawing
	 * the last row again does not fire duplicate requests.
	 */
	private boolean mMoreFlag = true;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dia = null;
		switch (id) {
		// Id 222 is the cancelable progress spinner shown around each request.
		case 222: // progress dialog
			dia = new Dialog(this,R.style.CustomHourGlass);
			ProgressBar pb = new ProgressBar(this);
			dia.addContentView(pb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			dia.setCancelable(true);
			break;
		}

		return dia;
	}
	/**
	 * This and the lifecycle callbacks below only log.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart() invoked");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume() invoked");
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState(Bundle) invoked");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState(Bundle) invoked");
	}
	
	/**
	 * Row adapter over mCommentList.data; it can only be built after mCommentList is set, since
	 * the constructor reads its data list.
	 */
	private class CommentListAdapter extends ArrayAdapter<CommentList.Item> {
		Activity context;
		private ImageLoader mImageLoader;
		CommentListAdapter(Activity context) {
			super(context, R.layout.act_rowcommentlist, mCommentList.data);
			mImageLoader = new ImageLoader(context, R.drawable.viewer_bg_icon);
			this.context = context;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewWrapper w;
			// Rows are recycled: a new row stores its ViewWrapper in the tag, and a recycled row
			// reuses it.
			if (row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.act_rowcommentlist, null);
				w = new ViewWrapper(row);
				row.setTag(w);
			} else {
				w = (ViewWrapper) row.getTag();
			}

			CommentList.Item item = mCommentList.data.get(position);
			w.getmTv_main().setText(item.reply_user_nickname);
			w.getmIv_icon().setTag(item.reply_user_profile);
			mImageLoader.DisplayImage(item.reply_user_profile, (Activity)mContext, w.getmIv_icon());
			
			w.getmTv_sub().setText(item.reply_data);
			
			SimpleDateFormat fdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try{
				Date today = new Date();
				Date cdate = fdate.parse(item.reply_date);
				// Age in whole minutes; for example, 150 minutes gives hours 2 and the hour text,
				// while from 1500 minutes (hours over 24) the raw date string is shown.
				long minutes = (today.getTime()-cdate.getTime())/60000;
				if(minutes < 60){
					w.getmTv_date().setText(String.format(getString(R.string.wd_timemin_cont),minutes));
				}else{
					long hours = minutes/60;
					if(hours > 24){
						w.getmTv_date().setText(item.reply_date);
					}else{
						w.getmTv_date().setText(
							String.format(getString(R.string.wd_timehour_cont), hours));
					}
				}
			}catch(Exception e){
				Log.e(TAG, "err " + e.toString());
			}
			
			// 댓글 삭제(본인 댓글만) 버튼
			if(item.reply_user_nickname.equals(mPrefs.getString("BINDAPP_pref_user_nickname",""))){
				w.getmbtn_delete().setVisibility(View.VISIBLE);
				w.getmbtn_delete().setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Log.d(TAG,String.format("(%d) myUserseq(%s) replyUserseq(%s)",
								position,
								Common.getUser_Seq(mContext),
								mCommentList.data.get(position).user_seq));
						// A matching seq marks the comment as the user's own; otherwise a
						// logged-out user is sent to login and a logged-in one gets no response.
						if(Common.getUser_Seq(mContext).equals(
								mCommentList.data.get(position).reply_user_seq)){
							new AlertDialog.Builder(mContext)
							.setIcon(R.drawable.icon)
							.setCancelable(false)
							.setTitle("삭제")
							.setMessage("해당댓글을 삭제하시겠습니까?")
							.setNegativeButton("취소", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
								}
							})
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
										// Reads the user agent again for the delete request.
										WebView wv = new WebView(mContext);
										WebSettings ws = wv.getSettings();
										String agent = ws.getUserAgentString();
										httpReqCommentDelete(agent,
												mCommentList.data.get(position).seq
												).start();
								}
							})
							.show();
						}else{
							if(GlobalFunctions.getAppPrefs(mContext, "BINDAPP_pref_session_key").equals("0")){
								Toast.makeText(mContext, R.string.needloginservice, Toast.LENGTH_SHORT).show();
								Intent it = new Intent (mContext,ActAppLogin.class);
								startActivityForResult(it,R.layout.actapplogin);
							}
						}
					}
				});
			}else{
				// Recycled rows drop the listener and hide the button so they do not keep another
				// row's delete action.
				w.getmbtn_delete().setOnClickListener(null);
				w.getmbtn_delete().setVisibility(View.GONE);
			}
				
			// 마지막 항목이면 다음 데이터 로딩
			if (mMoreFlag && position == mCommentList.data.size()-1) {
				mMoreFlag = false;
				httpReqCommentList(agent,mlv_comment,position).start();
			}
			return (row);
		}

	}
}
