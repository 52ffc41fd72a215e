/*
 * Reads a push-message JSON object into public string fields, doing all parsing in the
 * constructor. The aps object and bind.url are read for every type. Type "app" reads aps.alert as
 * plain text. Any other type reads bind's app_name and app_desc, plus aps.alert's loc-key and
 * loc-args array. A missing key raises JSONException, which is logged, leaving the fields set so
 * far and the rest empty.
 */
package com.galvalor.previewer.classlist;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * push 메세지 json 에서 필요한 정보를 추출한다. 
 */
public class PushMsg {
	private static final String TAG = "BINDAPP_UserPushMsgList";
	public String alert_koc_key;
	public String alert_message;
	/**
	 * Stays null unless a non-app message is parsed through to its loc-args array.
	 */
	public String[] alert_loc_args;	// koc args
	
	// common
	public String bind_url;
	public String bind_app_name;
	public String bind_app_desc;
	public String bind_url_ais;
	
	public PushMsg(String jsonstring, String type) {
		super();
		alert_koc_key	= "";
		alert_message	= "";
		bind_url		= "";
		
		bind_app_name	= "";
		bind_app_desc	= "";
		bind_url_ais	= "";
		
		try{
			JSONObject json = new JSONObject(jsonstring);
			JSONObject jsonsub = json.getJSONObject("aps");
			// common
			bind_url = json.getJSONObject("bind").getString("url");			// bind 정보는 공통이다.
			
			if( type.equals("app") ){	// app 일 때
				alert_message= jsonsub.getString("alert");
				Log.d(TAG, "alert=" +alert_message + " bind="+ bind_url );
			}
			else{
				Log.d(TAG, "bind_url="+bind_url);
				// Takes the characters from index 6 up to, but not including, the first @. For
				// example, with @ at index 12 this yields the six characters at indices 6 to 11.
				bind_url_ais = bind_url.substring(6, bind_url.indexOf("@") );
				bind_app_name = json.getJSONObject("bind").getString("app_name");
				bind_app_desc = json.getJSONObject("bind").getString("app_desc");	
				alert_koc_key = jsonsub.getJSONObject("alert").getString("loc-key");
				
				// loc-args 배열로 넣음
				JSONArray jarr = jsonsub.getJSONObject("alert").getJSONArray("loc-args");
				alert_loc_args = new String[jarr.length()];
				for(int i = 0; i < jarr.length(); i++)
				{
					alert_loc_args[i] = jarr.getString(i);
				}
				
			}
			
			
		}catch(JSONException e)
		{
			Log.e(TAG, "[Err]"+e.toString());
			e.printStackTrace();
		}
	}

}
