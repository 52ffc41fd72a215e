/*
 * Shows a paged list of comments for the content named by the launching intent's extras, fetched
 * as XML on background threads and displayed in a pull-to-refresh list. httpReqCommentList builds
 * the request URL from those extras and mPageCount, then posts back to the main thread through
 * mHandler to append the parsed page to mCommentList, rebuild the adapter and advance the page
 * counter. The adapter's getView starts the next page when it draws the last row while mMoreFlag
 * is set. Pull-to-refresh, a successful write and a successful delete reset the counter and flag
 * and reload from page one. Dialog 222 is a spinner shown around each request.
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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.AlbumFileSwipeActivity;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.previewer.ActAppLogin;
import com.galvalor.previewer.Common;
import com.galvalor.previewer.ViewWrapper;
import com.galvalor.previewer.classlist.CommentList;
import com.galvalor.previewer.classlist.ImageLoader;
import com.galvalor.video.VideoActivity;
import com.markupartist.android.widget.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActAppCommentNoticeList extends Activity {
	private final String TAG = "BINDAPP_ActAppCommentNoticeList";
	private String agent;
	private Handler mHandler = new Handler();
	private PullToRefreshListView mlv_comment;
	private Context mContext = this;
	/**
	 * One-based page number placed in the list URL; it is raised only after a page has been
	 * merged, so a request that fails leaves it unchanged.
	 */
	private int mPageCount = 1;
	/**
	 * Stays null until the first page succeeds; later pages append to its data list, which the
	 * adapter also uses as its backing list.
	 */
	private CommentList mCommentList = null;
	private CommentListAdapter mCommentListAdapter = null;
	/**
	 * True while fewer items are loaded than the server's total; getView clears it before starting
	 * a next-page load.
	 */
	private boolean mMoreFlag = true;
	private SharedPreferences mPrefs;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.actappcommentnoticelist);

		Log.d(TAG, "onCreate invoked");

		GlobalOptions.mContext = this;

		// The result stays CANCELED unless a comment is written (see onActivityResult), so the
		// caller can tell whether anything was added.
		setResult(Activity.RESULT_CANCELED);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The user agent string of a fresh WebView is passed to every request this screen makes.
		agent = new WebView(this).getSettings().getUserAgentString();

		init();
		addhook();

		// A position of 0 means no row is reselected after the load.
		httpReqCommentList(agent, mlv_comment, 0).start();
	}


	/**
	 * Returns an unstarted thread, so callers must call start(); pos is the row to select once the
	 * page is shown.
	 */
	private Thread httpReqCommentList(final String agent,
			final PullToRefreshListView plv, final int pos) {
		return new Thread() {
			@Override
			public void run() {
				try {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							showDialog(222);
						}
					});
					
					// When reply_type is "1", the path segment becomes depth/contid, so depth "2"
					// and contid "15" give "2/15"; any other reply_type is used as the segment
					// itself.
					String contType = getIntent().getStringExtra("reply_type");
					if ( contType.equals("1") ) {
						contType = String.format("%s/%s", getIntent().getStringExtra("depth"), getIntent().getStringExtra("contid")); 
					}

					// For page 3 this yields reply_info/ais/segment/page/3/20.
					String url = String.format("%s/%s/%s/page/%d/20",
							GlobalOptions.reply_info, getIntent().getStringExtra("ais"),
							contType, mPageCount);

					Log.d(TAG, url);

					// An empty string is treated as a failed connection.
					String xml = GlobalFunctions.getData(url, agent, mContext);

					// The spinner is dismissed before the result is examined, so it closes on
					// every outcome once getData returns.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							dismissDialog(222);
							plv.onRefreshComplete();
						}
					});

					if ("".equals(xml)) { // failed
						Log.e(TAG, "query failed");

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "connect timeout!",
										Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						String rlt = GlobalFunctions.getXmlResultCode(xml);
						// The two characters at index 5 and 6 of the result code carry the status:
						// "00" merges the page, "01" is only logged, and anything else also toasts
						// the server's message.
						if (!rlt.substring(5, 7).equals("00")) {
							Log.d(TAG, "[xml]warning code=" + rlt);
							if (!rlt.substring(5, 7).equals("01")) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast
												.makeText(
														mContext,
														GlobalFunctions
																.getXmlResultMessage(xml),
														Toast.LENGTH_SHORT)
												.show();
									}
								});
							}
						} else {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									// Parsing and merging run on the main thread, so the adapter's
									// list is never changed while it is being drawn.
									CommentList plist = new CommentList(xml);

									if (mCommentList == null) {
										mCommentList = plist;
									} else {
										for (int i = 0; i < plist.data.size(); i++) {
											mCommentList.data
													.add(plist.data
															.get(i));
										}
									}

									// With 40 items loaded and a total of 57 the flag becomes
									// true; with 60 loaded it becomes false.
									if (mCommentList.data.size() < Integer
											.parseInt(mCommentList.getmtotal())) {
										mMoreFlag = true;
									} else {
										mMoreFlag = false;
									}

									// A new adapter is built over the same data list after each
									// page, and setSelection then returns the view to the row that
									// triggered the load.
									mCommentListAdapter = new CommentListAdapter(
											(Activity) mContext);
									mlv_comment
											.setAdapter(mCommentListAdapter);
									mCommentListAdapter
											.notifyDataSetChanged();
									if (pos > 0) {
										mlv_comment.setSelection(pos);
									}

									// The page counter is incremented only here, after a
									// successful merge.
									mPageCount++;
								}
							});
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "[httpReqCommentList] error :" + e.toString());
				}
			}
		};
	}

	private void init() {
		mlv_comment = (PullToRefreshListView) findViewById(R.id.lv_comment);

		mlv_comment.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.d(TAG, "[mlv_comment] onRefresh()");
				// Clearing and notifying need an existing list and adapter; without a first page
				// the refresh only asks for it again.
				if (mCommentList != null) {
					mCommentList.data.clear();
					mCommentListAdapter.notifyDataSetChanged();
				}

				// Page and flag are reset even when no list exists yet, so the reload always asks
				// for page one.
				mPageCount = 1;
				mMoreFlag = true;
				httpReqCommentList(agent, mlv_comment, 0).start();
			}
		});
	}

	/**
	 * Deletes the comment whose seq is appended to reply_info, using getDelete; like the list
	 * request, it returns an unstarted thread.
	 */
	private Thread httpReqCommentDelete(final String agent, final String seq) {
		return new Thread() {
			@Override
			public void run() {
				try {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							showDialog(222);
						}
					});

					String url = String.format("%s/%s", GlobalOptions.reply_info, seq);

					Log.d(TAG, url);

					String xml = GlobalFunctions.getDelete(url, agent, mContext);

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							dismissDialog(222);
						}
					});

					if ("".equals(xml)) { // failed
						Log.e(TAG, "query failed");

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "connect timeout!",
										Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						String rlt = GlobalFunctions.getXmlResultCode(xml);
						// Unlike the list request, any code other than "00" shows the server's
						// message.
						if (!rlt.substring(5, 7).equals("00")) {
							Log.d(TAG, "[xml]error code=" + rlt);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast
											.makeText(
													mContext,
													GlobalFunctions
															.getXmlResultMessage(xml),
													Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(mContext, "댓글 삭제 성공!",
											Toast.LENGTH_SHORT).show();

									// After a successful delete the list is emptied and reloaded
									// from page one, so the removed comment disappears and the
									// totals are recalculated.
									if (mCommentList != null) {
										mCommentList.data.clear();
										mCommentListAdapter
												.notifyDataSetChanged();

										mPageCount = 1;
										mMoreFlag = true;
										httpReqCommentList(agent, mlv_comment, 0).start();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "[httpReqCommentList] error :" + e.toString());
				}
			}
		};
	}

	private void addhook() {
		((Button) findViewById(R.id.btn_write)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stored session key of "0" means no login; the user is sent to the login screen
				// instead of the editor.
				if (GlobalFunctions.getAppPrefs(mContext, "BINDAPP_pref_session_key").equals("0")) {
					Toast.makeText(mContext, R.string.needloginservice, Toast.LENGTH_SHORT)
							.show();

					Intent it = new Intent(mContext, ActAppLogin.class);
					// The login request code is not handled in onActivityResult, so returning from
					// login does not reload the list.
					startActivityForResult(it, R.layout.actapplogin);
				} else {
					// The editor receives the same content extras this screen was opened with, so
					// it posts to the same target.
					Intent it = new Intent(mContext, ActAppCommentWrite.class);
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

		((Button) findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Only a RESULT_OK from the write screen triggers a reload and marks this screen's own
			// result as OK.
			case R.layout.actappcommentwrite:
				if (resultCode == RESULT_OK) {
					if (mCommentList != null) {
						mCommentList.data.clear();
						mCommentListAdapter.notifyDataSetChanged();
					}

					// The caller receives this activity's own launching intent as the result data.
					setResult(RESULT_OK, getIntent());

					mPageCount = 1;
					mMoreFlag = true;
					httpReqCommentList(agent, mlv_comment, 0).start();
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// Dialog 222 is a cancelable spinner; the request threads show and dismiss it only by
			// this id.
			case 222:
				dialog = new Dialog(mContext, R.style.CustomHourGlass);
				dialog.addContentView(new ProgressBar(this),
						new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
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
	 * Its constructor reads mCommentList.data, so it can only be built after the first page has
	 * been parsed, which is the only place it is created.
	 */
	private class CommentListAdapter extends ArrayAdapter<CommentList.Item> {
		Activity context;

		private ImageLoader mImageLoader;

		CommentListAdapter(Activity context) {
			super(context, R.layout.act_rowcommentnoticelist, mCommentList.data);

			mImageLoader = new ImageLoader(context, R.drawable.viewer_bg_icon);

			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewWrapper wrapper;
			// New rows get a ViewWrapper stored in their tag; recycled rows reuse it instead of
			// inflating again.
			if (row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.act_rowcommentnoticelist, null);

				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) row.getTag();
			}

			final CommentList.Item item = mCommentList.data.get(position);

			// Rows with reply_type "1" get the even background and blue text; every other type
			// gets the odd background and grey text.
			if (item.reply_type.equals("1")) {
				wrapper.getmll_row().setBackgroundResource(
						R.drawable.viewer_rowpreview_color_even);
				wrapper.getmTv_main().setTextColor(0xff499ad7);
			} else {
				wrapper.getmll_row().setBackgroundResource(
						R.drawable.viewer_rowpreview_color_odd);
				wrapper.getmTv_main().setTextColor(0xff999999);
			}

			wrapper.getmTv_main().setText(item.reply_user_nickname);

			wrapper.getmll_row().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The lower-cased template extra decides which screen opens when a type "1"
					// row is tapped; "book" and "cartoon" open nothing.
					String type = getIntent().getStringExtra("template").toLowerCase();
					Log.d(TAG, "setOnClick() pos=" + position + " template=" + type);

					if (item.reply_type.equals("1")) {
						// Comment
						if (type.equals("book") || type.equals("cartoon")) { // 만화, 책은 기능
																				// 없음
						} else {
							// Folder and content uids are one-based, and the target screens take
							// zero-based positions, so uid "3" becomes position 2.
							int folder_id = Integer.parseInt(item.reply_folder_uid) - 1;
							int cont_id = Integer.parseInt(item.reply_content_uid) - 1;
							Log.d(TAG, "folder_id=" + folder_id + " cont_id=" + cont_id);

							// COMMENT UI
							if (type.equals("album")) {
								Intent intent = new Intent(mContext, AlbumFileSwipeActivity.class);
								intent.putExtra("folder_position", folder_id);
								intent.putExtra("file_position", cont_id);
								intent.putExtra("commentUI", true);
								startActivity(intent);
							} else if (type.equals("video")) {
								Intent intent = new Intent(mContext, VideoActivity.class);
								intent.putExtra("commentUI", true);
								intent.putExtra("idx", cont_id);
								((Activity) mContext).startActivity(intent);
							}
						}
					} else {
						// General
						Intent intent = new Intent(mContext, AppInfoActivity.class);
						// Rows of any type other than "1" open the app info screen.
						startActivity(intent);
					}
				}
			});

			// The profile URL is stored in the icon's tag before loading, so a recycled row's
			// image view is tied to its current item.
			wrapper.getmIv_icon().setTag(item.reply_user_profile);
			mImageLoader.DisplayImage(item.reply_user_profile, (Activity) mContext,
					wrapper.getmIv_icon());

			wrapper.getmTv_sub().setText(item.reply_data);

			// The displayed age is computed in whole minutes: 45 minutes shows the minutes string
			// with 45; 150 minutes becomes 2 hours by integer division; more than 24 hours shows
			// the raw date.
			SimpleDateFormat fdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date today = new Date();
				Date cdate = fdate.parse(item.reply_date);
				long hour = (today.getTime() - cdate.getTime()) / (60 * 1000);

				if (hour < 60) {
					wrapper.getmTv_date().setText(
							String.format(getString(R.string.wd_timemin_cont), hour));
				} else {
					hour = hour / 60;
					if (hour > 24)
						wrapper.getmTv_date().setText(item.reply_date);
					else
						wrapper.getmTv_date().setText(
								String.format(getString(R.string.wd_timehour_cont), hour));
				}
			} catch (Exception e) {
				Log.e(TAG, "err " + e.toString());
			}

			// 본인 작성 글만 delete 버튼 보여주기
			if (item.reply_user_nickname.equals(GlobalFunctions.getAppPrefs(mContext,
					"BINDAPP_pref_user_nickname"))) {
				// INVISIBLE rather than GONE keeps the row layout the same whether or not the
				// button is shown.
				wrapper.getmbtn_delete().setVisibility(View.VISIBLE);
			} else {
				wrapper.getmbtn_delete().setVisibility(View.INVISIBLE);
			}

			wrapper.getmbtn_delete().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, String.format("(%d) myUserseq(%s) replyUserseq(%s)", position,
							Common.getUser_Seq(mContext), mCommentList.data.get(position).user_seq));
					// A second check compares the stored user seq with the item's reply_user_seq
					// before the confirmation dialog appears.
					if (Common.getUser_Seq(mContext).equals(
							mCommentList.data.get(position).reply_user_seq)) {
						new AlertDialog.Builder(mContext).setIcon(R.drawable.icon).setCancelable(
								false).setTitle("삭제").setMessage("해당댓글을 삭제하시겠습니까?")
								.setNegativeButton("취소", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setPositiveButton("확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										// The delete uses the seq of the item at this row's
										// position and a user agent from a new WebView.
										httpReqCommentDelete(
												new WebView(mContext).getSettings()
														.getUserAgentString(),
												mCommentList.data.get(position).seq).start();
									}
								}).show();
					}
				}
			});

			// 리스트의 가장 하단에 왔을 때 next로딩
			if (mMoreFlag && position == mCommentList.data.size() - 1) {
				// The flag is cleared before the thread starts, so repeated getView calls for the
				// same last row start only one next-page request; the merge step sets it again
				// from the totals.
				mMoreFlag = false;
				httpReqCommentList(agent, mlv_comment, position).start();
			}

			return row;
		}
	}
}
