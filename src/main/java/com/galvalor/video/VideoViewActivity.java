/*
 * Plays local video files in a VideoView, either one file or a looping playlist, depending on the
 * "autoflag" extra. In playlist mode each file is rootpath plus an entry of the "path" array,
 * starting at "songidx". The completion listener moves mSongIdx forward with wraparound and starts
 * the next file after one second. If that file is missing, it finishes with RESULT_OK and the
 * reached index. onPause saves the position in mPos and onResume seeks back to it.
 */
package com.galvalor.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.galvalor.album.ais00000002604.R;

import java.io.File;

public class VideoViewActivity extends Activity {
	static final String TAG="BINDAPP_VideoViewActivity";
	VideoView videoView;
	/**
	 * Playback position in milliseconds, saved on pause, restored on resume and set to 0 when a
	 * new playlist file starts.
	 */
	int mPos=0;
	int mSongIdx=0;
	String[] mPath=null;
	boolean mAutoFlag=false;
	String mRootpath;
	Uri video=null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.videoviewactivity);
    	// Set first so every exit returns RESULT_CANCELED except the playlist stop in the
    	// completion listener, which sets RESULT_OK.
    	setResult(RESULT_CANCELED);
    	
    	videoView = (VideoView) findViewById(R.id.videoView1);
    	MediaController mediaController = new MediaController(this);
    	mediaController.setAnchorView(videoView);
    	videoView.setMediaController(mediaController);
    	mAutoFlag=getIntent().getBooleanExtra("autoflag",false);
        Log.d(TAG,"onCreate() mAutoFlag="+mAutoFlag);
    	if(mAutoFlag) {
    		// 자동으로 동영상 재생하는 부분.
    		mPath=getIntent().getStringArrayExtra("path");
    		mRootpath=getIntent().getStringExtra("rootpath");
    		mSongIdx=getIntent().getIntExtra("songidx",0);
            Log.d(TAG,"mSongIdx="+mSongIdx+" file="+mRootpath+mPath[mSongIdx]);
    		File mediafile=new File(mRootpath+mPath[mSongIdx]);
            // The listeners are attached only when the first file exists and is not empty.
            if(mediafile.exists()&&mediafile.length()>0) {                        
                videoView.setOnCompletionListener(myVideoViewCompletionListener);    		
                videoView.setOnPreparedListener(myVideoViewPreparedListener);
                videoView.setOnErrorListener(myVideoViewErrorListener);
                video=Uri.fromFile(new File(mRootpath+mPath[mSongIdx]));
                videoView.setVideoURI(video);
                
                Toast.makeText(VideoViewActivity.this,getString(R.string.video_play_noti),Toast.LENGTH_SHORT).show();
            }
    	} else {
    		// 단일 동영상만 재생하는 부분.
    		video=Uri.fromFile(new File(getIntent().getStringExtra("path")));
    		videoView.setVideoURI(video);	
    	}
    	videoView.requestFocus();
    	videoView.start();
    	    	    	    	
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	videoView.pause();
    	// The position is read after pausing, so onResume seeks to where playback stopped; the
    	// first onResume after onCreate seeks to 0.
    	mPos=videoView.getCurrentPosition();
        Log.d(TAG,"onPause() mPos="+mPos);
    }
    
    @Override
    public void onStart() {
    	super.onStart();    	
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	videoView.seekTo(mPos);
    	videoView.resume();
        Log.d(TAG,"onResume() mPos="+mPos);
    }
    
    MediaPlayer.OnCompletionListener myVideoViewCompletionListener=new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer arg0) {
            Log.d(TAG,"onCompletion() mAutoFlag="+mAutoFlag);
			if(mAutoFlag) {
				// 마지막곡이면 처음곡 부터 다시 재생.
				if(mSongIdx>=mPath.length-1) {
					mSongIdx=0;
				} else {
					mSongIdx++;
				}	                
                Log.d(TAG,"onCompletion() Next="+mRootpath+mPath[mSongIdx]);                                
                // 다음곡이 파일이 없는 겨우는 종료함.
                File mediafile=new File(mRootpath+mPath[mSongIdx]);
                // Here only existence is checked, not a non-zero length as for the first file.
                if(mediafile.exists()) {
                	// The view stays hidden during the one-second gap and is shown again in the
                	// runnable.
                	videoView.setVisibility(View.GONE);
		            // 1초 후 다음 동영상 재생.
		            Handler mHandler=new Handler();        
	                mHandler.postDelayed(new Runnable() {					
						@Override
						public void run() {
							try {
            	            video=Uri.fromFile(new File(mRootpath+mPath[mSongIdx]));
                            videoView.setVideoURI(video);
                            mPos=0;
                            // mPos is cleared so the new file starts at 0 and the stored position
                            // no longer refers to the previous file.
                            videoView.seekTo(mPos);
                            videoView.setVisibility(View.VISIBLE);
                            videoView.start();			
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}, 1000);                            
	            } else {
	            	Log.d(TAG,"onCompletion() mSongIdx="+mSongIdx);
	            	// The result Intent is this activity's own launch Intent, with "idx" set to
	            	// the index of the missing file.
	            	setResult(RESULT_OK,getIntent().putExtra("idx", mSongIdx));	            	
                    finish();
	            }
			} else {
				finish();
			}
		}
	};
	
	MediaPlayer.OnPreparedListener myVideoViewPreparedListener=new MediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer arg0) {
            Log.d(TAG,"onPrepared()");			
		}
	};
	
	MediaPlayer.OnErrorListener myVideoViewErrorListener=new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
            Log.d(TAG,"onError() arg1="+arg1+" arg2="+arg2);			
            if(!mAutoFlag) {
            	finish();
            }
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // does not call the completion listener. Single-file mode closes, and playlist mode
            // stays open.
            return true;
		}
	};
}
