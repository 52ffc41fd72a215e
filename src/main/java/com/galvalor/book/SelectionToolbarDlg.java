/*
 * Shows a popup toolbar over the reader view for a text selection and runs the chosen action on
 * that selection's text. The constructor inflates and measures the toolbar and wires its three
 * buttons and its back-key, outside-touch and dismiss handlers. It then shows the window at once,
 * so constructing the object is enough to make it visible. Every way of closing the popup also
 * clears the reader's selection, either directly or through the dismiss listener. The speech
 * action hands the text to an AsyncTask that downloads an MP3 from a web text-to-speech service
 * into a fixed file and plays it, with dialog 100 shown while it works.
 */
package com.galvalor.book;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;

import com.galvalor.AppData;
import com.galvalor.album.ais00000002604.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class SelectionToolbarDlg {

    /**
     * Created along with the object, so runnables posted from doInBackground run on the creating
     * thread's looper; the worker thread uses it to show toasts.
     */
    private Handler mHandler = new Handler();
    BookActivity mCoolReader;
    PopupWindow mWindow;
    View mPanel;
    /**
     * The popup is anchored to the reader view itself, whose screen position and height decide
     * where the toolbar appears.
     */
    View mAnchor;
    ReaderView mReaderView;
    /**
     * Same object as the constructor's sel argument; the copy button reads it through this field,
     * while the dictionary and speech buttons read it through sel.
     */
    final Selection selection;
    
    /**
     * Takes two strings, a service URL whose query is already started and the text to speak, and
     * returns 1 on every path.
     */
    class queryTTSAsyncTask extends AsyncTask<String, Integer, Integer> 
    {
            final String TAG = "tts";
            private String uri;
            private String selectText;
             
            @Override
            protected void onPreExecute() 
            {
                    Log.d(TAG, "[queryTTSAsyncTask] onPreExecute");
                    // progress dialog id
            	     mCoolReader.showDialog(100);
            }

            @Override
            protected Integer doInBackground(String... params) 
            {
                 // params[0] must already contain a query part, because the encoded text is
                 // appended to it as &q=...
                 uri = params[0];
                 String ttsmsg = params[1];
         
        
                 try 
                 {
                     // 메시지가 100 글자 이상일경우 100글자로 자름
                     if ( ttsmsg.length() > 99 ) {
                         // doInBackground runs on a worker thread, so the warning toast is posted
                         // through mHandler.
                         mHandler.post(new Runnable() {
                             public void run() 
                             {
                                 Toast.makeText(mCoolReader, mCoolReader.getString(R.string.ttswarningmsg), Toast.LENGTH_SHORT).show();
                             }
                         });
                         // Example: a 150-character selection keeps characters 0 to 99; a
                         // selection of exactly 100 characters also passes the check, and
                         // substring then keeps all of it.
                         ttsmsg = ttsmsg.substring(0,100);
                     }
                     // Percent-encodes the text as EUC-KR bytes, the charset listed first in the
                     // request's Accept-Charset header.
                     selectText = URLEncoder.encode(ttsmsg, "euc-kr");
                     Log.d(TAG, "[UploadPhotoAsyncTask]text=" + ttsmsg);
                  }
                  catch(UnsupportedEncodingException e)
                  {
                	  Log.e("buildGetParams", "EncodingErr:" + e.toString());
                  }
                  // With the URL passed by the speech button this yields translate_tts?tl=kr&q=
                  // followed by the encoded text.
                  String mUrl = String.format( "%s&q=%s", uri, selectText);
                  Log.d(TAG, "[UploadPhotoAsyncTask]mUrl=" + mUrl);
                  // The MP3 always goes to one path built from two string resources, so each
                  // request overwrites the previous clip.
                  String mp3filepath = String.format("%s/%s", mCoolReader.getString(R.string.ebookpath), mCoolReader.getString(R.string.ttsfile));
                  HttpGet httpget = new HttpGet( mUrl );
                  httpget.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                  httpget.setHeader("Accept-Language", "ko-kr,ko;q=0.8,en-us;q=0.5,en;q=0.3");
                  httpget.setHeader("Accept-Encoding", "gzip,deflate");
                  httpget.setHeader("Accept-Charset", "EUC-KR,utf-8;q=0.7,*;q=0.7");
                  httpget.setHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.6; ko; rv:1.9.2.14) Gecko/20110218 Firefox/3.6.14");
                  HttpParams httpParameters = new BasicHttpParams();
                  DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
              try {

                  File mp3file = new File(mp3filepath);
                  // Deleting first means a request that fails before the output stream opens
                  // leaves no file, so the playback step below reports a media error instead of
                  // replaying an old clip.
                  if ( mp3file.exists() ) {
                            mp3file.delete();
                  }

                  HttpResponse resp = httpClient.execute(httpget);
                  Log.d(TAG, String.format("[HTTP Reponse] %d=>%s : contentLength(%d)", resp.getStatusLine().getStatusCode(), resp.getStatusLine().getReasonPhrase(), resp.getEntity() == null ? -1 : (int)resp.getEntity().getContentLength() ));
                  HttpEntity entity = resp.getEntity();
                  // A response without a body is thrown as an IOException and handled by the
                  // IOException branch below.
                  if ( entity == null )
                     throw new IOException( mUrl + " responsed null entity" );

                  InputStream  is = entity.getContent();
                  OutputStream out = new FileOutputStream(mp3file);

                  // content length may be unknown (-1), so use a fixed-size buffer
                  byte[] buf = new byte[ 8192 ];
                  // read returns -1 at end of stream; the loop also stops on 0, and both streams
                  // are then closed.
                  for(;;) {
                            int len = is.read( buf );
                            if ( len <= 0 )
                                 break;
                            out.write( buf, 0, len);
                  }

                  out.close();
                  is.close();
              }
              catch(ClientProtocolException e) {
            	  // Download errors only log and show a toast; execution then falls through to
            	  // playback of whatever file is at the path.
            	  mCoolReader.dismissDialog(100);
                 Log.d(TAG, "[ERR] getServerQuery1:" + e.toString());
                 mHandler.post(new Runnable() {
                      public void run() 
                      {
                          Toast.makeText(mCoolReader, mCoolReader.getString(R.string.ttshttperrormsg), Toast.LENGTH_SHORT).show();
                      }
                  });
                  
              }
              catch(IOException e) {
            	  mCoolReader.dismissDialog(100);
                  Log.e(TAG, "[ERR] getServerQuery2:" + e.toString());
                  mHandler.post(new Runnable() {
                      public void run() 
                      {
                          Toast.makeText(mCoolReader, mCoolReader.getString(R.string.ttshttperrormsg), Toast.LENGTH_SHORT).show();
                      }
                  });
              }
          
              // MP3 파일 플레이 하기
              MediaPlayer mp = null;
              // prepare() runs synchronously here, then start() begins playback, which goes on
              // after doInBackground returns.
              try {
                   mp = new MediaPlayer();
                   FileInputStream fis = new FileInputStream(mp3filepath);
                   FileDescriptor fd = fis.getFD();
                   mp.setDataSource(fd);
                   mp.prepare();
                   mp.start();

              }
              catch (IOException e) {
                    Log.e(TAG, String.format("[ERR:MDA_MP3_play]%s", e.toString()));
                    mHandler.post(new Runnable() {
                          public void run() 
                          {
                              Toast.makeText(mCoolReader, mCoolReader.getString(R.string.ttsmediaerrormsg), Toast.LENGTH_SHORT).show();
                          }
                    });
                    mCoolReader.dismissDialog(100);
            
              }
        
              // onPostExecute only logs this result and then closes the dialog.
              return 1;
           }
    
           @Override 
           protected void onProgressUpdate(Integer... progress) 
           {
               Log.d(TAG, "[UploadPhotoAsyncTask]onProgressUpdate");
           }
         
           @Override
           protected void onPostExecute(Integer result) 
           {
              Log.d(TAG, "[UploadPhotoAsyncTask] onPostExecute = " + new Integer(result).toString());
              mCoolReader.dismissDialog(100);
           } 
    
           @Override 
           protected void onCancelled() 
           {
              Log.d(TAG, "[UploadPhotoAsyncTask]onCancelled");
              // Cancelling also closes the dialog opened in onPreExecute.
              mCoolReader.dismissDialog(100);
           } 

    }
    /**
     * Builds and wires the popup, then shows it before returning.
     */
    public SelectionToolbarDlg( BookActivity coolReader, ReaderView readerView, Selection sel, AppData appdata )
    {
        selection = sel;
        this.mCoolReader = coolReader;
        this.mReaderView = readerView;
        this.mAnchor = readerView;
        LayoutInflater inflater = LayoutInflater.from( coolReader.getApplicationContext() );
        // Measured before display because the vertical position passed to showAtLocation uses
        // getMeasuredHeight.
        View panel = inflater.inflate( R.layout.book_selection_toolbar, null );

        // measure
        panel.measure( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );

        // create window
        mWindow = new PopupWindow( mAnchor.getContext() );

        // intercept touch outside window area
        mWindow.setTouchInterceptor( new View.OnTouchListener() {
            public boolean onTouch( View v, MotionEvent ev )
            {

                // ACTION_OUTSIDE reaches this interceptor because the window is made
                // outside-touchable below; such a touch clears the selection, closes the popup and
                // consumes the event.
                if ( ev.getAction()==MotionEvent.ACTION_OUTSIDE ) {
                    mReaderView.clearSelection();
                    mWindow.dismiss();
                    return true;
                }
                return false;
            }
        } );
        mPanel = panel;

        panel.findViewById( R.id.selection_copy ).setOnClickListener( new OnClickListener() {
            public void onClick( View v )
            {
                // The text is read from selection before clearSelection runs on the next line.
                mReaderView.copyToClipboard( selection.text );
                mReaderView.clearSelection();
                mWindow.dismiss();
            }
        } );

        panel.findViewById( R.id.selection_dict ).setOnClickListener( new OnClickListener() {
            public void onClick( View v )
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Spaces become underscores, so "new york" gives search=new_york; the rest of the
                // text goes into the URL unchanged.
                String uri_string = String.format( "http://ko.m.wikipedia.org/wiki?search=%s", sel.text.replace(" ", "_"));
                Log.d("cr3", "[SelectionToolbarDlg:selection_dict]" + uri_string );
                Uri uri = Uri.parse( uri_string );

                intent.setData( uri );
                // An ACTION_VIEW intent with an http URI hands the page to whatever app handles
                // web links.
                mCoolReader.startActivity( intent );
                mReaderView.clearSelection();
                mWindow.dismiss();
            }
        } );

        panel.findViewById( R.id.selection_cancel ).setOnClickListener( new OnClickListener() {
            public void onClick( View v )
            {
                // Index 0 is the service URL with its query already opened, and index 1 is the raw
                // selection text, which doInBackground trims and encodes.
                String vparams[] = new String[2];
                vparams[0] = "http://translate.google.com/translate_tts?tl=kr";
                vparams[1] = sel.text;
                queryTTSAsyncTask ttsTask = new queryTTSAsyncTask();
                // TTS 서비스 호출
                ttsTask.execute(vparams);

                // The task runs on its own from here, so the selection is cleared and the popup
                // closed without waiting for the speech.
                mReaderView.clearSelection();
                mWindow.dismiss();
            }
        } );

        panel.setFocusable( true );
        panel.setOnKeyListener( new OnKeyListener() {
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                Log.d("cr3", "[SelectionToolbarDlg]setOnKeyListener keyCode=" + keyCode);
                boolean processed = false;
                // Back is acted on when the key is released; the key-down for back is also
                // reported as handled below, so it is not passed on.
                if ( event.getAction()==KeyEvent.ACTION_UP ) {
                    switch ( keyCode ) {
                        case KeyEvent.KEYCODE_BACK:
                            mReaderView.clearSelection();
                            mWindow.dismiss();
                            processed = true;
                            break;
                    }
                } else if ( event.getAction()==KeyEvent.ACTION_DOWN ) {
                }
                if ( !processed )
                    if ( keyCode==KeyEvent.KEYCODE_BACK )
                        processed = true;
                // Any key other than back returns false and is left to other handlers.
                return processed;
            }
        } );
        mWindow.setOnDismissListener( new OnDismissListener() {
            public void onDismiss()
            {
                // Runs on every dismissal, including ones the window starts itself, so each way of
                // closing clears the selection.
                mReaderView.clearSelection();
            }
        } );
        // PopupWindow needs a non-null background to react to outside touches and the back key; an
        // empty BitmapDrawable supplies one that draws nothing.
        mWindow.setBackgroundDrawable( new BitmapDrawable() );
        mWindow.setWidth( LayoutParams.WRAP_CONTENT );
        mWindow.setHeight( LayoutParams.WRAP_CONTENT );
        // Focusable so the panel receives key events, which the key listener above depends on.
        mWindow.setFocusable( true );
        mWindow.setTouchable( true );
        mWindow.setOutsideTouchable( true );
        mWindow.setContentView( panel );
        int[] location = new int[2];
        mAnchor.getLocationOnScreen( location );
        // Aligns the toolbar's bottom edge with the anchor's bottom: an anchor at y=50 with height
        // 800 and a panel 120 high gives y=730, so the panel covers 730 to 850. With
        // CENTER_HORIZONTAL, the x value shifts the popup from the centre by the anchor's left
        // coordinate.
        mWindow.showAtLocation( mAnchor, Gravity.CENTER_HORIZONTAL|Gravity.TOP, location[0],
                location[1]+mAnchor.getHeight()-mPanel.getMeasuredHeight() );
    }

    /**
     * Constructing the dialog already shows it; the instance is not kept, so the popup lives on
     * through its window and listeners.
     */
    public static void showDialog(BookActivity coolReader, ReaderView readerView, Selection selection, AppData appdata) {
        SelectionToolbarDlg dlg = new SelectionToolbarDlg(coolReader, readerView, selection, appdata);
        // Logs the WRAP_CONTENT constants set on the window, not measured pixel sizes.
        Log.d("cr3", "popup: " + dlg.mWindow.getWidth() + "x" + dlg.mWindow.getHeight());
    }
 
}
