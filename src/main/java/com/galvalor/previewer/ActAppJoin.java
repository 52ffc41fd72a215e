/*
 * Collects sign-up details, checks them on the device, and posts them as XML to the join endpoint
 * on a background thread. The sign-up row's click handler runs the checks in a fixed order and
 * stops at the first failure. Only when all checks pass does it build the request, show the
 * hourglass dialog and start the request thread. That thread hands every UI change back through
 * the shared handler and reads a two-character result code from the response. Each known code maps
 * to a dialog that clears one field or ends the screen. The activity reports RESULT_CANCELED
 * unless the success dialog is confirmed, which returns RESULT_OK with the email.
 */
package com.galvalor.previewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class ActAppJoin extends Activity {
	private final String TAG = "BINDAPP_ActAppJoin";
	/**
	 * Created with the activity on the main thread, so runnables that the request thread posts
	 * here run on the UI thread, where dialogs and toasts can be built.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Captured in a field initializer and used as the Context for dialogs, toasts, the WebView and
	 * the network post, including from inside anonymous classes.
	 */
	private Context mContext = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actappjoin);
		Log.d(TAG, "onCreate invoked");
		
		// Set first so that leaving by back, or through code "50", reports cancellation; only
		// confirming the success dialog replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		
		init();

		// Hook
		addhook();
	}

	private void init() {

	}

	private void addhook() {
		// The whole row acts as the sign-up button. The checks form an else-if chain, so only the
		// first failure shows a dialog: a valid email with a short password shows only
		// msg_invalid_length_pwd and clears edt_pwd.
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_signup);
		ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 이메일 형식 체크
				if(!GlobalFunctions.isValidEmail(((EditText) findViewById(R.id.edt_email)).getText().toString())) {
					// Non-cancelable, so the user must press OK, whose handler empties the
					// rejected field and moves focus back to it.
					new AlertDialog.Builder(mContext)
					.setMessage(R.string.msg_invalid_email)
					.setCancelable(false).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									((EditText) findViewById(R.id.edt_email)).setText("");
									((EditText) findViewById(R.id.edt_email)).requestFocus();
								}
							}).show();
				}
				// 암호 형식 체크
				else if(!GlobalFunctions.checkPassword(((EditText) findViewById(R.id.edt_pwd)).getText().toString())) {
					new AlertDialog.Builder(mContext)
					.setMessage(R.string.msg_invalid_length_pwd)
					.setCancelable(false).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									((EditText) findViewById(R.id.edt_pwd)).setText("");
									((EditText) findViewById(R.id.edt_pwd)).requestFocus();
								}
							}).show();
				}
				// 암호 형식 체크
				else if(!GlobalFunctions.checkPassword(((EditText) findViewById(R.id.edt_confirmpwd)).getText().toString())) {
					// The confirmation is checked with the same rule as the password before the
					// two are compared, so a too-short confirmation is reported as a length
					// problem rather than a mismatch.
					new AlertDialog.Builder(mContext)
					.setMessage(R.string.msg_invalid_length_pwd)
					.setCancelable(false).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									((EditText) findViewById(R.id.edt_confirmpwd)).setText("");
									((EditText) findViewById(R.id.edt_confirmpwd)).requestFocus();
								}
							}).show();
				}
				// 컨펌 암호 체크
				else if(!((EditText) findViewById(R.id.edt_confirmpwd)).getText().toString().equals(((EditText) findViewById(R.id.edt_pwd)).getText().toString())) {
					// The comparison is exact and untrimmed, so "abc1234" and "abc1234 " count as
					// different.
					new AlertDialog.Builder(mContext)
					.setMessage(R.string.msg_invalid_confirmpwd)
					.setCancelable(false).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									((EditText) findViewById(R.id.edt_confirmpwd)).setText("");
									((EditText) findViewById(R.id.edt_confirmpwd)).requestFocus();
								}
							}).show();
				}
				else {
					// 회원가입 처리
					String xmlData = GlobalFunctions.buildXML("users",
							new String[] { "user_id", "user_pw", "grade_code", "language", "nickname", "verified" }, 
							new String[] { ((EditText) findViewById(R.id.edt_email)).getText().toString().trim()
							, ((EditText) findViewById(R.id.edt_pwd)).getText().toString() 
							, "1", getResources().getConfiguration().locale.getLanguage()
							, ((EditText) findViewById(R.id.edt_nickname)).getText().toString().trim() 
							, "1" });
					
					// The request above sends the email and nickname trimmed and the password as
					// typed, with grade_code and verified fixed to "1" and language taken from the
					// current locale. The hourglass is shown before the thread starts, and the
					// thread dismisses it once the post returns.
					showDialog(Common.DIALOG_SANDGLASS_ID);
					// A WebView is created here on the UI thread only to read its default user
					// agent string, which is passed along with the post.
					String agent = new WebView(mContext).getSettings().getUserAgentString();
					reqJoinToBindapp(xmlData, agent).start();
				}
			}
		});
	}

	/**
	 * Returns a thread that has not been started; the caller must call start(). The thread does
	 * the blocking post and then picks a reaction from the response, capturing xmldata and agent
	 * as finals.
	 */
	private Thread reqJoinToBindapp(final String xmldata, final String agent) {
		return new Thread() {
			public void run() {
				String xml = GlobalFunctions.postData(Uri.parse(GlobalOptions.join), xmldata, agent, mContext);
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// The hourglass is dismissed before the response is examined, so every
						// outcome, including a timeout or an unrecognised reply, removes it.
						dismissDialog(Common.DIALOG_SANDGLASS_ID);
					}
				});
				
				// An empty response is the only case reported as a timeout; the thread returns
				// without parsing.
				if(xml.equals("")) {
					mHandler.post(new Runnable() {
					
						@Override
						public void run() {
							Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				
				
				// The response is parsed with "errors", and the text of "code" nodes is gathered
				// into xmlResult. The code is examined only when find returns non-zero; otherwise
				// the thread ends with nothing shown beyond the dismissed hourglass.
				Node root = GlobalFunctions.parse(xml,"errors");
				final List<String> xmlResult = new ArrayList<String>();
				int resultNode = GlobalFunctions.find(root, "code", xmlResult);
				
				if(resultNode != 0) {
					// Takes the characters at indexes 5 and 6 of the first collected value, so
					// "ABCDE03X" yields "03"; the value must be at least seven characters long.
					final String code = xmlResult.get(0).substring(5,7);
					Log.d(TAG, "xmlResult.get(0)=" + xmlResult.get(0) + " code=" + code);
					
					// Every branch builds its dialog inside a runnable posted to mHandler, because
					// this code runs on the worker thread.
					if(code.equals("00")) {
						
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								new AlertDialog.Builder(mContext)
										.setMessage(R.string.msg_join_success)
										.setCancelable(false).setPositiveButton("OK",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int which) {
														// Reuses the intent that started this screen to
														// carry the trimmed email back; ActAppLogin copies
														// the "email" extra into its id field.
														Intent it = ActAppJoin.this.getIntent();
														it.putExtra("email", ((EditText) findViewById(R.id.edt_email)).getText().toString().trim());
														ActAppJoin.this.setResult(RESULT_OK, it);
														ActAppJoin.this.finish();
													}
												}).show();	
							}
						});
						
					}
					else if(code.equals("03")) {
						// Codes 03, 04, 05, 11 and 20 each show their own string resource and then
						// clear and refocus one field: 03 the password, 04 and 11 the email, 05
						// and 20 the nickname.
						mHandler.post(new Runnable() {
						
							@Override
							public void run() {
								new AlertDialog.Builder(mContext)
								.setMessage(R.string.msg_join_error_03)
								.setCancelable(false).setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												((EditText) findViewById(R.id.edt_pwd)).setText("");
												((EditText) findViewById(R.id.edt_pwd)).requestFocus();
											}
										}).show();
							}
						});
					}
					else if(code.equals("04")) {
						mHandler.post(new Runnable() {
						
							@Override
							public void run() {
								new AlertDialog.Builder(mContext)
								.setMessage(R.string.msg_join_error_04)
								.setCancelable(false).setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												((EditText) findViewById(R.id.edt_email)).setText("");
												((EditText) findViewById(R.id.edt_email)).requestFocus();
											}
										}).show();
							}
						});
					}
					else if(code.equals("05")) {
						mHandler.post(new Runnable() {
						
							@Override
							public void run() {
								new AlertDialog.Builder(mContext)
										.setMessage(R.string.msg_join_error_05)
										.setCancelable(false).setPositiveButton("OK",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int which) {
														((EditText) findViewById(R.id.edt_nickname)).setText("");
														((EditText) findViewById(R.id.edt_nickname)).requestFocus();
													}
												}).show();
							}
						});
					}
					else if(code.equals("11")) {
						mHandler.post(new Runnable() {
						
							@Override
							public void run() {
								new AlertDialog.Builder(mContext)
										.setMessage(R.string.msg_join_error_11)
										.setCancelable(false).setPositiveButton("OK",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int which) {
														((EditText) findViewById(R.id.edt_email)).setText("");
														((EditText) findViewById(R.id.edt_email)).requestFocus();
													}
												}).show();
							}
						});
					}
					else if(code.equals("20")) {
						mHandler.post(new Runnable() {
						
							@Override
							public void run() {
								new AlertDialog.Builder(mContext)
								.setMessage(R.string.msg_join_error_20)
								.setCancelable(false).setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												((EditText) findViewById(R.id.edt_nickname)).setText("");
												((EditText) findViewById(R.id.edt_nickname)).requestFocus();
											}
										}).show();
							}
						});
					}
					else if(code.equals("50")) {
						mHandler.post(new Runnable() {
						
							@Override
							public void run() {
								new AlertDialog.Builder(mContext)
								.setMessage(R.string.msg_join_error_50)
								.setCancelable(false).setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												// Code 50 closes the screen, so the caller receives
												// the RESULT_CANCELED set in onCreate.
												ActAppJoin.this.finish();
											}
										}).show();
							}
						});
					}
					else {
						// Any other code falls back to the "message" node. The first collected
						// value is read as JSON, and its error.text is shown as a toast; if the
						// JSON does not parse, nothing is shown.
						resultNode = GlobalFunctions.find(root, "message", xmlResult);
						if(resultNode != 0) {
							final String errmsg = xmlResult.get(0);
							mHandler.post(new Runnable() {
							
								@Override
								public void run() {
									try {
										JSONObject json = new JSONObject(errmsg);
										Toast.makeText(mContext, json.getJSONObject("error").getString("text"), Toast.LENGTH_SHORT).show();
									} catch (JSONException e) {
										
									}
								}
							});
						}
					}
					
					
				}
			}
		};
	}

	/**
	 * Runs when showDialog is given the hourglass id and builds a dialog holding only a
	 * ProgressBar; any other id yields null. Because it is cancelable, back closes it while the
	 * request keeps running.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
	    case Common.DIALOG_SANDGLASS_ID:
			dialog = new Dialog(mContext, R.style.CustomHourGlass);
			dialog.addContentView(new ProgressBar(this),
					        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					                                   ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setCancelable(true);
			break;
		default:
			dialog = null;
		}

		return dialog;
	}
	
	/**
	 * The lifecycle overrides below only log, then defer to the superclass.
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
		
		Log.d(TAG, "onSaveInstanceState(Bundle) invoked");
	}
	

}
