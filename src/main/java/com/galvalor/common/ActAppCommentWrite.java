/*
 * Lets the user write a comment of up to 140 MS949 bytes and posts it as XML to a reply endpoint
 * on a background thread. init attaches a text watcher that shows the running byte count and rolls
 * back any edit that goes over the limit. addhook wires the close and send buttons. The send
 * button builds the XML from intent extras and the typed text, then starts the thread from
 * httpReqCommentWrite. That thread shows dialog 222 through mHandler, posts the data, and turns
 * the result code into a toast, a login screen, or finishing with RESULT_OK.
 */
package com.galvalor.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.previewer.ActAppLogin;
import com.galvalor.previewer.Common;

import java.io.UnsupportedEncodingException;

public class ActAppCommentWrite extends Activity {
	private final String TAG = "BINDAPP_ActAppCommentWrite";
	/**
	 * Created during construction on the main thread; the worker thread posts every dialog, toast
	 * and finish call through it, because those must run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private Context mContext = this;
	private EditText medt_Msg;
	/**
	 * Holds the text as it was just before the latest edit, so afterTextChanged can restore it.
	 */
	private String edit_copy;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.actappcommentwrite);	
    	Log.d(TAG, "onCreate invoked");
    	GlobalOptions.mContext = this;
    	// The result stays canceled for the close button, back, and every failure path; only the
    	// success branch in httpReqCommentWrite replaces it with RESULT_OK.
    	this.setResult(RESULT_CANCELED);    	
    	
		init();
		addhook();
    }
	
	private void init() {
		medt_Msg = (EditText)findViewById(R.id.edt_msg);
		
		TextView tv = (TextView)findViewById(R.id.tv_Bytedisplay);
		// Starts the counter at "0/140" before any text is typed.
		tv.setText(String.format("%d/140", 0));
		
		medt_Msg.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try{
					TextView tv_display = (TextView)findViewById(R.id.tv_Bytedisplay);
					
					Log.d(TAG, String.format("[onTextChanged]start=%d before=%d count=%d "
										+ "s.toString().getBytes(MS949).length=%d "
										+ "string.getbyte=%d s.length()=%d s.toString().length()=%d s=%s ",
										start, before, count, 
										s.toString().getBytes("MS949").length,
										s.toString().getBytes().length,
										s.length(), 
										s.toString().length(), s.toString()
										));
					// Counts MS949 bytes rather than characters, so two Hangul characters show
					// "4/140" while "ab" shows "2/140".
					tv_display.setText(String.format("%d/140", s.toString().getBytes("MS949").length));
				}catch(UnsupportedEncodingException e){
					Log.e(TAG, "[onTextChanged] " + e.toString());
				}}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Runs before every change, including the restore below, so edit_copy always holds
				// the last text the watcher saw.
				edit_copy = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					Log.d(TAG, "afterTextChanged s.toString().length()=" + s.toString().getBytes("MS949").length);
					
					// Revert to the previous text once the MS949 byte length exceeds 140
					if(s.toString().getBytes("MS949").length > 140){
						// Setting the text runs the watcher again: the counter updates to the
						// restored length, and the new afterTextChanged pass does not restore
						// again unless that text is itself over 140 bytes.
						medt_Msg.setText(edit_copy);
						return;
					}
				}catch(UnsupportedEncodingException e){
					Log.e(TAG, "[afterTextChanged] " + e.toString());
				}
			}			
		});
	}	
    private void addhook() {     	    	
    	Button btn = (Button)findViewById(R.id.btn_close);
    	btn.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActAppCommentWrite.this.finish();								
					}
				});
    	
    	btn = (Button)findViewById(R.id.btn_write);
    	btn.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
				    	// When contid is non-empty, depth and contid are appended to reply_string;
				    	// for example "A@" with depth "1" and contid "77" becomes "A@1/77".
				    	String reply_string = getIntent().getStringExtra("reply_string");
				    	if(getIntent().getStringExtra("contid") != null && 
				    			!getIntent().getStringExtra("contid").equals("")) {
				    		
				    		reply_string = String.format("%s%s/%s", reply_string, getIntent().getStringExtra("depth"), getIntent().getStringExtra("contid"));
				    	}
				    	
				    	String reply_type = getIntent().getStringExtra("reply_type");
				    	// A reply_type of "9" is sent as "0", and any other value is sent
				    	// unchanged; the extra must be present because equals is called on it.
				    	if(reply_type.equals("9")) reply_type = "0";
				    			    					
				    	// The name and value arrays are matched by position, so both must keep the
				    	// same order and length.
				    	String ReqXmlBody = GlobalFunctions.buildXML("reply_info", 
				    			new String[] { "reply_user_seq", "reply_type", "reply_string", "reply_data" },
				                new String[] { Common.getUser_Seq(mContext), reply_type, reply_string, ((EditText)findViewById(R.id.edt_msg)).getText().toString() });				
				    					
				    	// A temporary WebView supplies the platform browser's user-agent string;
				    	// it is created here because onClick runs on the main thread. The returned
				    	// thread must be started, as httpReqCommentWrite does not start it.
				    	httpReqCommentWrite(ReqXmlBody, (new WebView(mContext)).getSettings().getUserAgentString()).start();
					}
				});
    }
    /**
     * Returns an unstarted thread that does the network post off the main thread and sends all UI
     * work back through mHandler.
     */
    private Thread httpReqCommentWrite(final String xmldata, final String agent) {     	
    	return new Thread() {
    		@Override
    		public void run() {
        		try {
        			mHandler.post(new Runnable() { public void run() { showDialog(222); } });
        			
        			// Target is the reply_info base address plus "/" plus the ais extra.
        			String uri = String.format("%s/%s", GlobalOptions.reply_info, getIntent().getStringExtra("ais"));
        			
        			final String xmlString = GlobalFunctions.postData(Uri.parse(uri), xmldata, agent, mContext);
        			Log.d(TAG, xmlString);    				
    				
    				mHandler.post(new Runnable() { public void run() { dismissDialog(222); } });
    				
    				// An empty response is reported to the user as a connection timeout.
    				if(xmlString == ""){
    					Log.e(TAG, "query failed");
    					mHandler.post(new Runnable() { public void run() { Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show(); } });	                		    		        				
    				}else{    	        		
    					String rlt = GlobalFunctions.getXmlResultCode(xmlString);            			
    					// Characters 5 and 6 of the result code choose the outcome: "93" or "94"
    					// opens the login screen, "00" is success, and any other pair shows the
    					// server's message.
    					if(rlt.substring(5,7).equals("94") || rlt.substring(5,7).equals("93")){
    						mHandler.post(new Runnable() { public void run() { 
    							Toast.makeText(mContext, R.string.needloginservice, Toast.LENGTH_SHORT).show();
	            				Intent it = new Intent(mContext, ActAppLogin.class);
	            				startActivity(it);
    						} });        						        
    					}else if(!rlt.substring(5,7).equals("00")){    						
    						Log.d(TAG, "[xml]error code=" + rlt);	                		    		        					
    						mHandler.post(new Runnable() { public void run() { Toast.makeText(mContext, GlobalFunctions.getXmlResultMessage(xmlString), Toast.LENGTH_SHORT).show(); } });	                		    		        				
    					}else{
    						mHandler.post(new Runnable() { public void run() { 
    							Toast.makeText(mContext, R.string.msg_comment_write_succ, Toast.LENGTH_SHORT).show();
    							// Returns the launching intent with RESULT_OK before finishing, so
    							// the caller can tell that a comment was posted.
    							setResult(RESULT_OK, getIntent());
    							ActAppCommentWrite.this.finish();
							} });	      					    						
    					}
    				}	
                }catch(Exception e){
                	// Any exception is only logged; the user sees no message.
                	Log.e(TAG, "[httpReqCommentList] error :" + e.toString());
                }
    		}
    	};		
    }
	@Override
	protected Dialog onCreateDialog(int id) {		
		Dialog dialog = null;
				
		switch (id) {
    		case 222:
    			dialog = new Dialog(mContext, R.style.CustomHourGlass);
    			dialog.addContentView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    			// Cancelable lets the user close the spinner with back; the request thread keeps
    			// running.
    			dialog.setCancelable(true);
    			break;
		}
		return dialog;
		
	}	
	/**
	 * These lifecycle overrides only call super and log.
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
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		Log.d( TAG, "onSaveInstanceState(Bundle) invoked");
	}
}
