/*
 * Shows a list of apps for a logged-in account and launches one when its row is tapped. onCreate
 * builds the screen and a Login, then refreshAppList either asks for an account in a dialog or
 * logs in with the data already held. On success it saves the login and calls getAppList with the
 * session id. getAppList fetches an AppList on a worker thread, then on the UI thread stores it in
 * applist and binds it through the AppViewList adapter. Tapping a row downloads that app's
 * checkout, moves it over the local copy and starts it, while network work runs on plain threads
 * and results are applied inside runOnUiThread.
 */
package com.galvalor.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.AppCheckout;
import com.galvalor.AppList;
import com.galvalor.DrawableThreadDownloader;
import com.galvalor.GlobalFunctions;
import com.galvalor.Login;
import com.galvalor.album.ais00000002604.R;

import java.io.File;
import java.util.ArrayList;

public class AppViewActivity extends Activity {
	static final String TAG = "AppViewActivity";

	/**
	 * mContext is the activity itself, used for dialogs, toasts and the Login and adapter
	 * constructors.
	 */
	Context mContext = null;
	AppCheckout localAppCheckout = null;
	AppCheckout downAppCheckout = null;

	/**
	 * login holds the account, password, session and result shared by both login paths and the
	 * Next button; applist is replaced by each getAppList call on the UI thread and read by the
	 * row click handler and dialog 12.
	 */
	Login login = null;
	AppList applist = null;
	
	RelativeLayout mContainer;
	
    Button mbtnBack;
    Button mbtnNext;
    TextView mTitle; 
    ListView mListView = null;
 	AppViewList mAppViewListAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		setContentView(R.layout.appview);

		mContainer = (RelativeLayout) findViewById(R.id.Container);
		
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText("App View");

		mbtnBack = (Button) findViewById(R.id.back);
		mbtnBack.setVisibility(View.GONE);
		
		mbtnNext = (Button) findViewById(R.id.next);
		mbtnNext.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Next skips the login step when a session id of at least four characters is held:
				// a sessid of "abcd" goes straight to getAppList, while null or "abc" goes back
				// through refreshAppList.
				if (login.sessid != null && login.sessid.length() >= 4) {
					getAppList(login.sessid);
				} else {
					refreshAppList();
				}
			}});
		
		mListView = (ListView)findViewById(R.id.listview);
		
		// Login is created before refreshAppList, which dereferences it at once; the Next listener
		// also reads it, but only on a later click.
		login = new Login(mContext);
		refreshAppList();
	}


	/**
	 * Chooses between an interactive and a silent login and, on success, saves the login and loads
	 * the app list.
	 */
	public void refreshAppList() {
		Log.d(TAG, login.toString());
		
		// Ask for credentials only when there is no usable login result and no complete saved account
		if ((login.result == null || login.result.compareTo("-1") == 0)
			&& ((login.id == null || login.id.length() < 10) 
			|| (login.pw == null || login.pw.length() < 4)
			|| (login.autologin == null || login.autologin.length() < 4))) {

			// For example, with result null and a saved id of 8 characters the id test fails and
			// this dialog is shown; with result "1" the saved fields are not checked and the else
			// branch logs in silently.
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			alert.setTitle("Login");
			alert.setMessage("Enter account and password");

			final View loginView = new LoginPopupView(mContext, login);
			alert.setView(loginView);

			alert.setPositiveButton("Login", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					EditText mId = (EditText) loginView.findViewById(R.id.id);
					// mPwd is final because the UI-thread success branch uses its window token to
					// hide the keyboard.
					final EditText mPwd = (EditText) loginView.findViewById(R.id.pwd);
					
					// Typed values overwrite the held id and pw before the request; they are
					// passed to save only when the login succeeds.
					login.id = mId.getText().toString();
					login.pw = mPwd.getText().toString();
					
					Log.d(TAG, "login=" + login.toString());
					
					// The login is fetched on a worker thread; its outcome is shown on the UI thread.
					new Thread() { public void run() {
					// The checks short-circuit left to right: result is compared only after
					// downXML returned a positive value and loadXML returned non-null, and only
					// the value "1" counts as success.
					final boolean failed = login.downXML() <= 0 || login.loadXML() == null || !login.result.equals("1");
					runOnUiThread(new Runnable() { public void run() {
					if (failed) {
						AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
						alert.setTitle("Login Failed");
						// A null errmsg gets a generic network message; otherwise the server's
						// text is shown.
						if (login.errmsg == null) {
							alert.setMessage("Network error");
						} else {
							alert.setMessage(login.errmsg);
						}
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}});
						alert.show();
					} else {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mPwd.getWindowToken(), 0);
						
						login.save(mContext);
						getAppList(login.sessid);
					}
					}});
					}}.start();
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			alert.show();
		} else {
			// Silent path: same request and outcome handling as the dialog path, using the login
			// fields already held and without hiding the keyboard.
			new Thread() { public void run() {
			final boolean failed = login.downXML() <= 0 || login.loadXML() == null || !login.result.equals("1");
			runOnUiThread(new Runnable() { public void run() {
			if (failed) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setTitle("Login Failed");
				if (login.errmsg == null) {
					alert.setMessage("Network error");
				} else {
					alert.setMessage(login.errmsg);
				}
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}});
				alert.show();
			} else {
				login.save(mContext);
				getAppList(login.sessid);
			}
			}});
			}}.start();
		}
		
	}	

	/**
	 * Loads the app list for sessid; the session id is passed to AppList unchanged and is not
	 * checked here.
	 */
	public void getAppList(String sessid) {
		Toast.makeText(mContext, "loading...", Toast.LENGTH_SHORT).show();
		final AppList list = new AppList(sessid);
		// The list is fetched on a worker thread and shown on the UI thread.
		new Thread() { public void run() {
		final boolean failed = list.downXML() <= 0 || list.loadXML() == null || !list.result.equals("1");
		runOnUiThread(new Runnable() { public void run() {
		// applist is assigned before the branch so the error dialog can read its errmsg and the
		// success path its data.
		applist = list;
		if (failed) {
			AlertDialog errdialog = new AlertDialog.Builder(mContext)
										.setTitle("Error AppList")
		 								.setMessage(applist.errmsg)
										.setPositiveButton("O K", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();
											}
										}).create();
			errdialog.show();
		} else {
			// A new adapter and click listener are installed on each successful load, replacing
			// the previous ones.
			mAppViewListAdapter = new AppViewList(mContext, applist.data);
			mListView.setAdapter(mAppViewListAdapter);
	
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The row position indexes applist.data, the same list the adapter shows, so
					// the clicked item's ais and dataversion describe the download.
					AppCheckout downAppCheckout = new AppCheckout(applist.data.get(position).ais, applist.data.get(position).dataversion);
					GlobalFunctions.DownloadFiles dnfilesrun = GlobalFunctions.runAppCheckout(mContext, downAppCheckout);
					// runAppCheckout may return null, in which case nothing else happens for this
					// tap.
					if (dnfilesrun != null) {
						dnfilesrun.setOnPostExecuter(new GlobalFunctions.DownloadFiles.OnPostExecuter() {
							@Override
							public void onSuccess(String... params) {
								// params[0] is the local path and params[1] the downloaded file;
								// the old local file is deleted before the rename so the download
								// takes over that path, and the app is then started from it.
								File localFile = new File(params[0]);
								File downFile = new File(params[1]);
	
								if (localFile.exists()) {
									localFile.delete();
								}
								
								downFile.renameTo(localFile);
								
								AppCheckout localAppCheckout = new AppCheckout(localFile);
								GlobalFunctions.StartApplication(mContext, localAppCheckout);
							}
							@Override
							public void onFailure(String... params) {}
						});
					}
				}
			});
		}	
		}});
		}}.start();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.v(TAG, "[onCreateDialog] called");

		Dialog dialog;
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(this).setTitle("Loading ...")
					.setMessage("새로운 업데이트가 있는지 확인하고 있습니다.")
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Log.d(TAG, "ARM alart");
						}
					}).create();
			break;
		case 1:
			// Dialog 1 cannot be cancelled, and its OK button closes the activity.
			dialog = new AlertDialog.Builder(this).setTitle("Alert")
					.setCancelable(false).setMessage("No network conectivity or Storage device error.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Log.d(TAG, "network or storage error");
									finish();
								}
							}).create();
			break;
		case 10:
			dialog = new AlertDialog.Builder(this).setTitle("Recommands").setMessage("WiFi network is recommanded.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Log.d(TAG, "recommand network");
								}
							}).create();
			break;

		case 12:
			// Dialog 12 reads applist.errmsg when the dialog is first created, so applist must
			// have been set by getAppList before showDialog(12).
			dialog = new AlertDialog.Builder(mContext).setTitle("Error")
						.setMessage(applist.errmsg)
						.setPositiveButton("O K", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();	
							}
						})
						.create();
			break;


		default:
			dialog = super.onCreateDialog(id);			
		}
				
		return dialog;
	}

	/**
	 * Binds each AppList.Item to an applist_row layout; itemList refers to the list passed in, not
	 * a copy.
	 */
	public class AppViewList extends BaseAdapter {
		AppViewList mThis = null;
		Context context;
		ArrayList<AppList.Item> itemList;
		LayoutInflater inflater;
		
		public AppViewList(Context c, ArrayList<AppList.Item> data) {
			mThis = this;
			context = c;
			itemList = data;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return itemList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Every row reports id 0; items are found by position, not id.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout element;
			// Recycled rows are reused as they are, so every field below is set again for each
			// position, including hiding the three store labels.
			if (convertView == null) {
				element = (RelativeLayout)inflater.inflate(R.layout.applist_row, null);
			} else {
				element = (RelativeLayout)convertView;
			}
			// Both the row and its run view carry the item's ais as their tag.
			element.setTag(itemList.get(position).ais);
	 		
			ImageView mimage = (ImageView)element.findViewById(R.id.image);
			TextView mname = (TextView)element.findViewById(R.id.name);
			TextView mdesc = (TextView)element.findViewById(R.id.desc);
			TextView mupdate = (TextView)element.findViewById(R.id.update);
			TextView mrun = (TextView)element.findViewById(R.id.run);

			TextView mappstore = (TextView) element.findViewById(R.id.icon_appstore);
			TextView mgooglestore = (TextView)element.findViewById(R.id.icon_googlemarket);
			TextView msktstore = (TextView)element.findViewById(R.id.icon_tstore);
			
			Log.d(TAG, "iconurl=" + itemList.get(position).iconurl);

			// The icon is requested by URL from the shared DrawableThreadDownloader instance for
			// this image view.
			DrawableThreadDownloader.Instance.loadDrawable(itemList.get(position).iconurl, mimage);

			mname.setText(itemList.get(position).appname);
			mdesc.setText(itemList.get(position).template);
			mupdate.setText(itemList.get(position).update);
			mrun.setTag(itemList.get(position).ais);	
			
			mappstore.setVisibility(View.GONE);
			mgooglestore.setVisibility(View.GONE);
			msktstore.setVisibility(View.GONE);
			
			return element;
		}	
	}
	
	
}
