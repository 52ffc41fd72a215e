/*
 * Starts the app from a launcher screen. onCreate records the context and display size in
 * GlobalOptions, and onStart builds an AppCheckoutNew from the raw appcheckout resource and runs
 * RunApplication on a new background thread. When the checkout's embed flag is "1" and the
 * contents zip is not yet in storage, loadResource copies the zip from a raw resource or the obb
 * file and unpacks it, showing a progress dialog and toasts. loadbindapp then either starts the
 * app at once or posts a checkout download whose result decides between starting the app and
 * finishing. All UI work from the background thread goes through mHandler.
 */
package com.galvalor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.album.ais00000002604.R;
import com.galvalor.previewer.Common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Launcher extends Activity {
	static final String  TAG = "BINDAPP_Launcher";
	RelativeLayout mbg = null;
	TextView mdesc = null;
	
	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog for it.
	 */
	final int DIALOG_WAITTING_ID = 100;
	ProgressDialog mProgressdialog = null;
	
	GlobalFunctions.DownloadFiles DownloadFiles = null;
	
	Long totalFileSize = 0l;
	
	Context mContext = null;
	
	/**
	 * Created while the activity is built on the main thread, so every Runnable posted from the
	 * background thread runs on the UI thread, in posting order.
	 */
	Handler mHandler = new Handler();
	
	int appEmbeded = 0;
	int appListed = 0;
	
	AppCheckout localAppCheckout =null;
	AppCheckout downAppCheckout =null;

	    
	@Override
	   public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.launcher);

	      GlobalOptions.mContext = this;
	      mContext = this;

	      Common.PakageName = mContext.getApplicationContext().getPackageName();
	      Log.d(TAG, "onCreate invoked : " + Common.PakageName);
	      
	      WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
	      Display d1 = wm.getDefaultDisplay();
	      GlobalOptions.DisplayWidth = d1.getWidth();
	      GlobalOptions.DisplayHeight = d1.getHeight();
	      
	      Log.d(TAG, "GlobalOptions.DisplayWidth=" + GlobalOptions.DisplayWidth + " GlobalOptions.DisplayHeight=" + GlobalOptions.DisplayHeight );
	      
	      mdesc = (TextView)findViewById(R.id.desc);
	      mdesc.setVisibility(View.GONE);
	      
	      Log.d(TAG, "android.os.Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT  + 
					" android.os.Build.MODEL=" + android.os.Build.MODEL);
	}
	   
	 
	/**
	 * onStart runs each time the activity becomes visible, so a new checkout thread is started on
	 * every return to this screen.
	 */
	public void onStart() {
		super.onStart();   
		
		Common.registration_id = Common.getGCM_Regid(mContext);
		
		// getIdentifier returns 0 when no raw resource named appcheckout exists; the id is passed
		// on unchecked.
		appEmbeded = getResources().getIdentifier("appcheckout", "raw", mContext.getPackageName());
		AppCheckoutNew embedAppCheckout = new AppCheckoutNew(mContext, appEmbeded);
		// RunApplicationThread only builds the thread; it is started here so extraction and
		// checkout stay off the UI thread.
		RunApplicationThread(embedAppCheckout).start();
	}
	
	
	/**
	 * Runs on the background thread. Returns true only when the zip was opened and every entry was
	 * processed without an IOException; a NameNotFoundException skips the copy but still goes on
	 * to extract whatever zipfile holds.
	 */
	private boolean loadResource(String destpath, String zipfile) {
		boolean ret = false;
		try {
			String pkgname = this.getPackageName();

			try {		
				// Posted through the UI handler, since this thread can't show a Toast itself.
				mHandler.postDelayed(new Runnable() {
		            public void run() {
		            	Toast.makeText(mContext, "data load...", Toast.LENGTH_LONG).show();
		            }
		        }, 1000);
				
				PackageInfo info = this.getPackageManager().getPackageInfo(pkgname, 0);
				// A versionName containing _BI selects the zip packaged as raw resource contents.
				// Any other version reads the obb file under Android/obb, named from versionCode
				// and package name, e.g. main.3.<package>.obb for versionCode 3.
				if (info.versionName.indexOf("_BI") > -1) {
					int resid = mContext.getResources().getIdentifier(
							"contents", "raw", pkgname);
					GlobalFunctions.saveToSDCard(mContext, resid, zipfile);
				}
				else {
					String obfile = String.format("%s/Android/obb/%s/main.%d.%s.obb", Environment
						.getExternalStorageDirectory().getAbsolutePath(),
						pkgname, info.versionCode, pkgname);
					GlobalFunctions.saveToSDCard(mContext, obfile, zipfile);
				}
			} catch (PackageManager.NameNotFoundException e1) {
			}

			if (zipfile.length() > 5) {
				FileInputStream fis = new FileInputStream(zipfile);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
						fis));
				int nowCount = 0;
				
				// Total entry count, read through a separate ZipFile and used only for the
				// progress toasts.
				final int maxCount = (new ZipFile(zipfile)).size();
				// The canonical form resolves .. and links, so the containment check below
				// compares real paths.
				final String destCanonical = new File(destpath).getCanonicalPath();
				
	            ZipEntry ze = null;
				while ((ze=zis.getNextEntry()) != null) {
					String path = String.format("%s/%s", destpath, ze.getName()); 
	                Log.d(TAG, "ze.getName()=" + path);
	                nowCount++;
	                
	                // Counts the entries before this one: for the third entry of 10 the toast
	                // reads (2/10), and the final toast after the loop shows (10/10).
	                final int nowVal = nowCount - 1;
	                // Only entries whose path contains .dat raise a progress toast.
	                if(path.indexOf(".dat") > -1) {
		                mHandler.post(new Runnable() {
		         			public void run() {
		         				Toast.makeText(mContext, String.format("(%d/%d)", nowVal, maxCount), Toast.LENGTH_SHORT).show();
		         			}
		         		});
	                }
	                
	                File f = new File(path);
	                
	                // Entries that would resolve outside destpath, such as ../x, are skipped; the
	                // added separator also rejects a sibling like dest2 when destpath is dest.
	                if (!f.getCanonicalPath().startsWith(destCanonical + File.separator)) {
						Log.d(TAG, "outside destpath=" + path);
						continue;
					}
	                
	                // A folder entry is made here, and a file's folder before the file is written.
	                if (ze.isDirectory()) {
	                	f.mkdirs();
	                } else {
	                	f.getParentFile().mkdirs();
	                }
	                // Directory entries, and file entries whose path already exists as a folder,
	                // are not written.
	                if (f.exists() && f.isDirectory() ) {
						Log.d(TAG, "isDirectory=" + path);
						continue;
					}
	                
					FileOutputStream fos = new FileOutputStream(path);
					// ZipInputStream reports -1 at the end of the current entry, so this loop
					// copies one entry. The wrapper over zis is not closed, because that would
					// close zis and stop the remaining entries.
					BufferedInputStream in = new BufferedInputStream(zis);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					byte[] b = new byte[8192];
					int n = 0;
					while ((n = in.read(b, 0, b.length)) >= 0) {
						bos.write(b, 0, n);
					}
					
					bos.flush();
					bos.close();
					fos.close();
	            }
				
				zis.close();
				fis.close();
				
				ret = true;
				
				mHandler.post(new Runnable() {
         			public void run() {
         				Toast.makeText(mContext, String.format("(%d/%d)", maxCount, maxCount), Toast.LENGTH_SHORT).show();
         			}
         		});
				
			}
			
		} catch (IOException e) {
			Log.e(TAG, "IOException:" + e.toString());
			e.printStackTrace();
		} finally {
			// Posted on the same Handler as the showDialog in RunApplication, so it runs after the
			// dialog is shown. It runs even when no extraction happened or it failed.
			mHandler.post(new Runnable() {
 				public void run() {
 					dismissDialog(DIALOG_WAITTING_ID);
 				}
 		    });
		}
		return ret;
	}
	
	
	/**
	 * Chooses between starting the app directly and running the checkout; the skip path returns
	 * before RunCounter is incremented.
	 */
	void loadbindapp(final AppCheckoutNew embedAppCheckout) {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// The saved value is in seconds, and is 0 when nothing was stored for this ais, which
		// always leads to the checkout.
		long AppCheckoutTimeout_Saved = mPrefs.getLong(String.format("AppCheckoutTimeout_ais_%s", embedAppCheckout.ais), 0);
		
		
		if(AppCheckoutTimeout_Saved != 0) {
			
			// Only whether the checkout's timeout is zero matters here; a non-numeric value makes
			// parseInt throw NumberFormatException.
			int AppCheckoutTimeout_File = Integer.parseInt(embedAppCheckout.timeout);
			
			if(AppCheckoutTimeout_File != 0) {
				long nowtime = System.currentTimeMillis()/1000;
				
				long rlt = nowtime - AppCheckoutTimeout_Saved;
				
				Log.d(TAG, String.format("rlt(%d)=nowtime(%d)-AppCheckoutTimeout_Saved(%d)", rlt, nowtime, AppCheckoutTimeout_Saved));
				
				// A negative difference means the saved time lies ahead of now, so the check is
				// skipped: saved 2000 and now 1500 gives -500. Equal or earlier saved times run
				// the checkout.
				if(rlt < 0) {
					// Skip check
					Log.d(TAG, "appcheckout Skip rlt="+rlt);
					
					mHandler.post(new Runnable() {
			 			public void run() {
			 				GlobalFunctions.StartApplication(mContext, embedAppCheckout, 1000);
			 			}
			 		});
					
					return;
				} // if(rlt < 0)
				
			} else {
				Log.d(TAG, "Timeout is 0. So Goto appcheckout !");
			}
		}

		if (embedAppCheckout != null) {

			// Posted so that runAppCheckout and its callbacks are set up on the UI thread.
			mHandler.post(new Runnable() {
				public void run() {

					GlobalFunctions.DownloadFiles dnfilesrun 
							= GlobalFunctions.runAppCheckout(mContext, embedAppCheckout, 1000);

					if(dnfilesrun != null) {
						dnfilesrun.setOnPostExecuter(new GlobalFunctions.DownloadFiles.OnPostExecuter(){
							@Override
							public void onSuccess(String ...strings) {
								// strings[0] is the current local checkout file and strings[1] the
								// downloaded one; the download replaces the local file before it
								// is parsed.
								File localFile = new File(strings[0]);
								File downFile = new File(strings[1]);
								if (localFile.exists()) {
									localFile.delete();
								}
								downFile.renameTo(localFile);
								
								String userAgent = new WebView(mContext).getSettings().getUserAgentString();
								AppCheckoutNew  localAppCheckout = new AppCheckoutNew(localFile, userAgent, "","");
								Log.d(TAG,"errorcode=" + localAppCheckout.errors_code);
								// Characters at indexes 5 and 6 of errors_code must be 00 to start
								// the app; errors_code needs at least 7 characters, or substring
								// throws.
								if (localAppCheckout.errors_code.substring(5, 7).equals("00")) {
									GlobalFunctions.StartApplication(mContext, localAppCheckout, 1000);
								} else {
									Toast.makeText(mContext, "Bindapp Can't Load App !", Toast.LENGTH_SHORT).show();
									finish();
								}
							}

							@Override
							public void onFailure(String ...strings) {

							}
						});
						
					} else {
						Log.d(TAG, "dnfilesrun is null so finish()");
						finish();
					}

				}
			});

		} // if (embedAppCheckout != null)

		GlobalOptions.RunCounter++;
	}
	
	/**
	 * Runs on the background thread. loadResource is synchronous, so when extraction is needed the
	 * app is not started until unpacking ends.
	 */
	void RunApplication(final AppCheckoutNew embedAppCheckout) {
		if(embedAppCheckout.embed.equals("1")) {
			Log.d(TAG,"[loadResource] embed=" + embedAppCheckout.embed);
			
			// The folder name gets a leading dot, e.g. StorageDir2()/.<ais>. An existing
			// contents.zip inside it skips the whole load step.
			String destpath = String.format("%s/.%s", GlobalOptions.StorageDir2(),embedAppCheckout.ais);
		    String zipfile = String.format("%s/contents.zip", destpath);
		    File fp = new File(zipfile);
		    
		    if(!fp.exists()) {
		    	
		    	mHandler.post(new Runnable() {
	         			public void run() {
	         				showDialog(DIALOG_WAITTING_ID);
	         			}
		        });
		    	
		    	loadResource(destpath, zipfile);
		    }
		}
		
	    loadbindapp(embedAppCheckout);
	}
	
	private Thread RunApplicationThread(final AppCheckoutNew embedAppCheckout){
		return new Thread(){ public void run(){
			RunApplication(embedAppCheckout);
		}};
	}
	
	private ProgressDialog mProgressDialog = null;
	/**
	 * ProgressDialog.show already displays the dialog, and it is returned so showDialog can manage
	 * it. Because the user can't cancel it, it stays until loadResource dismisses it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_WAITTING_ID:
				mProgressDialog = ProgressDialog.show(mContext, "", "Contents loading...", true);
				mProgressDialog.setCancelable(false);
				break;

			default:
				// Unknown ids yield null, so no dialog is created for them.
				mProgressDialog = null;
				break;
		}

		return mProgressDialog;
	}
}
