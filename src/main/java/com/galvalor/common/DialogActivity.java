/*
 * Shows a push message as an alert over a title-less activity, with the form chosen in onStart by
 * the "type" extra. "app" shows the message text with an optional link, and any other value shows
 * the viewer form with an optional request for app details. Both paths clear the push flag in
 * Common before building the dialog, so each message is shown once. Every dialog button dismisses
 * the alert and finishes the activity, and the "app" path also cancels the status-bar
 * notification.
 */
package com.galvalor.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.galvalor.AppData;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.previewer.Common;
import com.galvalor.previewer.classlist.PushMsg;

public class DialogActivity extends Activity 
{
	private final String TAG ="BINDAPP__DialogActivity";
	
	AppData appData = null;
	private Context mContext = null;
	
	Handler mHandler = new Handler();
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);

        Log.d( TAG, "onCreate() invoked" );
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mContext = this;
        // GlobalOptions.mContext is a shared static, so this replaces whatever activity had set it
        // before.
        GlobalOptions.mContext = this;
              
	}

	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		Log.d( TAG, "onStart() invoked" );
		
		String type = getIntent().getStringExtra("type");
		
		
		
		if( type.equals("app") )
		{
			checkPushMsg();
		}
		else
		{
			checkPushMsgForViewer();
		}
		
	}
	
	
	/**
	 * If the push flag is clear, no dialog appears and nothing here finishes the activity.
	 */
	private void checkPushMsgForViewer()
	{		
		if (Common.getPushServiceFlag(mContext))
		{
			Common.setPushServiceFlag( mContext, false );  
			
			final PushMsg push = new PushMsg(Common.getPushServiceMsg(mContext), "viewer");
			
			int resid =  mContext.getResources().getIdentifier("msg_pushmessage_viewer_noti", "string", mContext.getApplicationContext().getPackageName());
						
			// The arguments are passed in reverse order: with alert_loc_args ["A", "B"], the
			// resource's first placeholder receives "B" and the second receives "A".
			String msg = String.format(getString(resid), push.alert_loc_args[1], push.alert_loc_args[0] );

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.wd_alert_title);					
			builder.setIcon(R.drawable.icon);
			builder.setMessage(msg);
			// Not cancelable, so only the buttons close it, and each button finishes the activity.
			builder.setCancelable(false);	

			
			if ( !push.bind_url.equals("") )
			{
				builder.setPositiveButton(R.string.wd_goto, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						
						// The progress dialog and the app-details request for bind_url_ais run on
						// a later main-thread turn, after the alert has been dismissed.
						mHandler.post(new Runnable() 
			        		{
			        		public void run() 
			        		{
			        			Common.CustomProgressShowDialog( (Activity)mContext, R.style.CustomHourGlass );
			        			Log.d( TAG, "CustomProgressShowDialog() called" );
			        			
			        			Common.httpReqAppDetails(mContext, push.bind_url_ais, "BI", R.style.CustomHourGlass, true).start();
			                    
			        			
			        		}
						});
						 
	                    // The activity finishes 3 s after the click whether or not the request has
	                    // completed.
	                    mHandler.postDelayed(new Runnable() {
	                		public void run() 
	                        {
	                        	((Activity)mContext).finish();
	                        }
	                    }, 3000);
						
					}
				});
				
				builder.setNegativeButton("close", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						((Activity)mContext).finish();
					}
				}).show();
			}
			else
			{
				builder.setPositiveButton("close", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						((Activity)mContext).finish();
					}
				}).show();
			}
			
			
		}

	}
	
	

		
	/**
	 * Follows the same flow as the cover's push check, but here the alert cannot be cancelled and
	 * every button also finishes this activity.
	 */
	private void checkPushMsg()
	{
		Log.d( TAG, "checkPushMsg() " +
				"Common.getPushServiceFlag(mContext)="+Common.getPushServiceFlag(mContext) +
		" Common.getPushServiceMsg(mContext)="+Common.getPushServiceMsg(mContext) );
		
		if (Common.getPushServiceFlag(mContext))
		{
			Common.setPushServiceFlag( mContext, false );  
			
			final PushMsg push = new PushMsg(Common.getPushServiceMsg(mContext), "app");

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.wd_alert_title);					
			builder.setIcon(R.drawable.icon);
			builder.setMessage(push.alert_message);
			builder.setCancelable(false);	
			
			
			if ( !push.bind_url.equals("") )
			{
				builder.setPositiveButton(R.string.wd_goto, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						
						Uri uri;
						if ( push.bind_url.indexOf("market:") > -1 )
						{
							uri = Uri.parse(push.bind_url);
						}
						else if ( push.bind_url.indexOf("http") < 0 )
						{
							uri = Uri.parse("http://"+push.bind_url);
						}
						else
						{
							uri = Uri.parse(push.bind_url);
						}
						
						Intent it = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(it);

						
						// Dismissal comes after startActivity, so the launch of the link is
						// already requested when this activity finishes.
						dialog.dismiss();
						
						((Activity)mContext).finish();
						
					}
				});
				
				builder.setNegativeButton("close", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						((Activity)mContext).finish();
					}
				}).show();
			}
			else
			{
				builder.setPositiveButton("close", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						((Activity)mContext).finish();
					}
				}).show();
			}
			
			
		}
		
		//Status Barriar 지워주는 부분..
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	

		int resid =  mContext.getResources().getIdentifier("msg_pushmessage_noti", "string", mContext.getApplicationContext().getPackageName());		
		nm.cancel( Common.PakageName, resid );	


		
	}
	
	
	@Override
	protected void onStop()
	{
		super.onStop();

		Log.d( TAG, "onStop() invoked" );

	}

	
}
