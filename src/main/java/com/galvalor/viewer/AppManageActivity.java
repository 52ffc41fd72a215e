/*
 * Shows an app management web page in a WebView, but only after a Login object holds a session id,
 * which is appended to the page URL as the sessid query parameter. Every link the page follows
 * passes through shouldOverrideUrlLoading: custom schemes become dialer, mail, store, sharing, APK
 * download or app launch intents, and any other URL loads back into the same WebView. APK
 * downloads go through downloadApkRun, which asks the user first, then shows a progress dialog and
 * runs the DownloadFile task. When the bytes written reach the length the server reported, the
 * task hands the file to the package installer. The login field is created in onCreate before
 * anything reads it, and the cookie managers live from onStart to onStop.
 */
package com.galvalor.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.AppCheckout;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.KakaoLink;
import com.galvalor.Login;
import com.galvalor.album.ais00000002604.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AppManageActivity extends Activity {
	static final String TAG="AppManageActivity";

	WebView mWebview;
	ProgressBar mProgressBar;
	RelativeLayout mContainer;
	Button mbtnBack,mbtnNext,mbtnRefresh;
	TextView mTitle;
	/**
	 * Assigned in onStart, not onCreate, yet onPageFinished and onStop call it, so those callbacks
	 * depend on onStart having run first.
	 */
	CookieSyncManager cookieSyncManager;
	CookieManager cookieManager;
	Context mContext=null;

	/**
	 * A new dialog is built each time the user confirms an install; the DownloadFile task reads
	 * this field to set the maximum and progress and to dismiss it.
	 */
	ProgressDialog mProgressdialog=null;
	DownloadFile mDownloadFile=null;
	
	/**
	 * Holds the account id, password and session id; it is set in onCreate, so it exists by the
	 * time the refresh button can be clicked.
	 */
	Login login=null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mContext=AppManageActivity.this;
		setContentView(R.layout.appmanage);
		mContainer=(RelativeLayout)findViewById(R.id.Container);

		//第一个按钮 Back button
		mTitle=(TextView)findViewById(R.id.title);
		mTitle.setText("App Manage");
		mbtnBack=(Button)findViewById(R.id.back);
		mbtnBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (mWebview.canGoBack()) {
					mWebview.goBack();		
				}
			}
		});
		//第二个按钮 Next button
		mbtnNext=(Button)findViewById(R.id.next);
		mbtnNext.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (mWebview.canGoForward()) {
					mWebview.goForward();
				}
			}
		});
		//第三个按钮 Refresh button
		mbtnRefresh=(Button)findViewById(R.id.refresh);
		mbtnRefresh.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Log.d(TAG,"mbtnRefresh clicked");
				// A session id of at least four characters counts as logged in, so the page simply
				// reloads; otherwise loginRefresh decides between showing the login form and
				// logging in again silently.
				if(login.sessid!=null && login.sessid.length()>=4){
					mWebview.reload();		
				}else{
					loginRefresh();
				}
			}
		});
		
		//初始化webview
		mWebview=(WebView)findViewById(R.id.webview);
		mProgressBar=(ProgressBar)findViewById(R.id.progressbar);
		mWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings websettings  = mWebview.getSettings();
		websettings.setLoadsImagesAutomatically(true);
		websettings.setJavaScriptEnabled(true);
		websettings.setDomStorageEnabled(true);
		websettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		websettings.setSupportZoom(false);
		websettings.setAllowFileAccess(true);
		websettings.setSavePassword(false);
		websettings.setSupportMultipleWindows(false);
		websettings.setAppCacheEnabled(true);
		websettings.setAppCachePath("");
		// Caps the app cache at 1024*1024*4 = 4,194,304 bytes.
		websettings.setAppCacheMaxSize(1024*1024*4);

		mWebview.setWebChromeClient(new WebChromeClient(){
			/**
			 *	WebChromeClient
			 *	onJsAlert : alert 처리
			 **/
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Replaces the page's alert() with a dialog that cannot be cancelled; returning
				// true marks the alert as handled, and result.confirm() must run before the page's
				// script continues.
				new AlertDialog.Builder(AppManageActivity.this)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        result.confirm();
		                    }
		                })
		        .setCancelable(false)
		        .create()
		        .show();
		        return true;
			}
			/**
			 *	WebChromeClient
			 *	onJsConfirm : confirm 처리
			 **/
		    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		        // Both the Cancel button and dismissing the dialog call result.cancel(), so the
		        // page's confirm() gets false whichever way the dialog closes without OK, and the
		        // JsResult is always settled.
		        new AlertDialog.Builder(AppManageActivity.this)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        result.confirm();
		                    }
		                })
		        .setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        result.cancel();
		                    }
		                })
		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                    public void onCancel(DialogInterface dialog) {
		                        result.cancel();
		                    }
		                })
		        .create()
		        .show();
		        return true;
		    }
		    @Override
		    public void onProgressChanged(WebView view, int progress) {

				//progressbar
				if (!mProgressBar.isShown()) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
				mProgressBar.setProgress(progress);
				if (progress == 100)
					mProgressBar.setVisibility(View.GONE);
		    }
		});
		
		mWebview.setWebViewClient(new WebViewClient(){
			/**
			 *	WebViewClient
			 *	onReceivedError : show the error description
			 **/
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				Toast.makeText(AppManageActivity.this,description, Toast.LENGTH_SHORT).show();
			}

		    public void onPageFinished(WebView view, String url){
		        // Pushes cookies set by the just-loaded page from memory into storage.
		        cookieSyncManager.sync();
		    }

		    // Always returns true, so the WebView never navigates on its own; ordinary URLs are
		    // loaded explicitly by the last else branch. Each scheme below is matched by prefix,
		    // except tel:, which matches anywhere in the URL.
		    public boolean shouldOverrideUrlLoading(WebView view, String url){
				Log.v(TAG,"url = "+url);
		        if (url.contains("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
		        } else if (url.startsWith("geo:")) { // 지도처리
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mContext.startActivity(i);
				}else if (url.startsWith("mailto:")) { //이메일 처리
					// EXTRA_EMAIL takes a String array, so the single recipient parsed from the
					// mailto URL is wrapped in one.
					MailTo mt = MailTo.parse(url);
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
					i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
					i.putExtra(Intent.EXTRA_CC, mt.getCc());
					i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
					mContext.startActivity(i);
				} else if(url.startsWith("market:")) {
					Uri uri= Uri.parse(url);
					Intent intent;
					intent = new Intent(Intent.ACTION_VIEW, uri);
					mContext.startActivity(intent);
		        } else if (url.startsWith("bindapk:")) {
					// The file name comes from the filename query parameter. The download source
					// is the same URL with its leading "bindapk:" replaced by "http:", so the rest
					// of the link keeps its host, path and query.
					Uri uri = Uri.parse(url);
					String localdir=Environment.getExternalStorageDirectory()+"/download/";
					String localfile=localdir;
					String filename="bindapp.apk";
					try{
						// Uri.getQueryParameter throws UnsupportedOperationException on a
						// non-hierarchical URI; in that case the default name bindapp.apk stays in
						// place.
						filename = uri.getQueryParameter("filename");
					}catch(UnsupportedOperationException e){
						//nop
					}
					localfile+=filename;
					// Rejects names that resolve outside the download folder; returning true
					// consumes the navigation, so nothing is downloaded or loaded.
					if(!isInsideFolder(localdir,localfile)){
						Log.d(TAG,"invalid file name ["+filename+"]");
						return true;
					}

					String remoteurl=url.replaceFirst("bindapk:","http:");
					downloadApkRun(localfile,remoteurl);
				} else if (url.startsWith("openurl:")) {
					// Opens the http form of the link in an external viewer instead of this
					// WebView.
					String remoteurl=url.replaceFirst("openurl:","http:");
					Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse(remoteurl));
					mContext.startActivity(i);
				} else if (url.startsWith("kakaolink:")) {
					//카카오톡 링크 처리
					Uri kakaouri = Uri.parse(url);
					if(kakaouri!=null){
						try{
							// Builds a share link from the url, appid, appver, msg and appname
							// query parameters with UTF-8 encoding. If it reports itself
							// available, its intent is started; otherwise the store page is
							// opened. Any exception is only printed, so the page stays as it was.
							KakaoLink link = new KakaoLink(mContext,kakaouri.getQueryParameter("url"),kakaouri.getQueryParameter("appid"),
									kakaouri.getQueryParameter("appver"),kakaouri.getQueryParameter("msg"),kakaouri.getQueryParameter("appname"),"UTF-8");
							if(link.isAvailable()){
								mContext.startActivity(link.getIntent());
							}else{
								Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
								mContext.startActivity(i);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						Log.d(TAG,"kakaouri=null because ["+url+"]");
					}
				} else if (url.startsWith("bindappinstall:")) {
					// install only
					Uri uri = Uri.parse(url);
					String localdir=Environment.getExternalStorageDirectory()+"/download/";
					String filename="bindapp.apk";
					try{
						// Names the saved file after the ais parameter: ais=abc gives abc.apk in
						// the download folder. It then goes through the same folder check and http
						// rewrite as bindapk:.
						filename = uri.getQueryParameter("ais")+".apk";
					}catch(UnsupportedOperationException e){
						//nop
					}
					String localfile=localdir+filename;
					if(!isInsideFolder(localdir,localfile)){
						Log.d(TAG,"invalid file name ["+filename+"]");
						return true;
					}

					String remoteurl=url.replaceFirst("bindappinstall:","http:");
					downloadApkRun(localfile,remoteurl);
				}else if(url.startsWith("bindappview:")){
					//application을 Download하여 viewer에서 실행시킨다.
					Uri uri =  Uri.parse(url);
					// Checks out the app named by ais and dataversion through
					// GlobalFunctions.runAppCheckout; a null return means nothing further happens.
					String ais = uri.getQueryParameter("ais");
					String dataversion = uri.getQueryParameter("dataversion");
					AppCheckout downAppCheckout=new AppCheckout(ais,dataversion);
					downAppCheckout.checkouturl=GlobalOptions.checkouturl;
					GlobalFunctions.DownloadFiles dnfilesrun=GlobalFunctions.runAppCheckout(mContext,downAppCheckout);
					if(dnfilesrun!=null){
						dnfilesrun.setOnPostExecuter(new GlobalFunctions.DownloadFiles.OnPostExecuter(){
							@Override
							public void onSuccess(String... args) {
								// The code treats args[0] as the target path and args[1] as the
								// fresh download. It deletes the old target, renames the download
								// onto it, and starts the app from the resulting file.
								File localFile = new File(args[0]);//this is local file
								File downFile = new File(args[1]);//this is download file

								if(localFile.exists())localFile.delete();
								downFile.renameTo(localFile);

								AppCheckout localAppCheckout=new AppCheckout(localFile);//local file
								GlobalFunctions.StartApplication(mContext,localAppCheckout);
							}
							@Override
							public void onFailure(String... args) {
								return;
							}	
						});
					}
				} else if(url.startsWith("bindapprun:")) {
					Uri uri =  Uri.parse(url);
					String fqn=uri.getQueryParameter("fqn");
					// The launched class name is fixed; only the package, fqn, comes from the
					// link.
					String act="com.galvalor.Launcher";
					String marketlink=uri.getQueryParameter("marketlink");
					String ais = uri.getQueryParameter("ais");
					String dataversion = uri.getQueryParameter("dataversion");
					// With both fqn and marketlink present, the app is launched if an activity
					// resolves for that package and class, and marketlink is opened otherwise. If
					// either parameter is missing, the same checkout, rename and start path as
					// bindappview runs instead.
					if(fqn!=null && marketlink!=null){
						Intent intent = new Intent(Intent.ACTION_RUN);
						intent.setComponent(new ComponentName(fqn, act));
						PackageManager packageManager = mContext.getPackageManager();
						if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
							//activity exists
							Log.d(TAG,"Have application "+fqn+":"+act);
							mContext.startActivity(intent);
						}else{
							//activity not exists
							Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse(marketlink));
							mContext.startActivity(i);
						}
					}else{
						Log.d(TAG,"None application "+fqn+":"+act);
						AppCheckout downAppCheckout=new AppCheckout(ais,dataversion);
						downAppCheckout.checkouturl=GlobalOptions.checkouturl;
						GlobalFunctions.DownloadFiles dnfilesrun=GlobalFunctions.runAppCheckout(mContext,downAppCheckout);
						if(dnfilesrun!=null){
							dnfilesrun.setOnPostExecuter(new GlobalFunctions.DownloadFiles.OnPostExecuter(){
								@Override
								public void onSuccess(String... args) {
									File localFile = new File(args[0]);//this is local file
									File downFile = new File(args[1]);//this is download file

									if(localFile.exists())localFile.delete();
									downFile.renameTo(localFile);

									AppCheckout localAppCheckout=new AppCheckout(localFile);//local file
									GlobalFunctions.StartApplication(mContext,localAppCheckout);
								}
								@Override
								public void onFailure(String... args) {
									return;
								}	
							});
						}
					}
				} else {
		            view.loadUrl(url);
		        }
		        return true;
	        }
		});
		
		// update session id
		login=new Login(mContext);
		// Runs last in onCreate, after both WebView clients are installed, so the first page load
		// is already intercepted.
		loginRefresh();
	}
	
	//show the login form, log in again, or load the app manage page with the session id
	public void loginRefresh(){
		Log.d(TAG,login.toString());
		if(login.id==null ||login.id.length()<10 || login.pw==null || login.pw.length()<4 ){
			//login form
			AlertDialog.Builder alert=new AlertDialog.Builder(mContext);
			alert.setTitle("Login");
			alert.setMessage("Enter account and password");
			final View loginView=new LoginPopupView(mContext,login);
			alert.setView(loginView);
			alert.setPositiveButton("Login",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					EditText mId=(EditText)loginView.findViewById(R.id.id);
					final EditText mPwd=(EditText)loginView.findViewById(R.id.pwd);
					// The typed credentials overwrite the stored ones before the login attempt, so
					// a failed attempt still leaves them in login.
					login.id=mId.getText().toString();
					login.pw=mPwd.getText().toString();
					Log.d(TAG,"login="+login.toString());
					//login on a worker thread, its outcome on the UI thread
					new Thread(){ public void run(){
					// Runs off the UI thread because it does network work. The && chain stops at
					// the first failure: downXML must return more than zero, then loadXML must be
					// non-null, then result must equal "1".
					final boolean ok=login.downXML()>0 && login.loadXML()!=null && login.result.equals("1");
					// Dialogs, the keyboard and the WebView may only be touched on the UI thread,
					// so the outcome is handled here.
					runOnUiThread(new Runnable(){ public void run(){
					if(ok){
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mPwd.getWindowToken(), 0);
							
						// Saves the login before loading, so the new session id is stored for
						// later refresh checks.
						login.save(mContext);
						mWebview.loadUrl(GlobalOptions.URLAppManage+"?sessid="+login.sessid);
						Log.v("AppManageActivity","weburl="+GlobalOptions.URLAppManage);		
					} else {
						AlertDialog.Builder alert=new AlertDialog.Builder(mContext);
						alert.setTitle("Login Failed");
						// A null errmsg is reported as a network error; otherwise the message
						// stored on login is shown.
						if(login.errmsg==null){
							alert.setMessage("Network error");
						}else{
							alert.setMessage(login.errmsg);
						}
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
							}
						});
						alert.show();
					}
					}});
					}}.start();
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					//cancel
				}
			});
			alert.show();
		}else if(login.sessid==null || login.sessid.length()<4){
			// Same login check as after the form, but using the stored credentials and without
			// asking the user.
			new Thread(){ public void run(){
			final boolean ok=login.downXML()>0 && login.loadXML()!=null && login.result.equals("1");
			runOnUiThread(new Runnable(){ public void run(){
			if(ok){
				login.save(mContext);
				mWebview.loadUrl(GlobalOptions.URLAppManage+"?sessid="+login.sessid);
				Log.v("AppManageActivity","weburl="+GlobalOptions.URLAppManage);		
			}else{
				AlertDialog.Builder alert=new AlertDialog.Builder(mContext);
				alert.setTitle("Login Failed");
				if(login.errmsg==null){
					alert.setMessage("Network error");
				}else{
					alert.setMessage(login.errmsg);
				}
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						//nop
					}
				});
				alert.show();
			}
			}});
			}}.start();
		}else{
			mWebview.loadUrl(GlobalOptions.URLAppManage+"?sessid="+login.sessid);
			Log.v("AppManageActivity","weburl="+GlobalOptions.URLAppManage);		
		}
	}
	
	/**
	 *	Cookie 세션을 Webview에 구현하기위한 초기화 작업
	 **/
	@Override
	public void onStart(){
	    super.onStart();
	    // Creates the sync manager before it is used. It drops session cookies left from earlier
	    // runs each time the activity starts, and begins the periodic sync that onStop ends.
	    cookieSyncManager = CookieSyncManager.createInstance(mContext);
	    cookieManager = CookieManager.getInstance();
	    cookieManager.setAcceptCookie(true);
	    cookieManager.removeSessionCookie();
	    cookieSyncManager.startSync();
	}
	/**
	 * Action Override
	 * onResume
	 * onPause
	 * onStop 까지
	 */
	@Override
	public void onResume() {
	    super.onResume();
	}
	@Override
	public void onPause() {
	    super.onPause();
	}
	@Override
	public void onStop() {
	    super.onStop();
	    cookieSyncManager.stopSync();
	}
	
	/**
	 * Nothing downloads until the user taps Install. Each confirmation builds a new horizontal
	 * progress dialog and a new DownloadFile task, passing the local path as params[0] and the URL
	 * as params[1]. The maximum of 100 set here is replaced by the content length once the
	 * connection opens.
	 */
	public void downloadApkRun(final String localFILE,final String remoteURL){
		
		  AlertDialog.Builder alertdialog = new AlertDialog.Builder(mContext)
			.setTitle("Application install")
			.setMessage("App will be downloaded and installed\nRecommand to activate WiFi if possible")
			.setPositiveButton("Install", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	mProgressdialog=new ProgressDialog(mContext);
			    	mProgressdialog.setTitle("Application Download"); 
			    	mProgressdialog.setMessage("Wait for a moment..."); 
			    	mProgressdialog.setIndeterminate(false); 
			    	mProgressdialog.setCancelable(false); 
			    	mProgressdialog.setMax(100);
			    	mProgressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
			    	mProgressdialog.show(); 

			    	mProgressdialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			    		public void onCancel(DialogInterface dialog) {
			    			// Handle it when cancel pressed
			    			Toast.makeText(mContext, "Cancel downloading", Toast.LENGTH_LONG).show();
			    		}
			    	});
			    	mDownloadFile=new DownloadFile();
			    	mDownloadFile.execute(localFILE,remoteURL);		        
				} 
			})
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		       }
		    });
		    alertdialog.show();
	}
	@Override
	public void onUserInteraction(){
	    super.onUserInteraction();
	}
	//true if path resolves to a file inside folder
	private static boolean isInsideFolder(String folder, String path){
		try{
			String base=new File(folder).getCanonicalPath();
			String target=new File(path).getCanonicalPath();
			return target.startsWith(base+File.separator);
		}catch(IOException e){
			return false;
		}
	}
	//back key event handler
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (mWebview.canGoBack()) {
							mWebview.goBack();
							b = true;
							Log.v("AppManageActivity", "can goback true");
						} else {
							Log.v("AppManageActivity", "goback  false");
							finish();
							b = true;
						}
					break;
				}
				break;
		}
		return b ? b : super.onKeyDown(keyCode, event);
	}
	/**
	 * The Long result is the number of bytes written, or -1 for a malformed URL. Progress is
	 * published as the running byte total, and the dialog's maximum holds the content length.
	 */
	public class DownloadFile extends AsyncTask<String, Integer, Long> {
	    String localFILE=null;
	    String remoteURL=null;
	    int downloadedSize=0;
	    int totalFileSize=0;
	 
	    @Override
	    protected Long doInBackground(String... params) {
			localFILE=params[0];
			remoteURL=params[1];
			
	        Log.i("AppManageActivity","localfile="+localFILE+" remoteURL="+remoteURL);

	        URL url;
			try {
				url = new URL(params[1]);		
				HttpURLConnection urlConnection=(HttpURLConnection)url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();
				File downloadfile=new File(params[0]);
				FileOutputStream fileOutput=new FileOutputStream(downloadfile);
				InputStream inputStream=urlConnection.getInputStream();
				// HttpURLConnection.getContentLength returns -1 when the length is unknown;
				// totalFileSize then stays non-positive, and onPostExecute reports an error even
				// for a full download.
				totalFileSize=urlConnection.getContentLength();
				mProgressdialog.setMax(totalFileSize);
	 
				byte[] buffer =new byte[2*1024];
				int bufferLength = 0;
	 
				// Copies in 2 KB chunks until read returns no more bytes. Each step publishes the
				// cumulative count: after three full reads that is 6144.
				while ( ( bufferLength = inputStream.read(buffer) )>0 ) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					publishProgress(downloadedSize);
				}
				inputStream.close();
				fileOutput.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mProgressdialog.dismiss();
				// -1 can never reach a positive total, so onPostExecute treats this as a failure.
				return -1L;
			} catch (IOException e) {
				e.printStackTrace();
				mProgressdialog.dismiss();
				// Returns the partial count, which is below the total, so the error toast is
				// shown.
				return (long)downloadedSize;
			}
	        return (long)downloadedSize;
	    }
	    protected void onProgressUpdate(Integer... progress) { 
	        // Updates both the activity's title-bar progress and the dialog with the same
	        // cumulative byte count.
	        setProgress(progress[0]); 
	        mProgressdialog.setProgress(progress[0]);
	    }
	 
	    @Override
	    protected void onPostExecute(Long result) {

	    	mProgressdialog.dismiss();
	        // Install only when the length is known and at least that many bytes arrived. For
	        // example, a total of 10240 and a result of 10240 opens the installer on the file URI
	        // with the APK MIME type, while a total of -1 or a short result shows the toast.
	        if( totalFileSize>0 && result>= totalFileSize){
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setDataAndType(Uri.fromFile(new File(localFILE)),"application/vnd.android.package-archive");
	        	startActivity(intent);        
	        }else{
	        	Toast.makeText(mContext, "Error file is not downloaded correctly", Toast.LENGTH_LONG).show();
	        }		
	    }
	}
}
