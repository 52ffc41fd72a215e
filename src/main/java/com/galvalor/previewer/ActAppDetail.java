/*
 * Shows one app's detail page from an XML extra and runs its purchase, download and install flow.
 * onCreate parses the XML into an AppDetail, then init fills the views and addhook wires the
 * buttons; addhook must run after init because it uses the buttons init looks up. Server calls are
 * built as unstarted threads that post XML and report back through mHandler on the UI thread,
 * pairing showDialog(222) with dismissDialog(222) around each request. onResume re-checks the
 * push-launch flag each time, and onActivityResult uses layout ids as request codes to tell login,
 * comment and billing results apart.
 */
package com.galvalor.previewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ActAppCommentList;
import com.galvalor.common.ActAppCommentWrite;
import com.galvalor.common.Webview;
import com.galvalor.previewer.classlist.AppDetail;
import com.galvalor.previewer.classlist.ImageLoader;
import com.galvalor.viewer.TabWebViewActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Purchase state lives in mAppDetail.item.purchase ("1" means bought), and the request threads and
 * button listeners both read and update it.
 */
public class ActAppDetail extends Activity {
	private final String TAG = "BINDAPP_ActAppDetail";
	/**
	 * Created on the UI thread, so every post from the worker threads below runs its UI work on
	 * that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Holds the activity itself; the inner ImageAdapter has its own field of the same name that
	 * shadows this one.
	 */
	private Context mContext = this;
	/**
	 * Built once in onCreate, so every later read of mAppDetail.item assumes onCreate has already
	 * run.
	 */
	private AppDetail mAppDetail = null;
	/**
	 * Assigned in init and used by addhook and by runnables that reqAppPayment posts, so init must
	 * run before either.
	 */
	private Button mbtn_install, mbtn_bill;

	/**
	 * Set when the purchase_info reply carries code "80"; once set, both the install and the bill
	 * button show the limit alert and stop there.
	 */
	private boolean mInstallLimitFlag = false;
	/**
	 * The WebView user agent taken in onCreate, sent with the comment-count request that
	 * onActivityResult starts.
	 */
	private String agent;
	/**
	 * Comes from the "pushflag" extra; checkPushMsg and the bill button pass it to
	 * loadPreviewApplication and then clear it.
	 */
	private boolean mPushConfirmFlag = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.actappdetail);
		Log.d(TAG, "onCreate invoked");
		// Publishes this activity as the shared context in GlobalOptions for code that reads it
		// there.
		GlobalOptions.mContext = this;

		// A throwaway WebView is created only to read the default browser user agent string, which
		// is then sent with the HTTP requests.
		agent = (new WebView(mContext)).getSettings().getUserAgentString();

		// The XML detail comes in the "xml" extra; every other step reads the parsed item, so this
		// parse must come before init and addhook.
		mAppDetail = new AppDetail(getIntent().getStringExtra("xml"));
		mPushConfirmFlag = getIntent().getBooleanExtra("pushflag", false);

		// Saves the app name to shared prefs under "appname" for other screens to read.
		GlobalFunctions.setAppPrefs(mContext, "appname", this.mAppDetail.item.app_name);

		// Views and buttons are looked up in init; addhook then attaches listeners to them, so
		// swapping these two calls would leave mbtn_install and mbtn_bill null.
		init();
		addhook();
	}

	/**
	 * Called from onResume, so it runs on every return to this screen, not just on first launch.
	 * It acts only while mPushConfirmFlag is true. While the user is still logged out the flag
	 * stays set, so coming back from the login screen repeats the check.
	 */
	private void checkPushMsg() {
		Log.d(TAG, "checkPushMsg() mPushConfirmFlag=" + mPushConfirmFlag);

		if (mPushConfirmFlag) {
			// A stored session key of "0" means no login, so the login screen is opened for a
			// result instead of the app.
			if (GlobalFunctions.getAppPrefs(mContext, "BINDAPP_pref_session_key").equals("0")) {
				Toast.makeText(mContext, R.string.needloginservice, Toast.LENGTH_SHORT).show();
				Intent it = new Intent(mContext, ActAppLogin.class);
				startActivityForResult(it, R.layout.actapplogin);
			}
			else {
				// A push-opened app that has not been bought only gets a non-cancelable notice;
				// nothing is loaded.
				if (mAppDetail.item.purchase.equals("0")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

					builder.setTitle(R.string.wd_alert_title);
					builder.setIcon(R.drawable.icon);
					builder.setMessage(R.string.msg_push_open_noti);
					builder.setCancelable(false);
					builder.setPositiveButton("close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
				else {
					// The toast is posted first so it appears before the 500 ms delayed load below
					// begins.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, R.string.progress_loading, Toast.LENGTH_LONG).show();
						}
					});
					// Loading waits 500 ms, which gives the loading toast time to show before
					// preview loading starts.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							GlobalFunctions.loadPreviewApplication(mContext, mAppDetail.item.ais, mAppDetail.item.appversion, R.string.msg_invalid_drm_app, mPushConfirmFlag);
							// Cleared after the load so a later onResume does not open the preview
							// a second time.
							mPushConfirmFlag = false;
						}
					}, 500);
				}
			}
		}
	}

	/**
	 * Fills the screenshot gallery, text fields, author image and the price or View label. It
	 * starts a purchase_info check for bought apps and removes any APK left from an earlier
	 * download. Must run before addhook.
	 */
	private void init() {
		Gallery gallery = (Gallery) findViewById(R.id.gl_snapshot);
		// Negative spacing makes the screenshot thumbnails overlap a little.
		gallery.setSpacing(-10);
		gallery.setAnimationDuration(2000);
		if (mAppDetail.item.market_reg_info_screenshots != null) {
			gallery.setAdapter(new ImageAdapter(this, mAppDetail.item.market_reg_info_screenshots));
			// With two or more screenshots, the gallery opens on the second item so pictures show
			// on both sides; with one it stays on index 0.
			if (mAppDetail.item.market_reg_info_screenshots.length > 1) {
				gallery.setSelection(1);
			}
			// Tapping a thumbnail opens the photo gallery screen with the full URL array and the
			// tapped index.
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent it = new Intent(mContext, ActMemberPhotoGallery.class);
					it.putExtra("photolisturl", mAppDetail.item.market_reg_info_screenshots);
					it.putExtra("photoidx", position);
					startActivity(it);
				}
			});
		}
		else {
			Toast.makeText(mContext, R.string.msg_screenshot_none, Toast.LENGTH_SHORT).show();
		}

		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(mAppDetail.item.app_name);

		tv = (TextView) findViewById(R.id.tv_desc);
		tv.setText(mAppDetail.item.app_desc);

		tv = (TextView) findViewById(R.id.tv_author);
		tv.setText("by " + mAppDetail.item.nickname);

		tv = (TextView) findViewById(R.id.tv_author2);
		tv.setText(mAppDetail.item.nickname);

		tv = (TextView) findViewById(R.id.tv_authordesc);
		tv.setText(mAppDetail.item.appinfo_authordesc);
		
		tv = (TextView) findViewById(R.id.tv_comment);
		tv.setText(String.format("%s", mAppDetail.item.reply_count));

		ImageLoader il = new ImageLoader(mContext, R.drawable.viewer_bg_profile);
		ImageView iv = (ImageView) findViewById(R.id.iv_author);
		iv.setTag(mAppDetail.item.appinfo_profile_image);
		il.DisplayImage(mAppDetail.item.appinfo_profile_image, (Activity) mContext, iv);

		mbtn_install = (Button) findViewById(R.id.btn_install);
		mbtn_bill = (Button) findViewById(R.id.btn_bill);

		// Only the string "1" counts as bought; any other value, including "0", takes the price
		// branch and hides the install button.
		if (mAppDetail.item.purchase.equals("1")) {
			mbtn_bill.setText("View");
			mbtn_install.setVisibility(View.VISIBLE);
			// For a bought app, asks the server for the install certificate right away; this shows
			// the progress dialog 222.
			checkServerForAppPurchase_info();
		}
		else {
			// The price is compared as text, so only "0.00" and "0" show as Free; for example
			// "0.0" would go to the priced branch.
			if (mAppDetail.item.market_reg_info_price.equals("0.00") || mAppDetail.item.market_reg_info_price.equals("0")) {
				mbtn_bill.setText("Free");
			}
			else {
				// Korean locale puts the won suffix after the number, e.g. "1000" becomes "1000원";
				// every other language shows "$" first, e.g. "$1.99".
				if (Common.Lang.equals("ko")) {
					mbtn_bill.setText(mAppDetail.item.market_reg_info_price + "원");
				}
				else {
					mbtn_bill.setText("$" + mAppDetail.item.market_reg_info_price);
				}
			}
			mbtn_install.setVisibility(View.GONE);
		}

		// Download path pattern: <storage>/.<ais>/download_<ais>.apk. The install button builds
		// the same string, so the two must stay in step.
		String localfile = String.format("%s/.%s/download_%s.apk", GlobalOptions.StorageDir2(), mAppDetail.item.ais, mAppDetail.item.ais);

		// File 객체의 존재 여부를 체크해보자.
		try {
			File f = new File(localfile);

			// Only a non-empty file is removed, so each visit to this screen starts without a
			// stale download. The ".apk.d" file beside it is removed in the same step.
			if (f.isFile() && f.length() > 0) {
				try {
					boolean rlt = f.delete();
					Log.d(TAG, "[Delete] file=" + localfile + " result=" + rlt);

					// The second delete only runs when the .apk file was present; a lone ".apk.d"
					// file is left as it is.
					localfile = String.format("%s/.%s/download_%s.apk.d", GlobalOptions.StorageDir2(), mAppDetail.item.ais, mAppDetail.item.ais);
					f = new File(localfile);
					f.delete();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "file NotExist=" + e.toString());
		}
	}

	/**
	 * Returns an unstarted thread that posts payment_info XML to the payment URL. The caller must
	 * call showDialog(222) first, because the thread always dismisses it. On code "00" the screen
	 * switches to the bought state.
	 */
	private Thread reqAppPayment(final String xmldata, final String agent) {
		Thread t = new Thread() {
			public void run() {
				String xml;
				// Blocking network call, which is why this runs on a worker thread; an empty
				// string means no response.
				xml = GlobalFunctions.postData(Uri.parse(GlobalOptions.payment), xmldata, agent, mContext);
				// The dismiss is posted before the reply is checked, so the dialog closes on both
				// success and failure.
				mHandler.post(new Runnable() {
					public void run() {
						dismissDialog(222);
					}
				});
				// An empty reply ends the thread after a timeout toast, and the purchase state
				// stays as it was.
				if (xml.equals("")) {
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				Node root = GlobalFunctions.parse(xml, "errors");
				List<String> xmlResult = new ArrayList<String>();

				if (GlobalFunctions.find(root, "code", xmlResult) != 0) {
					// Takes the two characters at index 5 and 6 of the first code value, so the
					// code must be at least seven characters long. For a seven-character code
					// these are its last two characters.
					String code = xmlResult.get(0).substring(5, 7);

					Log.d(TAG, "xmlResult.get(0)=" + xmlResult.get(0) + " code=" + code);
					// Success turns the bill button into View, shows install, fetches the
					// certificate and marks the item bought. All of this happens in one posted
					// runnable, so the UI and the purchase flag change together.
					if (code.equals("00")) {
						mHandler.post(new Runnable() {
							public void run() {
								mbtn_bill.setText("View");
								mbtn_install.setVisibility(View.VISIBLE);
								checkServerForAppPurchase_info();
								// Set after checkServerForAppPurchase_info starts its thread; that
								// thread does not read the purchase field.
								mAppDetail.item.purchase = "1";
							} // run
						}); // handler
					} // if code 00
					else {
						if (GlobalFunctions.find(root, "message", xmlResult) != 0) {
							final String errmsg = (String) xmlResult.get(0);
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
								} // run
							}); // handler
						} // if
					}// else for code 00 not
				} // if
			} // run
		}; // thread

		return t;
	}

	/**
	 * Sends the device id, the fixed platform "Android" and the model as purchase_info XML. It
	 * shows dialog 222 before starting the thread, which dismisses it when the reply arrives.
	 */
	private void checkServerForAppPurchase_info() {
		String tag_names[] = { "device_uid", "platform", "model" };

		// Reads the telephony device id; this needs the phone-state permission, or the system
		// service may throw.
		String tag_values[] = { ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId(), "Android", Build.MODEL, };
		String xmlData = GlobalFunctions.buildXML("purchase_info", tag_names, tag_values);

		// Shown here on the UI thread before the worker starts, so the worker's dismissDialog(222)
		// always has a dialog to close.
		showDialog(222);
		// Takes a fresh user agent here instead of using the agent field set in onCreate.
		String agent = (new WebView(mContext)).getSettings().getUserAgentString();
		reqAppPurchase_info(xmlData, agent).start();
	}

	/**
	 * Returns an unstarted thread that checks the purchase for this goodcode and ais. It stores
	 * the returned certification on success, sets the install limit on "80" and opens login on
	 * "93"; any other code shows the server message.
	 */
	private Thread reqAppPurchase_info(final String xmldata, final String agent) {
		Thread t = new Thread() {
			public void run() {
				// URL pattern: <purchase>/<goodcode>/BI/<ais>, so both goodcode and ais must be
				// present in the detail XML.
				String url = String.format("%s/%s/BI/%s", GlobalOptions.purchase, mAppDetail.item.goodcode, mAppDetail.item.ais);
				String xml = GlobalFunctions.postData(Uri.parse(url), xmldata, agent, mContext);

				mHandler.post(new Runnable() {
					public void run() {
						dismissDialog(222);
					}
				});
				if (xml.equals("")) {
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}

				Node root = GlobalFunctions.parse(xml, "errors");
				List<String> xmlResult = new ArrayList<String>();

				if (GlobalFunctions.find(root, "code", xmlResult) != 0) {
					// Same two-character code slice as in reqAppPayment: index 5 and 6 of the
					// first code value.
					String code = xmlResult.get(0).substring(5, 7);
					Log.d(TAG, "xmlResult.get(0)=" + xmlResult.get(0) + " code=" + code);

					if (code.equals("00")) {
						// The certification is read from the purchase_info element, not from the
						// errors element that holds the code.
						Node certkeyroot = GlobalFunctions.parse(xml, "purchase_info");
						xmlResult.clear();
						// xmlResult is cleared first so the certification lookup does not start
						// with the code value left in the list.
						if (GlobalFunctions.find(certkeyroot, "certification", xmlResult) != 0) {
							// store the purchased app's certification on external storage
							writeSDcardCertificationDRM(mAppDetail.item.ais, xmlResult.get(0));
						}
					}
					else {
						// Code "80" means the install limit is reached; the flag is written from
						// this worker thread and read by the button listeners.
						if (code.equals("80")) {
							// Once set, the flag stays true for the rest of this activity's life;
							// nothing in this class clears it.
							mInstallLimitFlag = true;
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(mContext, R.string.msg_install_max_limit_err, Toast.LENGTH_LONG).show();
								}
							});
						}
						else if (code.equals("93")) { // 사용자 세션이 invalid 할 경우 회원 로그인 절차/화면으로 이동
							// Code "93" sends the user to the login screen with plain
							// startActivity, so no result comes back to onActivityResult.
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(mContext, R.string.needloginservice, Toast.LENGTH_SHORT).show();
									Intent it = new Intent(mContext, ActAppLogin.class);
									startActivity(it);
								}
							});
						}
						else {
							if (GlobalFunctions.find(root, "message", xmlResult) != 0) {
								final String errmsg = (String) xmlResult.get(0);
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
									} // run
								}); // handler
							} // if
						}// else for code 00 not
					} // else
				} // if
			} // run
		}; // thread

		return t;
	}

	private Thread reqAppInstallRegist(final String agent, final String xmldata) {
		Thread t = new Thread() {
			public void run() {
				String url = String.format("%s/%s", GlobalOptions.regist, GlobalFunctions.getMarketCodeFromVersionName(mContext));

				String xml = GlobalFunctions.postData(Uri.parse(url), xmldata, agent, mContext);
				mHandler.post(new Runnable() {
					public void run() {
						dismissDialog(222);
					}
				});
				if (xml.equals("")) {
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}

				Node root = GlobalFunctions.parse(xml, "errors");
				List<String> xmlResult = new ArrayList<String>();

				if (GlobalFunctions.find(root, "code", xmlResult) != 0) {
					String code = xmlResult.get(0).substring(5, 7);
					Log.d(TAG, "xmlResult.get(0)=" + xmlResult.get(0) + " code=" + code);

					if (code.equals("00")) {
						// Store 설치 및 다운로드 카운트 등록 완료
					}
					else {
						if (code.equals("LOG1496")) {
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(mContext, R.string.msg_login_pwd_err, Toast.LENGTH_SHORT).show();
								} // run
							}); // handler
						}
						else if (GlobalFunctions.find(root, "message", xmlResult) != 0) {
							final String errmsg = xmlResult.get(0);
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
								} // run
							}); // handler
						} // if
					}// else for code 00 not
				} // if
			} // run
		}; // thread

		return t;
	}

	/**
	 * Attaches listeners to the install, bill, comment, social and market controls. Needs init to
	 * have set mbtn_install and mbtn_bill, and mAppDetail to be parsed.
	 */
	private void addhook() {
		mbtn_install.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shown first so no download starts once the install limit is reached.
				if (mInstallLimitFlag) {
					new AlertDialog.Builder(mContext).setMessage(R.string.msg_install_max_limit_err).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
					return;
				}

				String apkurl = "";
				// Picks the first package entry whose market code is "BI", ignoring case; entries
				// with a null market code are skipped.
				for (int i = 0; i < mAppDetail.item.pdata.size(); i++) {
					if (mAppDetail.item.pdata.get(i).market_code != null && mAppDetail.item.pdata.get(i).market_code.toUpperCase().equals("BI")) {
						apkurl = mAppDetail.item.pdata.get(i).apk_url;
						break;
					}
				}

				// With no "BI" entry the tap does nothing, and no message is shown.
				if (apkurl.equals("")) {
					return;
				}

				// Final so the download callbacks can use it; it must match the path init deletes.
				final String localfile = String.format("%s/.%s/download_%s.apk", GlobalOptions.StorageDir2(), mAppDetail.item.ais, mAppDetail.item.ais);

				// File 객체의 존재 여부를 체크해보자.
				try {
					// Creates the hidden per-app folder so the download has somewhere to write.
					File dir = new File(GlobalOptions.StorageDir2() + "/." + mAppDetail.item.ais);
					dir.mkdirs();

					File f = new File(localfile);
					// A file over 100 bytes counts as a finished download, so a smaller leftover
					// is downloaded again.
					if (f.isFile() && f.length() > 100) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);

							Log.d(TAG, "[onSuccess] args[0]=" + localfile + ".d");
							// In this reuse branch the installer is given the path with ".d"
							// added, the same name that init removes next to the .apk.
							Uri apkUri = Uri.fromFile(new File(localfile + ".d"));
							intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
							mContext.startActivity(intent);
							return;
						}
						catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(mContext, "apk file launch error: " + e.getMessage(), Toast.LENGTH_LONG).show();
							return;
						}
					}
				}
				catch (Exception e) {
					Log.e(TAG, "file NotExist=" + e.toString());
				}

				// The download gets the APK URL, the target path, the user agent and the stored
				// session key and session data. What it calls back with decides which of the two
				// callbacks runs.
				GlobalFunctions.DownloadFile dnrun = new GlobalFunctions.DownloadFile(mContext, "Download", "Start to download apk\nWait for a moment...", apkurl, localfile, (new WebView(mContext)).getSettings().getUserAgentString(), GlobalFunctions.getAppPrefs(mContext,
						"BINDAPP_pref_session_key"), GlobalFunctions.getAppPrefs(mContext, "BINDAPP_pref_session_data"));

				// The callbacks use the path that DownloadFile passes as their first argument, not
				// localfile.
				dnrun.setOnPostExecuter(new GlobalFunctions.DownloadFile.OnPostExecuter() {
					@Override
					public void onSuccess(String... args) {
						// Opens the system package installer on the downloaded file through an
						// ACTION_VIEW intent with the APK MIME type; if launching fails, the error
						// shows as a toast.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);

							Log.d(TAG, "[onSuccess] args[0]=" + args[0]);
							Uri apkUri = Uri.fromFile(new File(args[0]));
							intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
							mContext.startActivity(intent);
						}
						catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(mContext, "apk file launch error: " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(String... msg) {
						// The failed partial file is deleted so the size check above won't later
						// reuse it.
						File mediafile = new File(msg[0]);

						// 다운로드된 파일 삭제 처리
						mediafile.delete();
						new AlertDialog.Builder(mContext).setMessage(R.string.appdetail_install_error).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
				});
				dnrun.execute();
			}
		});

		mbtn_bill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Custom apps skip in-app billing and open the first "GG" market URL; with no such
				// entry they show the install-error alert.
				if (mAppDetail.item.custom_app.equals("1")) {
					for (int i = 0; i < mAppDetail.item.pdata.size(); i++) {
						if (mAppDetail.item.pdata.get(i).market_code != null && mAppDetail.item.pdata.get(i).market_code.toUpperCase().equals("GG")) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(mAppDetail.item.pdata.get(i).market_url));
							startActivity(intent);
							return;
						}
					}

					new AlertDialog.Builder(mContext).setMessage(R.string.appdetail_install_error).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
					return;
				}

				// Checked after the custom-app branch, so the limit does not block custom apps
				// that go to the market.
				if (mInstallLimitFlag) {
					new AlertDialog.Builder(mContext).setMessage(R.string.msg_install_max_limit_err).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
					return;
				}

				// Buying needs a login; a session key of "0" opens login for a result. When login
				// returns, onResume re-runs checkPushMsg.
				if (GlobalFunctions.getAppPrefs(mContext, "BINDAPP_pref_session_key").equals("0")) {
					Toast.makeText(mContext, R.string.needloginservice, Toast.LENGTH_SHORT).show();
					Intent it = new Intent(mContext, ActAppLogin.class);
					startActivityForResult(it, R.layout.actapplogin);
					return;
				}

				// An app that has not been bought goes to payment; an app that has been bought
				// opens its preview in the else branch.
				if (mAppDetail.item.purchase.equals("0")) {
					// Free apps skip the payment page and send payment_info at once with reply
					// code "0000" and method "CARD", as if a payment had succeeded.
					if (mAppDetail.item.market_reg_info_price.equals("0.00") || mAppDetail.item.market_reg_info_price.equals("0")) {
						String tag_names[] = { "paymethod", "goodcode", "currency", "replycode", "ais", "market_code", "user_seq" };
						String tag_values[] = { "CARD", mAppDetail.item.goodcode, mAppDetail.item.market_reg_info_currency, "0000", mAppDetail.item.ais, mAppDetail.item.market_code, Common.getUser_Seq(mContext) };
						String xmlData = GlobalFunctions.buildXML("payment_info", tag_names, tag_values);
						showDialog(222);
						String agent = (new WebView(mContext)).getSettings().getUserAgentString();
						reqAppPayment(xmlData, agent).start();
						return;
					}

					// Loaded but not used; the dialog below reads the same array by resource id.
					String[] paymentMethdlist = mContext.getResources().getStringArray(R.array.card_maked);
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(mContext);

					alt_bld.setIcon(R.drawable.icon);
					alt_bld.setTitle(R.string.msg_card_info_select);
					alt_bld.setSingleChoiceItems(R.array.card_maked, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the first card choice opens the billing page; any other index
							// shows a "preparing" toast and closes the dialog.
							if (which == 0) {
								String lang = "ko";
								if (!Common.Lang.equals("ko")) {
									lang = "en";
								}

								String url = String.format("http://payments.example/paygate/form.php?lang=%s&goodcode=%s&unitprice=%s&nickname=%s", lang, mAppDetail.item.goodcode, mAppDetail.item.market_reg_info_price, GlobalFunctions.getAppPrefs(mContext,
										"BINDAPP_pref_user_nickname"));
								// The billing page opens in TabWebViewActivity with the app name
								// and the billing word as its title.
								Intent intent = new Intent(mContext, TabWebViewActivity.class);
								intent.putExtra("title", String.format("%s %s", mAppDetail.item.app_name, getString(R.string.wd_billing)));
								intent.putExtra("address", url);

								// The tabwebview layout id is the request code, so
								// onActivityResult can read the "result" array this page returns.
								startActivityForResult(intent, R.layout.tabwebview);
							}
							else {
								Toast.makeText(mContext, R.string.msg_card_make_preparing, Toast.LENGTH_SHORT).show();
							}

							dialog.dismiss();
						}
					});
					AlertDialog alert = alt_bld.create();
					alert.show();
				}
				else {
					// An app that has been bought loads its preview through the handler, passing
					// the push flag and then clearing it, as checkPushMsg does.
					Toast.makeText(mContext, R.string.progress_loading, Toast.LENGTH_SHORT).show();
					mHandler.post(new Runnable() {
						public void run() {
							GlobalFunctions.loadPreviewApplication(mContext, mAppDetail.item.ais, mAppDetail.item.appversion, R.string.msg_invalid_drm_app, mPushConfirmFlag);
							// Cleared so a later checkPushMsg does not treat this as a push launch
							// again.
							mPushConfirmFlag = false;
						}
					});
					return;
				}// else
			}
		});

		TextView tv = (TextView) findViewById(R.id.tv_comment);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The list screen uses the same request code as the write screen, so an OK result
				// from either one refreshes the comment count.
				Intent it = new Intent(mContext, ActAppCommentList.class);
				it.putExtra("comment_type", "app");
				it.putExtra("title", mAppDetail.item.app_name);
				it.putExtra("desc", mAppDetail.item.app_desc);
				it.putExtra("ais", mAppDetail.item.ais);
				it.putExtra("reply_type", "0");
				it.putExtra("reply_string", String.format("%s%s", mAppDetail.item.ais, "@"));
				// The reply string is the ais followed by "@", e.g. "123@" for ais "123".
				startActivityForResult(it, R.layout.actappcommentwrite);
			}
		});

		tv = (TextView) findViewById(R.id.tv_commentwrite);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActAppCommentWrite.class);
				it.putExtra("title", mAppDetail.item.app_name);
				it.putExtra("desc", mAppDetail.item.app_desc);
				it.putExtra("ais", mAppDetail.item.ais);
				it.putExtra("reply_type", "0");
				it.putExtra("reply_string", String.format("%s%s", mAppDetail.item.ais, "@"));
				// On RESULT_OK the returned intent must carry "ais"; onActivityResult uses it to
				// re-fetch the count.
				startActivityForResult(it, R.layout.actappcommentwrite);
			}
		});

		Button btn = (Button) findViewById(R.id.btn_twitter);

		// Any value other than "1" disables the button and swaps in its hit-state background, so
		// no listener is attached.
		if (!mAppDetail.item.sns_twitter_active.equals("1")) {
			btn.setBackgroundResource(R.drawable.viewer_btn_profile_twitter_hit);
			btn.setEnabled(false);
		}
		else {
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.addCategory("android.intent.category.BROWSABLE");
					intent.setData(Uri.parse(mAppDetail.item.sns_twitter));
					startActivity(intent);
				}
			});
		}

		btn = (Button) findViewById(R.id.btn_facebook);

		if (!mAppDetail.item.sns_facebook_active.equals("1")) {
			btn.setBackgroundResource(R.drawable.viewer_btn_profile_facebook_hit);
			btn.setEnabled(false);
		}
		else {
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intentt = new Intent(mContext, Webview.class);
					intentt.putExtra("address", mAppDetail.item.sns_facebook);
					startActivity(intentt);

				}
			});
		}
		btn = (Button) findViewById(R.id.btn_mail);
		if (!mAppDetail.item.sns_email_active.equals("1")) {
			btn.setBackgroundResource(R.drawable.viewer_btn_profile_mail_hit);
			btn.setEnabled(false);
		}
		else {
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Intent intent = new Intent(Intent.ACTION_SEND);

					intent.setType("text/plain");

					// Looks for ACTION_SEND text/plain handlers so a preferred mail app can be
					// picked directly.
					PackageManager pm = getPackageManager();

					List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
					ResolveInfo best = null;
					// The loop does not stop at the first match, so the last matching handler
					// wins. A match is a package name ending in ".gm" or a class name containing
					// the checked word.
					for (final ResolveInfo info : matches) {
						if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
							best = info;
						}
					}
					// With no match the intent stays implicit and the system chooser decides.
					if (best != null) {
						intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
					}
					String[] title = { mAppDetail.item.sns_email };
					intent.putExtra(Intent.EXTRA_EMAIL, title);
					startActivity(intent);

				}
			});
		}

		btn = (Button) findViewById(R.id.btn_androidmarket);
		// The market button is highlighted only when a "GG" entry has a non-empty URL, but it
		// stays clickable either way.
		for (int i = 0; i < mAppDetail.item.pdata.size(); i++) {
			if (mAppDetail.item.pdata.get(i).market_code != null && mAppDetail.item.pdata.get(i).market_code.toUpperCase().equals("GG") && mAppDetail.item.pdata.get(i).market_url.length() > 0) {
				btn.setBackgroundResource(R.drawable.viewer_link_androidmarket_hit);
				break;
			}
		}

		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the first "GG" entry even if its URL is empty. With no "GG" entry, the tap
				// does nothing.
				for (int i = 0; i < mAppDetail.item.pdata.size(); i++) {
					if (mAppDetail.item.pdata.get(i).market_code != null && mAppDetail.item.pdata.get(i).market_code.toUpperCase().equals("GG")) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(mAppDetail.item.pdata.get(i).market_url));
						startActivity(intent);
						break;
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Log.d(TAG, String.format("[onActivityResult] requestcode(%d) resultCode(%d)", requestCode, resultCode));
		// Request codes are layout ids; a cancelled result, or any code not matched here, is
		// ignored.
		if (requestCode == R.layout.actappcommentwrite && resultCode == RESULT_OK) {
			String ais = intent.getStringExtra("ais");
			// Uses the agent field that onCreate filled in.
			httpReqCommentCount(agent, ais).start();
		}
		else if (requestCode == R.layout.tabwebview && resultCode == RESULT_OK) {
			// The billing page returns a string array: index 0 is the reply code and index 1 the
			// reply message.
			String[] arr = intent.getStringArrayExtra("result");

			// Reply code "0000" means payment succeeded; the payment is then sent to the server
			// only after the user taps OK.
			if (arr[0].equals("0000")) {
				new AlertDialog.Builder(mContext).setMessage(R.string.msg_appinfo_billing_ok).setCancelable(true).setTitle(R.string.app_name).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String tag_names[] = { "paymethod", "goodcode", "currency", "replycode", "ais", "market_code", "user_seq", "replymsg" };
						// Same payment XML as the free-app path, plus the gateway's reply code and
						// message as replycode and replymsg.
						String tag_values[] = { "CARD", mAppDetail.item.goodcode, mAppDetail.item.market_reg_info_currency, arr[0], mAppDetail.item.ais, mAppDetail.item.market_code, Common.getUser_Seq(mContext), arr[1] };
						String xmlData = GlobalFunctions.buildXML("payment_info", tag_names, tag_values);
						showDialog(222);
						String agent = (new WebView(mContext)).getSettings().getUserAgentString();
						reqAppPayment(xmlData, agent).start();
					}
				}).show();
			}
			else {
				// On failure the gateway's reason from arr[1] is added after the billing-error
				// text.
				String errmsg = String.format("%s\n(Reason : %s)", getString(R.string.msg_appinfo_billing_error), arr[1]);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(errmsg).setCancelable(true).setTitle(R.string.app_name).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		}

	}

	/**
	 * Returns an unstarted thread that fetches the comment count for one ais. Unlike the purchase
	 * requests, it shows dialog 222 itself by posting to the handler. Any exception is only
	 * logged.
	 */
	private Thread httpReqCommentCount(final String agent, final String ais) {
		Thread t = new Thread() {
			public void run() {
				try {
					// Posted from the worker because dialogs must be created on the UI thread; a
					// fast reply still dismisses it afterwards, since posts run in order.
					mHandler.post(new Runnable() {
						public void run() {
							showDialog(222);
						}
					});
					String mMode = "0";

					// URL pattern: <reply_info>/<ais>/0/count, with mode fixed at "0".
					String url = String.format("%s/%s/%s/count", GlobalOptions.reply_info, ais, mMode);

					Log.d(TAG, url);
					String xml = GlobalFunctions.getData(url, agent, mContext);

					mHandler.post(new Runnable() {
						public void run() {
							dismissDialog(222);
						}
					});
					if ("".equals(xml)) {
						Log.e(TAG, "query failed");
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}

					// The result code uses the same index 5 to 7 slice as the other requests, so
					// it must be at least seven characters long.
					String rlt = GlobalFunctions.getXmlResultCode(xml);

					if (rlt.substring(5, 7).equals("00")) {
						mHandler.post(new Runnable() {
							public void run() {
								// Both the stored count and the label change on the UI thread, so
								// init's display and this refresh show the same value.
								mAppDetail.item.reply_count = GlobalFunctions.getXmlFindKeyValue(xml, "item", "cnt");
								TextView tv = (TextView) findViewById(R.id.tv_comment);
								tv.setText(String.format("%s", mAppDetail.item.reply_count));
							}
						});
					}
					else {
						Log.d(TAG, "[xml]error code=" + rlt);
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mContext, GlobalFunctions.getXmlResultMessage(xml), Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}

				}
				catch (Exception e) {
					Log.e(TAG, "[httpReqCommentList] error :" + e.toString());
				}
			}
		};

		return t;
	}

	/**
	 * Builds the only managed dialog, id 222: a cancelable spinner that every network request
	 * shows and dismisses; other ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 222:
			// Uses the CustomHourGlass style with a bare ProgressBar, so the dialog has no title
			// or message.
			dialog = new Dialog(mContext, R.style.CustomHourGlass);
			dialog.addContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Cancelable, so the user can close the spinner with back while the request thread
			// keeps running.
			dialog.setCancelable(true);
			break;
		}
		return dialog;
	}

	/**
	 * Feeds screenshot URLs to the gallery, one ImageView per position, with images loaded by an
	 * ImageLoader sized like the placeholder.
	 */
	public class ImageAdapter extends BaseAdapter {
		/** The parent context */
		private Context mContext;
		/**
		 * Declared but never assigned in this adapter.
		 */
		int mGalleryItemBackground;
		private String[] mPhotos;
		private ImageLoader mImageLoader;

		/**
		 * Decodes the placeholder resource only to read its width and height for sizing the
		 * loader.
		 */
		public ImageAdapter(Context c, String[] photos) {
			mContext = c;
			mPhotos = photos;
			// size the loader by the placeholder image.

			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.bg_screenshot);

			mImageLoader = new ImageLoader(mContext, R.drawable.bg_screenshot, bm.getWidth(), bm.getHeight());
		}

		/**
		 * return the amount of images we have.
		 */
		public int getCount() {
			// The URL array must not be null; init only builds this adapter when screenshots are
			// present.
			return mPhotos.length;
		}

		/**
		 * return the position; the view itself is built in getView.
		 */
		public Object getItem(int position) {
			// Returns the index itself; callers get URLs from the array, not from getItem.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * make a view to hold each thumbnail image.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			// make an imageview to hold a picture
			ImageView i = new ImageView(mContext);
			int px;
			
			// 130 dp converted to pixels: at density 2.0 px is 260, so each thumbnail is 210 by
			// 260 pixels.
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics());
			
			// provide layout params for the ImageView.
			Gallery.LayoutParams gLP = new Gallery.LayoutParams(px - 50, px); 
			LinearLayout.LayoutParams llP = new LinearLayout.LayoutParams(px - 50, px);
			i.setLayoutParams(gLP);

			// Tags the view with its URL before DisplayImage, as init does for the author image.
			i.setTag(mPhotos[position]);

			Log.d(TAG, "px="+px+" [Thumbnail]" + mPhotos[position]);
			// A new ImageView is built on every call because convertView is never reused.
			mImageLoader.DisplayImage(mPhotos[position], (Activity) mContext, i);

			// return the imageview for this index
			return i;
		}
	}

	/**
	 * Writes the certification for one ais to <storage>/.apkdrm/ais<ais>, replacing any earlier
	 * file. Errors are only logged, so the caller never learns whether the write worked.
	 */
	private void writeSDcardCertificationDRM(String ais, String key) {
		try {
			File dir = new File(GlobalOptions.StorageDir2() + "/.apkdrm");
			dir.mkdirs();

			// The file name is "ais" followed by the ais value, with no extension.
			File file = new File(GlobalOptions.StorageDir2() + "/.apkdrm/ais" + ais);
			FileOutputStream fos;

			Log.d(TAG, "ais=" + ais);

			// The old file is removed first so the new key fully replaces it.
			if (file.exists()) {
				file.delete();
			}

			fos = new FileOutputStream(file);
			// getBytes uses the platform default charset, so readers must decode with the same
			// one.
			fos.write(key.getBytes());
			fos.close();
		}
		catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException=" + e.toString());
		}
		catch (Exception e) {
			Log.e(TAG, "Exception=" + e.toString());
		}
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
		// Runs on every resume, after onCreate and after returning from the login or billing
		// screens, so a push launch is handled once the screen is visible.
		checkPushMsg();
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
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		Log.d(TAG, "onSaveInstanceState(Bundle) invoked");
	}

}
