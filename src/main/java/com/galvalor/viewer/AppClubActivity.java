/*
 * Shows a web page in a WebView with back, forward and refresh buttons, and turns special links
 * from that page into native actions. shouldOverrideUrlLoading is the hub. Dial, map, mail and
 * market links become intents. The bindapk and bindappinstall links go through downloadApkRun to
 * the DownloadFile task, which saves an APK under the external download directory and then opens
 * the package installer. The bindappview and bindapprun links hand the work to
 * GlobalFunctions.runAppCheckout. mProgressdialog is shared between downloadApkRun and
 * DownloadFile, so it is created when the user taps Install, before the task starts.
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
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.AppCheckout;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.KakaoLink;
import com.galvalor.album.ais00000002604.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class AppClubActivity extends Activity {
	
	final static String TAG = "AppClubActivity";
	
	Context mContext = null;
	RelativeLayout mContainer;
	WebView mWebview;
	TextView mTitle;
	Button mbtnBack;
	Button mbtnNext;
	Button mbtnRefresh;
	ProgressBar mProgressBar;
	/**
	 * Created in downloadApkRun's Install handler and used by DownloadFile for progress and
	 * dismissal, so it must be set before any DownloadFile runs.
	 */
	ProgressDialog mProgressdialog = null;
	/**
	 * Holds the most recently started download task; a new Install tap replaces it.
	 */
	DownloadFile mDownloadFile = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setContentView(R.layout.appclub);
		
		mContainer = (RelativeLayout) findViewById(R.id.Container);
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setText("App Club");
		
		mbtnBack = (Button) findViewById(R.id.back);
		mbtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// go to previous html
				if(mWebview.canGoBack()){
					mWebview.goBack();
				}
			}
		});

		mbtnNext = (Button) findViewById(R.id.next);
		mbtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// go to next html
				if(mWebview.canGoForward()){
					mWebview.goForward();
				}
			}
		});

		mbtnRefresh = (Button) findViewById(R.id.refresh);
		mbtnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// refresh html
				mWebview.reload();
			}
		});

		
		mWebview = (WebView) findViewById(R.id.webview);

        mProgressBar = (ProgressBar)findViewById(R.id.progressbar);
        
		mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings websettings = mWebview.getSettings();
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
		// Caps the application cache at 4 MiB (1024*1024*4 = 4,194,304 bytes).
		websettings.setAppCacheMaxSize(1024*1024*4);

		mWebview.setWebChromeClient(new WebChromeClient() {
			
			// Returning true means the app shows the message itself. The dialog cannot be
			// cancelled, so the only way out is OK, which always calls confirm and releases the
			// page's script.
			@Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(AppClubActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                                result.confirm();
	                            }
	                        }
                        )
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            // Every way of closing this dialog resolves the JsResult: OK confirms, while Cancel
            // and a back-press dismissal both cancel, so the page's confirm() always gets an
            // answer.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(AppClubActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                                result.confirm();
	                            }
	                        }
                        )
	                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                                result.cancel();
	                            }
	                        }
                        )
	                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                            public void onCancel(DialogInterface dialog) {
	                                result.cancel();
	                            }
	                        }
                        )
                        .create()
                        .show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {

            	// The bar is shown again on every update, so each new load brings it back after it
            	// was hidden at 100.
            	if( !mProgressBar.isShown() ){
            		mProgressBar.setVisibility(View.VISIBLE);
            	}
        		
        		mProgressBar.setProgress(progress);
        		if (progress == 100) {
        			mProgressBar.setVisibility(View.GONE);
        		}                    
            }        
		});	   
		
		mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only shows the error text; the WebView keeps whatever it displayed before.
                Toast.makeText(AppClubActivity.this, description, Toast.LENGTH_SHORT ).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            // The checks run in order and the first match wins. The dial check uses contains
            // rather than startsWith, so any URL holding "tel:" anywhere goes to the dialer before
            // the other schemes are tested. The method returns true on every path, so the WebView
            // never loads a URL by itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Log.v(TAG,"url = "+url);
				
				if( url.contains("tel:") ) {                          
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					mContext.startActivity(intent);					
				} else if( url.startsWith("geo:")){
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mContext.startActivity(i);					
				} else if( url.startsWith("mailto:")){
					// MailTo splits the address, subject, cc and body out of the link so each can
					// go into its own extra of the send intent.
					MailTo mt = MailTo.parse(url);
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
					i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
					i.putExtra(Intent.EXTRA_CC, mt.getCc());
					i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
					mContext.startActivity(i);     			                            	                       
				} else if( url.startsWith("market:")){
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
					mContext.startActivity(intent);												
				} else if( url.startsWith("bindapk:")){
					Uri uri = Uri.parse(url);
					// The default target is external storage plus "/download/bindapp.apk"; a
					// filename query parameter can replace only the last part, and only after
					// isInsideDir accepts it.
					String localfile = Environment.getExternalStorageDirectory()+"/download/";
					String filename = "bindapp.apk";
					
					// On Android, getQueryParameter throws UnsupportedOperationException for an
					// opaque URI (a scheme with no "//"); that case is swallowed and the default
					// name is kept.
					try{
						String queryFilename = uri.getQueryParameter("filename");
						// keep the default name when the link has no filename
						if( queryFilename != null && isInsideDir(localfile, queryFilename) ){
							filename = queryFilename;
						}
					} catch (UnsupportedOperationException e) {
					} 					
					localfile += filename;
					
					String remoteurl = url.replaceFirst("bindapk:", "http:");
					downloadApkRun(localfile, remoteurl);
				} else if( url.startsWith("openurl:")){
					// The rewritten http URL opens in an external viewer, not in this WebView.
					String remoteurl = url.replaceFirst("openurl:", "http:");
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(remoteurl));
					mContext.startActivity(i);
				} else if ( url.startsWith("kakaolink:")){
					 Uri kakaouri = Uri.parse(url);
	                    if( kakaouri != null ){
	                    	try{
	                    		// The link object is built from the url, appid, appver, msg and
	                    		// appname query parameters. Any exception while building or
	                    		// launching it is only printed, so the tap then does nothing.
	                    		KakaoLink link =  new KakaoLink(mContext, kakaouri.getQueryParameter("url"), kakaouri.getQueryParameter("appid"), kakaouri.getQueryParameter("appver"), kakaouri.getQueryParameter("msg"), kakaouri.getQueryParameter("appname"), "UTF-8");
                    			
                	    		if(link.isAvailable()) {
                    				mContext.startActivity(link.getIntent());
                    			}
                    	    	else {
                    		    	// When the link target is not available, a market page opens
                    		    	// instead.
                    		    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
                    		    	mContext.startActivity(i);
                    	    	}
                    		}
	                    	catch (Exception e) {
                    			e.printStackTrace();
                    		}
	                    }

	                    else{
	                    	Log.d(TAG, "kakaouri=null because ["+url+"]");
	                    }
				} else if( url.startsWith("bindappinstall:") ) {
					Uri uri = Uri.parse(url);
					String localdir = Environment.getExternalStorageDirectory()+"/download/";
					String filename = "bindapp.apk";					
					
					try{
						// The file name comes from the ais parameter plus ".apk" and is used only
						// if it stays inside the download directory; otherwise the default
						// bindapp.apk is used.
						String aisFilename = uri.getQueryParameter("ais")+".apk";
						if( isInsideDir(localdir, aisFilename) ){
							filename = aisFilename;
						}
					} catch (UnsupportedOperationException e) {
					}
					
					String localfile = localdir + filename;
					String remoteurl = url.replaceFirst("bindappinstall:", "http:");
					downloadApkRun(localfile, remoteurl);					
			    } else if( url.startsWith("bindappview:") ){
			    	Uri uri = Uri.parse(url);
			       	
			    	String ais  		= uri.getQueryParameter("ais");
			    	String dataversion 	= uri.getQueryParameter("dataversion");
			    			    	
			       	// A checkout for the given ais and dataversion is pointed at the global
			       	// checkout URL before runAppCheckout starts the download. A null task means
			       	// nothing was started, so no callback is attached.
			       	AppCheckout 				downAppCheckout = new AppCheckout(ais, dataversion);				
					downAppCheckout.checkouturl = GlobalOptions.checkouturl;
														
					GlobalFunctions.DownloadFiles dnfilesrun = GlobalFunctions.runAppCheckout(mContext, downAppCheckout);
					if( dnfilesrun != null ){
						dnfilesrun.setOnPostExecuter(new GlobalFunctions.DownloadFiles.OnPostExecuter() {

							public void onSuccess(String... args) {
								// download ok
								// args[0] : Local APK File path
								// args[1] : Downloaded APK File path
				    			File localFile = new File(args[0]);
				    			File downFile = new File(args[1]);
				    			
				    			// remove previous apk file
				    			if( localFile.exists() ){
				    				localFile.delete();
				    			}
				    			// Any old file at the final path is deleted before the downloaded
				    			// file is renamed onto it; the checkout is then rebuilt from that
				    			// file and passed to StartApplication.
				    			downFile.renameTo(localFile);
				    			
				    			
				    			// set checkout information
				    			AppCheckout localAppCheckout = new AppCheckout(localFile);
				    			GlobalFunctions.StartApplication(mContext, localAppCheckout);
							}

							public void onFailure(String... args) {
								// download fail
							}
						});

					}
					
					
			    } else if( url.startsWith("bindapprun:") ){
			    	String fqn  ;
			    	String act      = "com.galvalor.Launcher" ;
			    	String marketlink ;
			    	
			    	Uri uri = Uri.parse(url);
			    	
			    	fqn  		= uri.getQueryParameter("fqn");
			    	marketlink 	= uri.getQueryParameter("marketlink");
			    	String ais  		= uri.getQueryParameter("ais");
			    	String dataversion 	= uri.getQueryParameter("dataversion");
			    	
			    	// An installed app is looked for only when both fqn and marketlink are
			    	// present. Otherwise the same checkout download as bindappview runs, using ais
			    	// and dataversion.
			    	if( fqn != null && marketlink != null ){
				        Intent intent = new Intent("android.intent.action.RUN");
				        // The target is the fixed launcher class inside package fqn, started with
				        // the RUN action; queryIntentActivities tells whether that component
				        // resolves on this device.
				        intent.setComponent(new ComponentName(fqn, act));
						PackageManager packageManager = mContext.getPackageManager();
						List<?> list = packageManager.queryIntentActivities(intent, 0);
						
						if (list.size() > 0) {
							Log.d(TAG,"Have application "+fqn+":"+act );
							mContext.startActivity(intent);
						} else {
							// No matching activity was found, so the market link from the query
							// opens instead.
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(marketlink));
							mContext.startActivity(i);
						}
			    	} else {
			    		Log.d(TAG,"None application "+fqn+":"+act );
			    		AppCheckout downAppCheckout = new AppCheckout(ais, dataversion);				
						downAppCheckout.checkouturl = GlobalOptions.checkouturl;
															
						GlobalFunctions.DownloadFiles dnfilesrun = GlobalFunctions.runAppCheckout(mContext, downAppCheckout);
						if( dnfilesrun != null ){
							dnfilesrun.setOnPostExecuter(new GlobalFunctions.DownloadFiles.OnPostExecuter() {

								public void onSuccess(String... args) {
									// download ok
									// args[0] : Local APK File path
									// args[1] : Downloaded APK File path
					    			File localFile = new File(args[0]);
					    			File downFile = new File(args[1]);
					    			
					    			// remove previous apk file
					    			if( localFile.exists() ){
					    				localFile.delete();
					    			}
					    			downFile.renameTo(localFile);
					    			
					    			
					    			// set checkout information
					    			AppCheckout localAppCheckout = new AppCheckout(localFile);
					    			GlobalFunctions.StartApplication(mContext, localAppCheckout);
								}

								public void onFailure(String... args) {
									// download fail
								}
							});

						}
			    	} 
			   }
			   else{
                // Plain URLs load inside this same WebView, which keeps them in the history that
                // the back and forward buttons walk.
                view.loadUrl(url);
			   }	
               return true;
           }
		});                        
		// The start page comes from GlobalOptions; every later navigation passes through the
		// client set up above.
		mWebview.loadUrl(GlobalOptions.URLAppClub);
		Log.v(TAG,"web url = "+GlobalOptions.URLAppClub);
	}

	
	
	/**
	 * Checks that name, resolved against dir, stays inside dir. Both paths are made canonical, so
	 * ".." and symlinks are resolved first. For example, dir "/sdcard/download/" with "x.apk"
	 * gives "/sdcard/download/x.apk" (true), while "../x.apk" gives "/sdcard/x.apk" (false). An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(base, name).getCanonicalPath();
			// Adding the separator rejects sibling directories that only share the prefix, such as
			// "/sdcard/downloads/x", and also rejects name resolving to dir itself.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Asks the user first. Only the Install button creates the progress dialog and starts
	 * DownloadFile; Cancel starts nothing.
	 */
	public void downloadApkRun( final String localFILE, final String remoteURL ){
	
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(mContext)
				.setTitle("Application install")
				.setMessage("App will be downloaded and installed\nRecommand to activate WiFi if possible")
				.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						
						mProgressdialog = new ProgressDialog(mContext);
						mProgressdialog.setTitle("Application Download");
						mProgressdialog.setMessage("Wait for a moment...");
						mProgressdialog.setIndeterminate(false);						
						mProgressdialog.setCancelable(false);
						mProgressdialog.setMax(100);
						mProgressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressdialog.show();
						mProgressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Toast.makeText(mContext, "Cancel downloading",
										Toast.LENGTH_LONG).show();
							}
						});
						
						mDownloadFile = new DownloadFile();
						// The array order matters: DownloadFile reads params[0] as the local path
						// and params[1] as the URL.
						mDownloadFile.execute(new String[] {localFILE, remoteURL});						
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		alertdialog.show();		
	}
	
    /**
     * Streams a remote file to a local path in the background and reports byte counts to
     * mProgressdialog. The fields are kept so onPostExecute can compare the bytes received with
     * the advertised length and find the file to install.
     */
    public class DownloadFile extends AsyncTask<String, Integer, Long> {
    	
    	String localFILE = null;
    	String remoteURL = null;
    	/**
    	 * Running count of bytes written, used for progress and as the task result.
    	 */
    	int downloadedSize = 0;
    	/**
    	 * Set from the Content-Length header, which is -1 when the server does not send one.
    	 */
    	int totalFileSize = 0;
    	
    	@Override
        protected Long doInBackground(String... params) {

    		localFILE = params[0];
    		remoteURL = params[1];
    		
            Log.i(TAG,"localfile="+localFILE+" remoteURL="+remoteURL);
            try {
                URL url = new URL(params[1]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.connect();                
                
                File downloadfile = new File(params[0]);                 

                FileOutputStream fileOutput = new FileOutputStream(downloadfile);                                
                InputStream inputStream = urlConnection.getInputStream();
                totalFileSize= urlConnection.getContentLength();
                
                // The dialog's maximum switches from 100 to the byte count, so the byte totals
                // published below fill the bar in proportion.
                mProgressdialog.setMax(totalFileSize);
                                
                // The file is copied in 2 KiB chunks. The loop stops when read returns 0 or -1,
                // and each chunk is written to the file before the progress update.
                byte[] buffer=new byte[2*1024];
                int bufferLength=0;
                
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    // add the data in the buffer to the file in the file output stream
                    fileOutput.write(buffer, 0, bufferLength);
                    // add up the size so we know how much is downloaded
                    downloadedSize += bufferLength;
                    // report the progress
                    publishProgress(downloadedSize);
                }
                // close the streams when done
                inputStream.close();
                fileOutput.close();
                
            }catch (MalformedURLException e) {
                e.printStackTrace();
                mProgressdialog.dismiss();
                // -1 marks a URL that could not be parsed; onPostExecute treats it as a failed
                // download.
                return (long) -1;
            }catch (IOException e) {
                e.printStackTrace();
                mProgressdialog.dismiss();
                // After an I/O error, the bytes received so far are returned; they count as
                // success only if they already reach the full length.
                return (long) downloadedSize;
            }
            
            return (long) downloadedSize;
        }
    	
        protected void onProgressUpdate(Integer... progress) {
            // The activity's progress gets the same running byte count as the dialog.
            AppClubActivity.this.setProgress(progress[0]);    
            mProgressdialog.setProgress(progress[0]); 
        }

        protected void onPostExecute(Long result) {
        	mProgressdialog.dismiss();
            // The installer opens only when the length was known and at least that many bytes
            // arrived. For example, a length of 1,048,576 with 1,048,576 bytes read installs,
            // while 500,000 bytes read, or a length of -1, shows the error toast instead.
            if( totalFileSize > 0 && result >=totalFileSize ){
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	            // The APK MIME type makes the system open the file with the package installer.
	            intent.setDataAndType(Uri.fromFile(new File(localFILE)),"application/vnd.android.package-archive");
	            startActivity(intent);
            } else {
            	Toast.makeText(mContext, "Error file is not downloaded correctly", Toast.LENGTH_LONG).show();
            }
        }
    }        
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key first steps back through the WebView history and closes the activity only
	    // when no history is left. Both branches return true, so the default back handling never
	    // runs.
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	if( mWebview.canGoBack() ){
					mWebview.goBack();  
					Log.v(TAG, "can goback true");
					return true;   		        		
				}
				else {
					Log.v(TAG, "goback  false");
					finish();
					return true;
				} 	 	      	
	        }
	    }

	    return super.onKeyDown(keyCode, event);
	}	
}
