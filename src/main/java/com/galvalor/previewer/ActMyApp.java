/*
 * Shows two paged, pull-to-refresh lists of the signed-in user's apps, a preview list and a manage
 * list, with a footer menu that leads to other screens. When a session key is stored, onCreate
 * loads page 1 of the preview list; otherwise it opens the login screen and loads only after that
 * screen returns RESULT_OK. Each fetch runs on a plain Thread and posts every UI step through
 * mHandler: it shows the sandglass dialog, downloads XML, checks the result code, then parses on
 * the main thread, appends to the shared list, recomputes the more-flag, rebinds a new adapter and
 * bumps the page counter. The adapters request the next page when their last row is drawn while
 * the more-flag is set, and refreshing clears the list and starts again from page 1.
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
import android.text.Html;
import android.text.method.LinkMovementMethod;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.previewer.classlist.ImageLoader;
import com.galvalor.previewer.classlist.ManageAppList;
import com.galvalor.previewer.classlist.PreviewAppList;
import com.markupartist.android.widget.PullToRefreshListView;

public class ActMyApp extends Activity {
	private final String TAG = "BINDAPP_" + ActMyApp.class.getSimpleName();
	private LinearLayout mll_menu, mll_purchaselist;
	private PullToRefreshListView mlv_preview;
	private PullToRefreshListView mlv_manage;
	/**
	 * Created during field initialisation on the main thread, so every Runnable posted from the
	 * fetch threads runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The activity itself; the (Activity) casts in the adapters and fetch threads depend on this.
	 */
	private Context mContext = this;
	private String agent;
	private View mAddMenu;
	private SharedPreferences mPrefs;
	/**
	 * Both lists stay null until their first successful fetch; setShowToggle and the manage-tab
	 * button test for null, and the adapter constructors need a non-null list.
	 */
	private PreviewAppList mPreviewAppList = null;
	private ManageAppList mManageAppList = null;
	private PreviewAppListAdapter mPreviewAppListAdapter = null;
	private ManageAppListAdapter mManageAppListAdapter = null;
	private Animation ani = null;
	/**
	 * True while fewer items are loaded than the server's total; getView clears it before
	 * requesting a page so only one request is in flight, and a successful fetch recomputes it.
	 */
	private boolean mMoreFlag = true;
	private boolean mMoreFlag_mgr = true;
	/**
	 * One-based page numbers put into the request URL; each is incremented only after a page is
	 * parsed successfully and reset to 1 on refresh.
	 */
	private int mPreviewPageCount = 1;
	private int mManagePageCount = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before init() and addhook(), which look up views from this layout.
		setContentView(R.layout.actmyapp);
		Log.d(TAG, "onCreate invoked");
		GlobalOptions.mContext = this;

		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The user agent string of a throwaway WebView is passed to every getData call.
		agent = new WebView(mContext).getSettings().getUserAgentString();

		// init() must run first because addhook() uses mAddMenu and mll_menu, which init()
		// creates.
		init();
		addhook();
		// An empty stored session key is treated as not logged in.
		if (!mPrefs.getString("BINDAPP_pref_session_key",
				"").equals("")) {
			httpReqPreviewAppList(agent, mlv_preview, 0).start();
		} else {
			Toast.makeText(mContext, R.string.needloginservice,
					Toast.LENGTH_SHORT).show();
			Intent it = new Intent(mContext, ActAppLogin.class);
			// The login layout id serves as the request code, and onActivityResult matches that
			// same value.
			startActivityForResult(it, R.layout.actapplogin);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, String.format(
				"[onActivityResult] requestcode(%d) resultCode(%d)",
				requestCode, resultCode));
		
		// Only a successful login starts the first load; a cancelled login leaves both lists
		// empty.
		if ((requestCode == R.layout.actapplogin) && (resultCode == RESULT_OK)) {
			httpReqPreviewAppList(agent, mlv_preview, 0).start();
		}
	}

	/**
	 * true selects the preview tab and false the manage tab: the other list is hidden, and the
	 * selected list is shown only when it holds items; otherwise the ll_noapps placeholder
	 * appears. The two tab buttons swap selected and normal backgrounds to match.
	 */
	private void setShowToggle(boolean ret) {
		if (ret) {
			((ListView) findViewById(R.id.lv_manage)).setVisibility(View.GONE);
			if (mPreviewAppList != null && mPreviewAppList.data.size() > 0) {
				((ListView) findViewById(R.id.lv_preview))
						.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.ll_noapps))
						.setVisibility(View.GONE);
			} else {
				((ListView) findViewById(R.id.lv_preview))
						.setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.ll_noapps))
						.setVisibility(View.VISIBLE);
			}
			((Button) findViewById(R.id.btn_preview))
					.setBackgroundResource(R.drawable.viewer_btn_preview_selected);
			((Button) findViewById(R.id.btn_manage))
					.setBackgroundResource(R.drawable.viewer_btn_manage_nor);
		} else {
			((ListView) findViewById(R.id.lv_preview)).setVisibility(View.GONE);
			if (mManageAppList != null && mManageAppList.data.size() > 0) {
				((ListView) findViewById(R.id.lv_manage))
						.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.ll_noapps))
						.setVisibility(View.GONE);
			} else {
				((ListView) findViewById(R.id.lv_manage))
						.setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.ll_noapps))
						.setVisibility(View.VISIBLE);
			}
			((Button) findViewById(R.id.btn_preview))
					.setBackgroundResource(R.drawable.viewer_btn_preview_nor);
			((Button) findViewById(R.id.btn_manage))
					.setBackgroundResource(R.drawable.viewer_btn_manage_selected);
		}
	}

	/**
	 * Returns an unstarted thread, so callers must call start(). pos is the row to scroll back to
	 * after the adapter is replaced; 0 means no scrolling.
	 */
	private Thread httpReqManageAppList(final String agent,
			final PullToRefreshListView plv, final int pos) {
		return new Thread() {
			@Override
			public void run() {
				try {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Dialog calls must run on the UI thread, hence the post from this
							// background thread.
							showDialog(Common.DIALOG_SANDGLASS_ID);
						}
					});
					String userseq = mPrefs.getString(
							"BINDAPP_pref_user_seq", "");
					// The current page counter fills the %d, so the second page of user "7" yields
					// "<sales>/7/page/2/20".
					String url = String.format("%s/%s/page/%d/20",
							GlobalOptions.sales, userseq, mManagePageCount);
					Log.d(TAG, url);
					// The network call blocks this background thread; an empty string is the
					// failure signal checked below.
					final String xml = GlobalFunctions.getData(url, agent,
							mContext);

					// The dialog is dismissed and the pull header reset before the outcome is
					// known, so this happens on timeout, error code and success alike.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dismissDialog(Common.DIALOG_SANDGLASS_ID);
							plv.onRefreshComplete();
						}
					});
					if ("".equals(xml)) {
						Log.e(TAG, "query failed");
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext,
										"connect timeout!",
										Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						final String rlt = GlobalFunctions
								.getXmlResultCode(xml);
						// Success requires the characters at index 5 and 6 of the result code to
						// be "00"; any other pair shows the server's message. A code shorter than
						// seven characters throws here and ends in the catch below.
						if (!rlt.substring(5, 7).equals("00")) {
							Log.d(TAG, "[xml]error code=" + rlt);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(mContext,
											GlobalFunctions.getXmlResultMessage(xml),
											Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							// Parsing and list changes run on the UI thread so the adapter's
							// backing list is never changed from this thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									ManageAppList plist = new ManageAppList(xml);
									// The first page becomes the list; later pages append their
									// items to it in order.
									if (mManageAppList == null) {
										mManageAppList = plist;
									} else {
										for (int i = 0; i < plist.data.size(); i++)
											mManageAppList.data.add(plist.data.get(i));
									}
									// getmtotal is parsed as an int: with 40 items loaded of a
									// total of 45 more pages are allowed, while 45 of 45 stops
									// paging. A non-numeric total throws inside this Runnable,
									// outside the thread's catch.
									if (mManageAppList.data.size() < Integer
											.parseInt(mManageAppList.getmtotal())) {
										mMoreFlag_mgr = true;
									} else {
										mMoreFlag_mgr = false;
									}
									// A new adapter is built for each page over the same list, and
									// setAdapter moves the list back to the top, which is why pos
									// is reapplied when it is above 0.
									mManageAppListAdapter = new ManageAppListAdapter(
											(Activity) mContext);
									mlv_manage.setAdapter(mManageAppListAdapter);
									mManageAppListAdapter.notifyDataSetChanged();
									if (pos > 0)
										mlv_manage.setSelection(pos);
									setShowToggle(false);
									// Incremented only here, so a failed page is requested again
									// with the same number, but only after a refresh, because
									// getView already cleared the more-flag.
									mManagePageCount++;
								}
							});
						}
					}
				} catch (Exception e) {
					// Exceptions thrown before the posts, such as a bad result code, are only
					// logged; no toast is shown.
					Log.e(TAG, "[httpReqManageAppList] error :" + e.toString());
				}
			}
		};
	}

	/**
	 * Same flow as httpReqManageAppList, but it uses the preview base URL, the preview list,
	 * counter and flag, and selects the preview tab.
	 */
	private Thread httpReqPreviewAppList(final String agent,
			final PullToRefreshListView plv, final int pos) {
		return new Thread() {
			@Override
			public void run() {
				try {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showDialog(Common.DIALOG_SANDGLASS_ID);
						}
					});
					String userseq = mPrefs.getString(
							"BINDAPP_pref_user_seq", "");
					String url = String.format("%s/%s/page/%d/20",
							GlobalOptions.preview, userseq, mPreviewPageCount);
					Log.d(TAG, url);
					final String xml = GlobalFunctions.getData(url, agent,
							mContext);

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dismissDialog(Common.DIALOG_SANDGLASS_ID);
							plv.onRefreshComplete();
						}
					});
					if ("".equals(xml)) {
						Log.e(TAG, "query failed");
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext,
										"connect timeout!",
										Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						final String rlt = GlobalFunctions
								.getXmlResultCode(xml);
						// Same index 5 and 6 "00" success test as in the manage fetch.
						if (!rlt.substring(5, 7).equals("00")) {
							Log.d(TAG, "[xml]error code=" + rlt);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(mContext,
											GlobalFunctions.getXmlResultMessage(xml),
											Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									PreviewAppList plist = new PreviewAppList(xml);
									if (mPreviewAppList == null) {
										mPreviewAppList = plist;
									} else {
										for (int i = 0; i < plist.data.size(); i++)
											mPreviewAppList.data.add(plist.data.get(i));
									}
									// Example: with 20 items loaded of a total of 20, mMoreFlag
									// becomes false and the last row requests nothing more.
									if (mPreviewAppList.data.size() < Integer
											.parseInt(mPreviewAppList
													.getmtotal())) {
										mMoreFlag = true;
									} else {
										mMoreFlag = false;
									}
									mPreviewAppListAdapter = new PreviewAppListAdapter(
											(Activity) mContext);
									mlv_preview
											.setAdapter(mPreviewAppListAdapter);
									mPreviewAppListAdapter.notifyDataSetChanged();
									if (pos > 0)
										mlv_preview.setSelection(pos);
									setShowToggle(true);
									mPreviewPageCount++;
								}
							});							
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "[httpReqPreviewAppList] error :" + e.toString());
				}
			}
		};
	}

	/**
	 * Builds the footer menu into ll_footer, starts it hidden, sets the menu captions and the
	 * footer link, and wires pull-to-refresh on both lists.
	 */
	private void init() {
		mAddMenu = ((FrameLayout) ((LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.act_footermenu, null));
		LinearLayout ll = ((LinearLayout) findViewById(R.id.ll_footer));
		ll.addView(mAddMenu);

		mll_menu = ((LinearLayout) mAddMenu.findViewById(R.id.ll_menu));
		mll_menu.setVisibility(View.GONE);
		((TextView) mAddMenu.findViewById(R.id.tv_mu_title))
				.setText(R.string.wd_main_menu_myapp);
		((TextView) mAddMenu.findViewById(R.id.tv_mu_title1))
				.setText(R.string.wd_main_menu_purchase);
		((TextView) mAddMenu.findViewById(R.id.tv_mu_title2))
				.setText(R.string.wd_main_menu_club);
		((TextView) mAddMenu.findViewById(R.id.tv_mu_title3))
				.setText(R.string.wd_main_menu_set);
		((TextView) mAddMenu.findViewById(R.id.tv_mu_title4))
				.setText(R.string.wd_main_menu_appboard);
		
		TextView tv = (TextView) findViewById(R.id.tv_bindapp);
		// The HTML anchor only becomes tappable because LinkMovementMethod is set on the TextView.
		String link = String.format("<a href=\"%s\">%s",
				"http://www.vendor.example", "www.vendor.example");
		tv.setText(Html.fromHtml(link));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		mlv_preview = ((PullToRefreshListView) findViewById(R.id.lv_preview));
		mlv_preview
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						Log.d(TAG, "[mlv_pop] onRefresh()");
						// Acts only after a list has been loaded. Clearing in place keeps the
						// current adapter bound to the now-empty list, then paging restarts at
						// page 1.
						if (mPreviewAppList != null) {
							mPreviewAppList.data.clear();
							mPreviewAppListAdapter.notifyDataSetChanged();
							mPreviewPageCount = 1;
							mMoreFlag = true;
							httpReqPreviewAppList(agent, mlv_preview, 0).start();
						}
					}
				});
		mlv_manage = ((PullToRefreshListView) findViewById(R.id.lv_manage));
		mlv_manage
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						Log.d(TAG, "[mlv_manage] onRefresh()");
						// Unlike the preview listener this one has no null check, so it relies on
						// the manage list and adapter already existing.
						mManageAppList.data.clear();
						mManageAppListAdapter.notifyDataSetChanged();
						mManagePageCount = 1;
						mMoreFlag_mgr = true;
						httpReqManageAppList(agent, mlv_manage, 0).start();
					}
				});
	}

	/**
	 * Wires the footer menu toggle, the four menu entries and the two tab buttons.
	 */
	private void addhook() {
		Button btn = (Button) mAddMenu.findViewById(R.id.btn_menu);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On show the menu is made visible before the slide-up starts; on hide it is set
				// to GONE only in onAnimationEnd, so the slide-down stays visible while it plays.
				if (mll_menu.getVisibility() == View.GONE) {
					ani = AnimationUtils.loadAnimation(mContext,
							R.anim.viewer_fromdowntoup);
					mll_menu.setVisibility(View.VISIBLE);
				} else {
					ani = AnimationUtils.loadAnimation(mContext,
							R.anim.viewer_fromuptodown);
					ani.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							mll_menu.setVisibility(View.GONE);
						}
					});
				}
				// The chosen animation is kept in the ani field, which closeMainMenu also
				// receives.
				mll_menu.startAnimation(ani);
			}
		});

		Button btnlist = (Button) mAddMenu.findViewById(R.id.btn_list);
		btnlist.setVisibility(View.GONE);
		
		FrameLayout menu1 = (FrameLayout) mAddMenu.findViewById(R.id.fl_menu1);
		menu1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				// Purchase needs a session; without one, login opens as a plain activity and this
				// screen stays.
				if (prefs.getString("BINDAPP_pref_session_key", "")
						.equals("")) {
					Toast.makeText(mContext, R.string.needloginservice,
							Toast.LENGTH_SHORT).show();
					Intent it = new Intent(mContext, ActAppLogin.class);
					startActivity(it);
				} else {
					Intent it = new Intent(mContext, ActAppPurchase.class);
					startActivity(it);
					// finish() makes the purchase screen replace this one instead of stacking on
					// it, as the other menu entries also do.
					finish();
				}
			}
		});

		FrameLayout menu2 = (FrameLayout) mAddMenu.findViewById(R.id.fl_menu2);
		menu2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActAppClub.class);
				startActivity(it);
				finish();
			}
		});

		FrameLayout menu3 = (FrameLayout) mAddMenu.findViewById(R.id.fl_menu3);
		menu3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActAppSetting.class);
				startActivity(it);
				finish();
			}
		});

		FrameLayout menu4 = (FrameLayout) mAddMenu.findViewById(R.id.fl_menu4);
		menu4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActAppBoard.class);
				startActivity(it);
				finish();				
			}
		});

		Button btnPreview = (Button) findViewById(R.id.btn_preview);
		btnPreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalFunctions.closeMainMenu(mll_menu, mContext, ani,
						R.anim.viewer_fromuptodown);
				setShowToggle(true); // true->preview, false->manage
			}
		});

		Button btnManage = (Button) findViewById(R.id.btn_manage);
		btnManage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalFunctions.closeMainMenu(mll_menu, mContext, ani,
						R.anim.viewer_fromuptodown);
				setShowToggle(false); // true->preview, false->manage
				// The manage list is fetched only on the first switch to its tab; later switches
				// show the data already loaded.
				if (mManageAppList == null) {
					httpReqManageAppList(agent, mlv_manage, 0).start();
				}
			}
		});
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
		// Closes the footer menu each time the screen comes back into view.
		GlobalFunctions.closeMainMenu(mll_menu, mContext, ani, 
				R.anim.viewer_fromuptodown);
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

	/**
	 * Back needs two presses: the first shows a toast, sets Common.mFlag and sends a message to
	 * Common.mbackHandler after 2000 ms; a press while the flag is still true finishes the
	 * activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Other keys return the result of the superclass key handling.
		Log.d(TAG, "onKeyDown : KEYCODE="+keyCode);;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(Common.mFlag==false){
					Toast.makeText( mContext,"뒤로 버튼을 한번 더 누르면 종료됩니다." , Toast.LENGTH_SHORT ).show();
					Common.mFlag = true;
					Common.mbackHandler.sendEmptyMessageDelayed( 0, 2000 );
				}else{
					finish();
				}
				break;
			default:
				ret = super.onKeyUp(keyCode, event);
				break;	
		}
		return ret;	
	}

	/**
	 * Only DIALOG_SANDGLASS_ID builds a dialog, a cancelable ProgressBar in the CustomHourGlass
	 * style; any other id yields null. The Activity keeps the dialog it built and reuses it on
	 * later showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case Common.DIALOG_SANDGLASS_ID:
				dialog = new Dialog(mContext, R.style.CustomHourGlass);
				ProgressBar bar = new ProgressBar(this);
				dialog.addContentView(bar, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
				dialog.setCancelable(true);

				break;
		}
		return dialog;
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
	 * Backed directly by mPreviewAppList.data, so items appended by the fetch show up after
	 * notifyDataSetChanged; it may only be built once that list is non-null.
	 */
	private class PreviewAppListAdapter extends
			ArrayAdapter<PreviewAppList.Item> {
		Activity context;
		private ImageLoader mImageLoader;

		PreviewAppListAdapter(Activity context) {
			super(context, R.layout.act_rowpreview,
					mPreviewAppList.data);
			Bitmap bm = BitmapFactory.decodeResource(
					getResources(), R.drawable.viewer_bg_icon);
			// The loader is sized to the viewer_bg_icon bitmap, the same drawable it is given as a
			// resource.
			mImageLoader = new ImageLoader(context,
					R.drawable.viewer_bg_icon, bm.getWidth(),
					bm.getHeight());
			this.context = context;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses a recycled row and its ViewWrapper from the tag, inflating and tagging a new
			// row only when none is passed in.
			View row = convertView;
			final ViewWrapper holder;
			if (row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.act_rowpreview, null);
				holder = new ViewWrapper(row);
				row.setTag(holder);
			} else {
				holder = (ViewWrapper) row.getTag();
			}

			final PreviewAppList.Item item = mPreviewAppList.data.get(position);

			// Even and odd positions get alternating row backgrounds.
			if (position % 2 == 0)
				holder.getmll_row().setBackgroundResource(
						R.drawable.viewer_rowpreview_color_even);
			else 
				holder.getmll_row().setBackgroundResource(
						R.drawable.viewer_rowpreview_color_odd);
			
			holder.getmIv_icon().setTag(item.icon_image);
			mImageLoader.DisplayImage(item.icon_image,
					(Activity) mContext, holder.getmIv_icon());
			holder.getmTv_main().setText(item.app_name);
			// wd_rowpreview is filled with a label and a value, and the result is rendered as
			// HTML.
			holder.getmTv_date().setText(
					Html.fromHtml(String.format(
							getString(R.string.wd_rowpreview),
							"UPDATE", item.req_date)));
			holder.getmTv_sub().setText(
					Html.fromHtml(String.format(
							getString(R.string.wd_rowpreview),
							"VERSION", item.version_name)));

			holder.getmbtn_view().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tapped item's icon_name is saved under the "appname" preference
							// before the preview opens with its ais and version.
							GlobalFunctions.setAppPrefs(mContext, "appname", mPreviewAppList.data
									.get(position).icon_name);
							Log.d(TAG, "preview show() position="
									+ position);
							GlobalFunctions.loadPreviewEditApplication(mContext,
									mPreviewAppList.data
											.get(position).ais, mPreviewAppList.data.get(position).version_name, R.string.msg_invalid_drm_app);
						}
					});
			// Reaching the last row loads the next page
			if (mMoreFlag
					&& position == mPreviewAppList.data.size() - 1) {
				// Cleared before the request starts so further getView calls for the same last row
				// add no duplicate fetch. Example: with 20 of 45 rows loaded, drawing position 19
				// requests page 2 and then restores row 19.
				mMoreFlag = false;
				httpReqPreviewAppList(agent, mlv_preview, position)
						.start();
			}
			return row;
		}
	}

	private class ManageAppListAdapter extends
			ArrayAdapter<ManageAppList.Item> {
		/**
		 * Mirrors PreviewAppListAdapter but over mManageAppList.data, with a market icon, a price
		 * and a row tap that opens the app details.
		 */
		Activity context;
		private ImageLoader mImageLoader;

		ManageAppListAdapter(Activity context) {
			super(context, R.layout.act_rowmanage,
					mManageAppList.data);
			Bitmap bm = BitmapFactory.decodeResource(
					getResources(), R.drawable.viewer_bg_icon);
			mImageLoader = new ImageLoader(context,
					R.drawable.viewer_bg_icon, bm.getWidth(),
					bm.getHeight());
			this.context = context;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			final ViewWrapper holder;
			if (row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.act_rowmanage, null);
				holder = new ViewWrapper(row);
				row.setTag(holder);
			} else {
				holder = (ViewWrapper) row.getTag();
			}

			final ManageAppList.Item item = mManageAppList.data.get(position);

			if (position % 2 == 0)
				holder.getmll_row().setBackgroundResource(
						R.drawable.viewer_rowpreview_color_even);
			else 
				holder.getmll_row().setBackgroundResource(
						R.drawable.viewer_rowpreview_color_odd);
			
			holder.getmll_row().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d(TAG, "setOnClick() pos=" + position);

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// The progress dialog is shown through mHandler, and the
									// details request then runs on its own thread with the item's
									// ais and market_code.
									Common.CustomProgressShowDialog(
											(Activity) mContext,
											R.style.CustomHourGlass);			
									Log.d(TAG,"CustomProgressShowDialog() called");
								}
							});
							
							Common.httpReqAppDetails(mContext, 
									mManageAppList.data
											.get(position).ais, mManageAppList.data.get(position).market_code,
									R.style.CustomHourGlass, false)
									.start();

						}
					});

			holder.getmIv_icon().setTag(item.icon_image);
			mImageLoader.DisplayImage(item.icon_image,
					(Activity) mContext, holder.getmIv_icon());
			holder.getmTv_main().setText(item.app_name);
			holder.getmTv_date().setText(
					Html.fromHtml(String.format(
							getString(R.string.wd_rowpreview),
							"UPDATE", item.sales_date)));
			holder.getmTv_sub().setText(
					Html.fromHtml(String.format(
							getString(R.string.wd_rowpreview),
							"VERSION", item.appversion)));
			// Market code "BI" gets the bindapp icon; any other code gets the Android icon.
			if (item.market_code.equals("BI"))
				holder.getmIv_market().setBackgroundResource(
						R.drawable.viewer_icon_bindapp);
			else
				holder.getmIv_market().setBackgroundResource(
						R.drawable.viewer_icon_android);
			// Only the exact string "0.00" shows as "free"; any other price string is shown as
			// given.
			if (item.unitprice.equals("0.00"))
				holder.getmTv_price().setText("free");
			else
				holder.getmTv_price().setText(item.unitprice);

			// Reaching the last row loads the next page
			if (mMoreFlag_mgr
					&& position == mManageAppList.data.size() - 1) {
				// Same one-request guard as the preview list, using mMoreFlag_mgr and the manage
				// counter.
				mMoreFlag_mgr = false;
				httpReqManageAppList(agent, mlv_manage, position).start();
			}
			return row;
		}
	}
}
