/*
 * Static entry point the host app calls to start in-app purchases and purchase queries. Init must
 * come first. It records the app id and handler, reads the IABINLICENSE metadata, checks the
 * license key and turns the STORE name into a store activity in this package. Purchase and Query
 * then launch that activity with an action and the mAID, mPID and optional mTIMEOUT extras.
 * Results never come back as return values; the store activity calls mPluginHandler and uses
 * HANDLER_FINISH for its own delayed close. If any of these steps was skipped or failed, the later
 * calls log an error and return false.
 */
package com.android.iabin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class plugin extends Activity {

    static String TAG="iabin-plugin";
    static int DEBUG=1;

    static Context mContext = null;
    static Bundle BUNDLE = new Bundle();
    static String iabActivity = null, KEY = null, STORE = null;
    /**
     * Whenever iabActivity is null this is cleared too; Purchase and Query test only iabActivity.
     */
    static ComponentName iabComponent = null;
    public static String sVersion = "1.0";

    public static final int HANDLER_ERROR=-1;
    /**
     * Used by the store activities as the message code for their delayed finish.
     */
    public static final int HANDLER_FINISH=-2;
    public static final int HANDLER_INIT=0;
    public static final int HANDLER_PURCHASE=1;
    public static final int HANDLER_QUERY=2;


    static String mAction = null;
    static String mAID = null, mPID = null;
    /**
     * Read directly by the store activities, which check it for null before each callback.
     */
    public static pluginHandler mPluginHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


    }
    /**
     * Each failure leaves both iabActivity and iabComponent null. These failures are a missing
     * bundle, a missing KEY or STORE, a rejected key and an unknown store. All except the unknown
     * store also show a toast.
     */
    private static void init(Context context) {
        mContext = context;

        BUNDLE = util.getBundleFromMetaData(mContext,mContext.getPackageName(),"com.android.iabin.plugin", "IABINLICENSE");
        // Runs whether or not the license bundle was found.
        util.setConfig(mContext,R.class,"iabinplugin");

        if( BUNDLE != null ) {
            if(BUNDLE.getString("KEY") != null && BUNDLE.getString("STORE") != null) {
                KEY = BUNDLE.getString("KEY");
                if(!util.checkLicense(KEY)) {
                    iabActivity = null;
                    iabComponent = null;
                    Log.e(TAG,"No valid license for IABINLICENSE KEY");
                    Toast.makeText(mContext, "No valid license for IABINLICENSE KEY",Toast.LENGTH_LONG).show();
                }
                else {
                    STORE = BUNDLE.getString("STORE");
                    Log.d(TAG,"STORE="+ STORE);
                    // The store name is matched ignoring case against four fixed names, each
                    // naming an activity class in this package.
                    if(STORE.equalsIgnoreCase("google"))		iabActivity = "com.android.iabin.google";
                    else if(STORE.equalsIgnoreCase("samsung"))  iabActivity = "com.android.iabin.samsung";
                    else if(STORE.equalsIgnoreCase("lge"))		iabActivity = "com.android.iabin.lge";
                    else if(STORE.equalsIgnoreCase("test"))		iabActivity = "com.android.iabin.test";
                    else {
                        iabActivity = null;
                        iabComponent = null;
                        Log.e(TAG,"No valid store for IABINLICENSE STORE="+ STORE);
                    }
                    // An explicit component in the host's own package, so the chosen store
                    // activity has to be declared in the host app's manifest.
                    if(iabActivity != null) iabComponent = new ComponentName(mContext.getPackageName(),iabActivity);
                }
            }
            else {
                iabActivity = null;
                iabComponent = null;
                Log.e(TAG, "No meta-data config for IABINLICENSE");
                Toast.makeText(mContext,"No meta-data config for IABINLICENSE",Toast.LENGTH_LONG).show();
            }
        }
        else {
            iabActivity = null;
            iabComponent = null;
            Log.e(TAG,"No meta-data config for IABINLICENSE");
            Toast.makeText(mContext,"No meta-data config for IABINLICENSE",Toast.LENGTH_LONG).show();
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Returns false for a null context, a null AID, or an AID shorter than two characters after
     * trimming; the handler is stored only on success. True is returned even when init leaves no
     * store activity, and Purchase and Query catch that later.
     */
    public static boolean Init(Context context,String AID,pluginHandler response) {
        boolean bResult = false;
        if(context==null)   Log.e(TAG, "You shoud use not null context on Init");
        else if(AID==null)  Log.e(TAG, "Init AID=null given");
        else {
            mAID = AID.trim();
            Log.i(TAG, "Init mAID="+ mAID);
            if(mAID == null || mAID.length() < 2 ) {
                Log.e(TAG,"Init Wrong AID=["+ mAID +"] given");
            }
            else {
                init(context);
                mPluginHandler = response;
                bResult = true;
            }
        }
        return(bResult);
    }

    /**
     * The PID is trimmed first, so " ab " is sent as "ab", while "a" is rejected. True means only
     * that the launch was requested; the result arrives through mPluginHandler.
     */
    public static boolean Purchase(String PID) {
        boolean bResult = false;
        if(mContext==null)  Log.e(TAG, "You shoud use Init(Context,AID,response)");
        else if(iabActivity==null) Log.e(TAG, "You shoud set correct meta-data for IABINLICENSE");
        else if(PID ==null) Log.e(TAG, "Purchase Non PID given");
        else {
            mPID = PID.trim();
            if(mPID == null || mPID.length() < 2 ) {
                Log.e(TAG,"Purchase Wrong mPID=["+ mPID +"] given");
            }
            else {
                Intent intent = new Intent();

                intent.setComponent(iabComponent);
                intent.setAction("purchase");
                intent.putExtra("mAID",mAID);
                intent.putExtra("mPID",mPID);
                mContext.startActivity(intent);

                bResult = true;
            }
        }
        return(bResult);
    }

    /**
     * A null PID asks for the whole purchased list, and mPID is reset so an earlier PID is not
     * resent. No mTIMEOUT extra is sent, so the store activity sees -1 and reports each item
     * separately.
     */
    public static boolean Query(String PID) {
        boolean bResult = false;
        if(mContext==null) Log.e(TAG, "You shoud use Init(Context,AID,response)");
        else if(iabActivity==null) Log.e(TAG, "You shoud set correct meta-data for IABINLICENSE");
        else {
            if(PID == null) {
                mPID = null;
                Log.d(TAG, "Query No PID given ==> whole query of items");
            }
            else {
                mPID = PID.trim();
                if(mPID == null || mPID.length() < 2 ) {
                    Log.e(TAG,"Query Wrong mPID=["+ mPID +"] given");
                    return(bResult);
                }
            }
            Intent intent = new Intent();
            intent.setComponent(iabComponent);
            intent.setAction("query");
            intent.putExtra("mAID", mAID);
            intent.putExtra("mPID", mPID);
            mContext.startActivity(intent);

            bResult = true;
        }

        return(bResult);
    }


    /**
     * Same checks as Query(String), but also sends TIMEOUT as the mTIMEOUT extra for the store
     * activity to compare against the elapsed query time.
     */
    public static boolean Query(String PID,Integer TIMEOUT) {
        boolean bResult = false;
        if(mContext==null) Log.e(TAG, "You shoud use Init(Context,AID,response)");
        else if(iabActivity==null) Log.e(TAG, "You shoud set correct meta-data for IABINLICENSE");
        else {
            if(PID == null) {
                mPID = null;
                Log.d(TAG, "Query Timeout No PID given ==> whole query of items");
            }
            else {
                mPID = PID.trim();
                if(mPID == null || mPID.length() < 2 ) {
                    Log.e(TAG,"Query Timeout Wrong mPID=["+ mPID +"] given");
                    return(bResult);
                }
            }
            Intent intent = new Intent();
            intent.setComponent(iabComponent);
            intent.setAction("query");
            intent.putExtra("mAID",mAID);
            intent.putExtra("mPID",mPID);
            intent.putExtra("mTIMEOUT",TIMEOUT);

            mContext.startActivity(intent);

            bResult =true;
        }

        return(bResult);
    }

    /**
     * Asks for confirmation before buying: the positive button calls Purchase(PID), which does the
     * store and PID checks, and the null listener on the negative button just dismisses the
     * dialog.
     */
    public static void Purchase(String title,String message,String okButton,String cancelButton,final String PID) {
        if(mContext==null) Log.e(TAG, "You shoud use Init(Context,AID,response)");
        else {
            Dialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(cancelButton, null)
                    .setPositiveButton(okButton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int sumthin)
                                {
                                    Purchase(PID);
                                }
                            }).create();
            dialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Implemented by the host app. With a timeout, onQuery is called once with comma-joined ids;
     * without one, it is called once per purchased item.
     */
    public static interface pluginHandler {
        public void onError(final String error);
        public void onPurchase(final String PID);
        public void onQuery(final String PID);
    }

}
