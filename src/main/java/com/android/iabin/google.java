package com.android.iabin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

/**
 * Runs one billing action per launch, either purchase or query, reports the result through
 * plugin.mPluginHandler and then finishes itself. Its state is static so the static _finish can
 * reach the running instance.
 */
public class google extends Activity {
    static final String TAG = "iabin-google";

    static final String DB_INITIALIZED        = "db_initialized";

    static Context  mContext      = null;
    static Handler  mRequest      = null;
    static boolean  bFinished     = false;

    /* Billing related */
    private GooglePurchaseObserver  mGooglePurchaseObserver;
    private Handler                 mHandler;
    private BillingService          mBillingService;

    /* Other variable */
    static String action = null;
    static String mAID = null;
    static String mPID = null;
    static String rAID = null;
    static String rPID = null;
    static Bundle mBUNDLE = null;
    static Integer mTIMEOUT = 0;
    static Integer rTIMEOUT = 0;
    static long    lQueryStart;
    static String  PIDs = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.d(TAG, "onCreate");

      /* Save context */
      mContext = this;

      /* Prepare common variable */
      action = getIntent().getAction();
      mAID = getIntent().getStringExtra("mAID");
      mPID = getIntent().getStringExtra("mPID");
      // The default is -1 when the extra is absent. Any value of zero or below selects the 20000
      // ms default below.
      mTIMEOUT = getIntent().getIntExtra("mTIMEOUT", -1);
      Log.d(TAG, "ACTION=" + action + " mAID=" + mAID + " mPID=" + mPID + " mTIMEOUT=" + mTIMEOUT);

      /* If no AID, quit this multiplexed Activity */
      if(null == action || action.length() < 2 ||
         null == mAID   || mAID.length()   < 2) {
        Log.d(TAG, "action or AID error");
        finish();
        return;
      }

      /* Set real AID and PID to operate */
      rAID = mAID;
      rPID = mPID;
 
      /* Overwritten AID by iabitems if required */
      mBUNDLE = util.getBundleFromMetaData(mContext, "IABINITEMS");
      if(null != mBUNDLE) { 
        // Each id is looked up as a key in the IABINITEMS meta-data. When there is no entry, the
        // caller's own id is kept.
        rAID = mBUNDLE.getString(mAID); if(null == rAID) { rAID = mAID; }
        if(null != mPID) {
          rPID = mBUNDLE.getString(mPID);
        }
        if(null == rPID) { rPID = mPID; }
      }

      /* Setup Requet handler to request purchase operation */
      mRequest  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          // Message 1 repeats the purchase request and message 2 repeats the restore. Message -2
          // finishes the activity, and only the query timer's copy carries a text.
          switch (msg.what) {
            case 1:
              mBillingService.requestPurchase(rPID, "inapp", null);
              break;

            case 2:
              mBillingService.restoreTransactions();
              break;

            case -2:
              /* Finish this activity; on a query timeout, report the error to the plugin */
              if(action.equalsIgnoreCase("query")) {
                String errstr = (String)msg.obj;
                // Only the timer message has a "TIMEOUT:" text. The -2 sent by _finish has a null
                // text, so it finishes without reporting an error.
                if(null != errstr && errstr.startsWith("TIMEOUT:")) {
                  if(null != plugin.mPluginHandler) {
                    plugin.mPluginHandler.onError(mPID + ":TIMEOUT");
                  }
                }
              }
              google.this.finish();
              break;

            default:
              break;
          }
        }
      };

      // Create a Handler that will be used to post message to the UI thread.
      // The Handler is used in conjunction with the Observer class defined
      // below.
      mHandler = new Handler();

      // Create an observer that will receive asynchronous updates from
      // the BillingService
      mGooglePurchaseObserver = new GooglePurchaseObserver(mHandler);

      // Create an instance of the BillingService.
      mBillingService = new BillingService();
      mBillingService.setContext(this);

      // Link the observer to the service
 
      ResponseHandler.register(mGooglePurchaseObserver);

      /* Start requesting operation */
      bFinished = false;
      // The action is matched ignoring case. Any other action finishes at once, after bFinished
      // has been reset for this launch.
      if(action.equalsIgnoreCase("purchase")) {
        mBillingService.requestPurchase(rPID, "inapp", null);
      } else if(action.equalsIgnoreCase("query")) {
        mBillingService.restoreTransactions();
        /* Start query timeout count down */
        lQueryStart = Calendar.getInstance().getTimeInMillis();
        PIDs = "";
        // The timer is queued as the same -2 message that _finish uses. Whichever arrives first
        // finishes the activity.
        Message msg = mRequest.obtainMessage(); msg.what = -2;
        /* Use default timeout if not given */
        if(mTIMEOUT.intValue() <= 0) {
          msg.obj = "TIMEOUT:"+20000;
          Log.d(TAG, "normal timeout=20000");
          mRequest.sendMessageDelayed(msg, 20000);
        } else {
          msg.obj = "TIMEOUT:"+mTIMEOUT;
          Log.d(TAG, "given timeout=" + mTIMEOUT);
          mRequest.sendMessageDelayed(msg, mTIMEOUT);
        }
      } else {
        Log.d(TAG, "No action=" + action + " to operate");
        finish();
      }
    }

    /* Method to finish off this Activity */
    public static void _finish(long delay) {
      Log.d(TAG, "_finish call bFinished=" + bFinished);
      // After the first call this returns at once, so the first outcome's delay is the one used.
      if(bFinished) { return; }

      /* remove pending message */
      mRequest.removeMessages(-2);

      // The timer was removed above, so a normal finish is not followed by a timeout error.
      bFinished = true;
      Message msg = mRequest.obtainMessage(); msg.what = -2;
      msg.obj     = null;
      Log.d(TAG, "_finish send msg delay=" + delay);
      mRequest.sendMessageDelayed(msg, delay);
    }

    /* For purchase status update */
    @Override
    protected void onStart(){
        super.onStart();
        // This repeats the registration made in onCreate each time the activity becomes visible.
        ResponseHandler.register(mGooglePurchaseObserver);
    }

    @Override
    protected void onStop() {
      super.onStop();
      Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();

      /* Stop receiving purchase state changes and unbind from the billing service */
      if(null != mBillingService) {
        ResponseHandler.unregister(mGooglePurchaseObserver);
        mBillingService.unbind();
      }

      Log.d(TAG, "onDestroy");
    }

    /**
     * Called when this activity is pushed to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /** 
     * Called when this activity is brought to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /* Handle updated instance here */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application.
     */
    private class GooglePurchaseObserver extends PurchaseObserver {
        public GooglePurchaseObserver(Handler handler) {
            super(google.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
            Log.i(TAG, "onBillingSupported: " + supported);
            // A null type is treated as "inapp".
            if (type == null || type.equals("inapp")) {
                if (supported) {
                    /* Restore transactions once if the database is not initialized yet */
                    SharedPreferences prefs = google.this.getPreferences(0);
                    // The flag is set to true only by a successful restore, so the restore here
                    // runs until one succeeds.
                    boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
                    if (!initialized) {
                        mBillingService.restoreTransactions();
                        Toast.makeText(mContext, "Restoring Transactions", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mContext, "Billing is Not supported", Toast.LENGTH_LONG).show();
                }
            } else if (type.equals("subs")) {
                Toast.makeText(mContext, "Subscription is supported", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, "Subcriptions is Not supported", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
                long purchaseTime, String developerPayload) {

            Log.d(TAG, "onPurchaseStateChange purchaseState:"+purchaseState+" itemId:"+itemId+
                  " quantity:"+quantity+" purchaseTime:"+purchaseTime+" developerPayload:"+developerPayload);

            if(purchaseState == Consts.PurchaseState.PURCHASED) {

              /* Report the purchase once its signed purchase state has arrived */
              if(action.equalsIgnoreCase("purchase") && null != itemId && itemId.equals(rPID)) {
                if(null != plugin.mPluginHandler) {
                  plugin.mPluginHandler.onPurchase(mPID);
                }

                /* finish now */
                _finish(R.set.delayOnFinish);
              }

              if(action.equalsIgnoreCase("query") && null != plugin.mPluginHandler) { 

                /* Check if for timeout query that need to do PID list */
                if(mTIMEOUT > 0) {
                  rTIMEOUT = (int)(Calendar.getInstance().getTimeInMillis()-lQueryStart);
                  // One item id may carry several ids separated by commas.
                  String[] itemIds = itemId.split(",");
                  for(int i = 0 ; i < itemIds.length ; i++) {
                    /* Map the real product id back to its item key */
                    String realPID = itemIds[i];
                    if(null != mBUNDLE) {
                      // This is a reverse lookup that takes the first key whose value equals the
                      // id, ignoring case. Ids with no match are reported as they are.
                      Set<String> keys = mBUNDLE.keySet();
                      Iterator<String> it = keys.iterator();
                      while (it.hasNext()){
                        String key = it.next();
                        String PID = mBUNDLE.getString(key);
                        if(null != PID && PID.equalsIgnoreCase(realPID)) {
                          Log.d(TAG, "match found mPID=" + key + " rPID=" + PID);
                          realPID = key;
                          break;
                        }
                      }
                    }

                    // PIDs is reset to "" when a query starts, so the first id gets no leading
                    // comma. Later callbacks keep appending to it.
                    if(PIDs.length() <= 0) {
                      PIDs = realPID;
                    } else {
                      PIDs = PIDs + "," + realPID;
                    }
                  }
                  Log.d(TAG, "onQuery PIDs=" + PIDs);

                  /* Check if normal return, otherwise error */
                  if(rTIMEOUT <= mTIMEOUT) {
                    plugin.mPluginHandler.onQuery(PIDs);
                  } else {
                    plugin.mPluginHandler.onError(PIDs + ":TIMEOUT");
                  }

                  /* finish now */
                  _finish(R.set.delayOnFinish);
                } else {
                  /* Map the real product id back to its item key */
                  String realPID = itemId;
                  if(null != mBUNDLE) {
                    Set<String> keys = mBUNDLE.keySet();
                    Iterator<String> it = keys.iterator();
                    while (it.hasNext()){
                      String key = it.next();
                      String PID = mBUNDLE.getString(key);
                      if(null != PID && PID.equalsIgnoreCase(realPID)) {
                        Log.d(TAG, "match found mPID=" + key + " rPID=" + PID);
                        realPID = key;
                        break;
                      }
                    }
                  }
                  Log.d(TAG, "onQuery mPID=" + realPID);
                  plugin.mPluginHandler.onQuery(realPID);
                }
              }
              Log.d(TAG, "onPurchaseStateChange PurchaseState.PURCHASED");
            } else {
              Log.d(TAG, "onPurchaseStateChange Not PurchaseState.PURCHASED");
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            Log.d(TAG, "onRequestPurchaseResponse="+request.mProductId+": " + responseCode);
            // Success does not finish the activity; the purchase state change does that.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, request.mProductId+":"+responseCode);

                /* The purchase is reported and this activity finished when the purchase state changes */

            } else if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.d(TAG, request.mProductId+":"+responseCode);
                if(null != plugin.mPluginHandler) { 
                  plugin.mPluginHandler.onError(mPID+":"+responseCode);
                }

                // Errors wait R.set.delayOnError, which is 5000 ms, compared with 500 ms for a
                // normal finish.
                _finish(R.set.delayOnError);
            } else {
                Log.d(TAG, request.mProductId+":"+"request purchase returned " + responseCode);
                if(null != plugin.mPluginHandler) { 
                  plugin.mPluginHandler.onError(mPID+":"+responseCode);
                }

                _finish(R.set.delayOnError);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // Marking the database initialized stops onBillingSupported from restoring again.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "RestoreTransactions success:"+responseCode);
                /* Remember that the transaction database has been initialized */
                SharedPreferences prefs = google.this.getPreferences(0);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();

                /* finish now */
                _finish(R.set.delayOnFinish);
            } else {
                Log.d(TAG, "RestoreTransactions error: "+responseCode);
                if(null != plugin.mPluginHandler) { 
                  plugin.mPluginHandler.onError(mPID+":"+responseCode);
                }

                _finish(R.set.delayOnError);
            }
        }

    }
}
