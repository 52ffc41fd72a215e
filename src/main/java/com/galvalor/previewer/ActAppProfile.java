/*
 * Shows the signed-in user's profile and lets the user log out or replace the profile photo. init
 * fills the email, nickname and photo from shared preferences. The photo button picks a picture
 * from the camera or gallery, doCrop hands it to a crop app when one exists, and onActivityResult
 * routes the three results by request code into mBitmap for display and mUrl for the file to send.
 * The upload button runs send2ServerSignupAsyncTask, which posts the picture, turned by
 * currentAngle, as multipart form data and stores the returned photo URL in preferences. Logout
 * runs reqLogout on its own thread; once the server answers with a code, it clears the stored
 * session and finishes the activity. mImageCaptureUri, mLatestCaptureMethod, mUrl, mSquareFlag and
 * currentAngle carry state from one step to the next, and the rotate and upload buttons stay
 * hidden until a pick succeeds.
 */
package com.galvalor.previewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.previewer.classlist.CropOption;
import com.galvalor.previewer.classlist.CropOptionAdapter;
import com.galvalor.previewer.classlist.ImageLoader;
import com.galvalor.previewer.classlist.MultiPartFormOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;

public class ActAppProfile extends Activity {

	private final String TAG = "BINDAPP_" + ActAppProfile.class.getSimpleName();
	private Context mContext;
	
	private SharedPreferences mPrefs;
	private Handler mHandler = new Handler();
	
	/**
	 * Starts true and is set false by each path that shows an uncropped pick; the upload task
	 * reads it to choose between decoding the file as is and rescaling it.
	 */
	private boolean mSquareFlag = true;
	
	/**
	 * Request-code names. The camera intent is started with 0, the gallery intent with PICK_CAMERA
	 * and crop intents with PICK_GALLERY, so onActivityResult's cases 0, 1 and 2 mean camera,
	 * gallery and crop.
	 */
	private static final int PICK_CAMERA = 1;
	private static final int PICK_GALLERY = 2;
	
	/**
	 * Size asked of crop apps, and the size an uncropped pick is scaled to before upload.
	 */
	private static final int PHOTO_WIDTH = 480;
	private static final int PHOTO_HEIGHT = 480;
	
	private Button mBtn_PhotoUpload;
	private Button mBtn_Rotate;
	
	private String mModel = Build.MODEL;
	/**
	 * Local path of the file to upload; it is empty until a pick succeeds, which doInBackground
	 * checks before reading the file size.
	 */
	private String mUrl = "";
	
	/**
	 * Source of the current pick: either a file URI made for the camera or the content URI a
	 * gallery returned. doCrop crops it, and case 2 falls back to it.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Remembers which picker ran last, because the crop result alone cannot tell a temporary
	 * camera file, which may be deleted, from a gallery photo, which must be kept.
	 */
	private int mLatestCaptureMethod = PICK_GALLERY;
	/**
	 * Fixed file each crop app is told to write to, and where a bitmap returned in extras is
	 * saved, so every new crop overwrites the last one.
	 */
	private String mTmpImg = "/mnt/sdcard/.tmp_bindappprofile.jpg";
	
	/**
	 * Unrotated picture last shown; the rotate button always turns this copy, not the view's
	 * current image.
	 */
	private Bitmap mBitmap = null;
	
	private ImageView miv_photo = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actappprofile);  
        
        // Default result for the caller; only a logout that gets a code back switches it to
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        
        Log.d(TAG, "onCreate invoked");
        mContext = this;
        mPrefs =PreferenceManager.getDefaultSharedPreferences(mContext);
    	
        // init reads mPrefs, so the preferences must be loaded first.
        init();
        addhook();
    }
    
    private void init() {
    	TextView tvEmail = (TextView) findViewById(R.id.tv_email);
    	tvEmail.setText(mPrefs.getString("BINDAPP_pref_userid", ""));
    	TextView tvNickname = (TextView) findViewById(R.id.tv_nickname);
    	tvNickname.setText(mPrefs.getString("BINDAPP_pref_user_nickname", ""));
    	miv_photo = (ImageView) findViewById(R.id.iv_profile);
    	
		String key = mPrefs.getString("BINDAPP_pref_user_profileurl", "");
		Log.d(TAG, String.format("[init()] key url=%s", key));
		// The stored profile URL serves as the image key: it is set as the view's tag and passed
		// to the loader.
		miv_photo.setTag(key);
		// The loader is kept on Common and created only if no earlier code has done so, with a
		// placeholder drawable.
		if(Common.mImageLoader == null)
			Common.mImageLoader = new ImageLoader(mContext, R.drawable.bg_screenshot);
		Common.mImageLoader.DisplayImage(key, (Activity)mContext, miv_photo);
    }
    
    private void addhook() {
    	LinearLayout llLogout = (LinearLayout) findViewById(R.id.ll_logout);
    	
    	llLogout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Shows the spinner dialog built in onCreateDialog; reqLogout's thread dismisses
				// it once the server answers.
				showDialog(Common.DIALOG_SANDGLASS_ID);

				// The user agent is read from a WebView here on the main thread and handed to the
				// worker thread, which sends it with the request.
				String s_useragent = new WebView(mContext).getSettings().getUserAgentString();
				// reqLogout returns an unstarted thread, so it must be started here.
				Thread td = reqLogout(mContext, s_useragent);
				td.start();
			}
		});
    	
    	Button btnBack = (Button) findViewById(R.id.btn_back);
    	btnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
    	
    	Button btnPhoto = (Button) findViewById(R.id.btn_photo);
    	btnPhoto.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.wd_photo_load_type)
	    		.setPositiveButton(R.string.wd_photo_load_camera,  new DialogInterface.OnClickListener() {
           	     	public void onClick(DialogInterface dialog, int id) {
           	     		
           	        	// Recorded before launch so that onActivityResult and the crop cancel
           	        	// handler know the source is a temporary camera file.
           	        	mLatestCaptureMethod = PICK_CAMERA;
           	            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

           	            // A fresh name with the current milliseconds in the external storage root,
           	            // such as tmp_avatar_<millis>.jpg, gives each capture its own file.
           	            mImageCaptureUri = Uri.fromFile( new File(Environment.getExternalStorageDirectory(),  "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
           	            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
           	            Log.d(TAG, "[PICK_CAMERA] mImageCaptureUri.getPath()=" + mImageCaptureUri.getPath());

           	            try {
           	                intent.putExtra("return-data", true);

           	                // Request code 0 is what case 0 of onActivityResult handles; if no
           	                // camera app exists, the exception is only logged.
           	                startActivityForResult(intent, 0);
           	            } catch (ActivityNotFoundException e) {
           	                e.printStackTrace();
           	            }
           	        	
           	            dialog.dismiss();
           	    	}
	    	})
	    	.setNegativeButton(R.string.wd_photo_load_gallery,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					mLatestCaptureMethod = PICK_GALLERY;

					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// Started with PICK_CAMERA, which is 1, and onActivityResult treats 1 as the
					// gallery result.
					startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_CAMERA);

					dialog.dismiss();
	    		}
			});
			AlertDialog alert = builder.create();
			alert.show();

			}
		});
    	
    	mBtn_PhotoUpload = (Button) findViewById(R.id.btn_photo_upload);
    	mBtn_PhotoUpload.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Posting defers the upload to a later turn of the main looper;
    			// send2ServerUploadSignup builds a WebView, so it must run on the main thread.
    			mHandler.post(new Runnable() {

        			public void run() {

        				// mUrl is whatever the last pick or crop left; the second argument travels
        				// as the last task parameter.
        				send2ServerUploadSignup(mUrl, "false");
        			}
        		});
    		}
    	});
    	
    	// Hidden until onActivityResult gets an OK result, so neither upload nor rotate is offered
    	// before a picture exists.
    	mBtn_PhotoUpload.setVisibility(View.GONE);
    	
    	mBtn_Rotate= (Button) findViewById(R.id.btn_rotate);
    	mBtn_Rotate.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if(mBitmap == null)
    				return;
    			// The angle steps through 90, 180, 270 and 360, then back to 90. Taking the
    			// remainder first turns 360 into 0 before the addition, so the value never exceeds
    			// 360.
    			currentAngle = currentAngle % 360;
				currentAngle+=ROTATE_VALUE;
				Log.d(TAG, String.format("currentAngle(%d)", currentAngle));
				// Each turn starts from the unrotated mBitmap with the total angle, so the shown
				// image and the later upload use the same currentAngle.
				Bitmap resize = GlobalFunctions.getImageProcess(mBitmap, currentAngle);
				
				miv_photo.setImageBitmap(resize);
    		}
    	});
    	mBtn_Rotate.setVisibility(View.GONE);
    }
    
    /**
     * Total rotation applied to the picture; it is reset to 0 whenever a new picture is shown.
     */
    private int currentAngle =0;
    private static final int ROTATE_VALUE = 90; 
    
    /**
     * Resolves a gallery content URI to a file path by querying the MediaStore DATA column and
     * reading the first row; managedQuery ties the cursor to the activity's lifecycle.
     */
    private String getRealPathFromURI(Uri contentUri) {

    	String[] proj = { MediaStore.Images.Media.DATA };
    	Log.d(TAG, "contentUri=" + contentUri.toString());
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        Log.d(TAG, "column_index=" + column_index);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    /**
     * Decodes a file and scales it to toWidth x toHeight, choosing a sample size from the file
     * length. For the two device models named in the check, the sample size is 1.
     */
    private Bitmap HPresize(String path, int toWidth, int toHeight) {
    	int inSampleSize = 0;
    	BitmapFactory.Options BitmapFOption = new BitmapFactory.Options();
    	
    	Log.d(TAG, "modelName is :" + Build.MODEL);
        Log.d(TAG, "device is :" + Build.DEVICE);
        Log.d(TAG, "ProductName is :" + Build.PRODUCT);
        if(Build.MODEL.indexOf("Nexus")> -1 || Build.MODEL.equals("SHW-M100S")){
        	BitmapFOption.inSampleSize = 1;
        }else{
        	try{
        		File file = new File(path);
            long fileLength = file.length();
            // For example, a 300000-byte file gets inSampleSize 2 and decodes at half width and
            // height before the final scaling; any file of 512000 bytes or more gets 4.
            if (fileLength >= 128000 && fileLength < 256000) {
                inSampleSize = 1;
            } else if (fileLength >= 256000 && fileLength < 512000) {
                inSampleSize = 2;
            } else if (fileLength >= 512000 && fileLength < 1624000) {
                inSampleSize = 4;
            } else if (fileLength >= 1624000 && fileLength < 2648000) {
                inSampleSize = 4;
            } else if (fileLength >= 2648000) {
                inSampleSize = 4;
            } else
            	return BitmapFactory.decodeFile(path);
            
            BitmapFOption.inScaled = true;
            BitmapFOption.inSampleSize = inSampleSize;
            
            Log.d(TAG, String.format("path=%s size=%d options.inSampleSize=%d", path, fileLength, inSampleSize));
        	}catch(Exception e)
        	{
        		Log.e(TAG, e.toString());
        		// If reading the length fails, the decode still goes ahead at quarter size.
        		BitmapFOption.inSampleSize = 4;
        	}
        }
        
        Log.d(TAG, "options.inSampleSize is :" + BitmapFOption.inSampleSize);
		// With filter false, the scaling skips bilinear filtering.
		return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path, BitmapFOption), toWidth, toHeight, false);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	super.onActivityResult(requestCode, resultCode, data);
    	
    	Log.d(TAG, "requestCode=" + requestCode + " resultCode=" + resultCode);
    	
    	// A cancelled or failed pick leaves everything unchanged, including the hidden buttons.
    	if(resultCode != RESULT_OK)
    		return;
    	
    	mBtn_Rotate.setVisibility(View.VISIBLE);
    	mBtn_PhotoUpload.setVisibility(View.VISIBLE);
    	switch(requestCode) {
    		// camera capture result
    		case 0:
    			// mImageCaptureUri already points at the camera file. True means a crop app was
    			// launched or offered, and the picture will arrive in case 2 instead.
    			boolean cropFlagCamera = doCrop();
    			
    			if(!cropFlagCamera)
    			{
    				// With no crop app, a 160 x 160 preview is shown and the full camera file
    				// becomes the upload source; because mSquareFlag is false, it is rescaled at
    				// upload.
    				mBitmap = GlobalFunctions.HPresize(mImageCaptureUri.getPath(), 160, 160);
    				Log.d(TAG, String.format("[CAMERA]cropFlag=%s mImageCaptureUri.getPath()=%s", cropFlagCamera, mImageCaptureUri.getPath()));
    				miv_photo.setImageBitmap(mBitmap);
    				miv_photo.invalidate();
    				mUrl = mImageCaptureUri.getPath();
    				mSquareFlag = false;
    				currentAngle = 0;
    			}
    			break;
    			
    		// gallery pick result
    		case 1:
    			// The gallery's content URI replaces the camera URI so that doCrop crops this
    			// picture.
    			mImageCaptureUri = data.getData();
    			boolean cropFlag = doCrop();
    			
    			Log.d(TAG, String.format("[GALLERY]cropFlag=%s mImageCaptureUri.getPath()=%s", cropFlag, mImageCaptureUri.getPath()));
    			if(!cropFlag)
    			{
    				// A content URI cannot be read as a file, so it is resolved to a path before
    				// decoding and uploading.
    				String path = getRealPathFromURI(mImageCaptureUri);
    				Log.d(TAG, String.format("[GALLERY]getRealPathFromURI()=%s", path));
    				mBitmap = GlobalFunctions.HPresize(path, 160, 160);
    				miv_photo.setImageBitmap(mBitmap);
    				miv_photo.invalidate();
    				mUrl = path;
    				mSquareFlag = false;
    				currentAngle = 0;
    			}
    			
    			break;

    		// crop result
    		case 2:
    			Bitmap photo = null;

    			// A crop app may return the bitmap in the "data" extra or only write to
    			// EXTRA_OUTPUT (mTmpImg), then often with no extras at all. Both routes leave mUrl
    			// pointing at mTmpImg, so the upload reads a file.
    			if (data != null) {
    				// A missing extras bundle is replaced by an empty one, so getParcelable
    				// returns null and the picture is read back from mTmpImg instead.
    				Bundle extras = data.getExtras() != null ? data.getExtras() : new Bundle();

    				if (extras != null) {

    					photo = extras.getParcelable("data");	

    					if(photo != null){

    						try {

    							FileOutputStream out = new FileOutputStream(mTmpImg);
    							// The saved copy is what gets uploaded, so it is written at the
    							// highest JPEG quality.
    							photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
    							out.flush();
    							out.close();

    						}catch (Exception e) 
    						{
    							e.printStackTrace();
    						}

    					}else {
    						// If the crop app wrote nothing to mTmpImg, decodeFile returns null;
    						// the view is then cleared and rotate does nothing.
    						photo = BitmapFactory.decodeFile(mTmpImg);
    					}
    					
    					mBitmap = photo;
    					miv_photo.setImageBitmap(photo);
    					miv_photo.invalidate();
    					mUrl = mTmpImg;
    				}
    			}else
    			{
    				// With no result intent at all, the original pick is shown and uploaded
    				// uncropped, from either the camera file or the gallery photo's resolved path.
    				if(mLatestCaptureMethod == PICK_CAMERA){
    					mBitmap = GlobalFunctions.HPresize(mImageCaptureUri.getPath(), 160, 160);
    					mUrl = mImageCaptureUri.getPath();
    				}else{
    					String path = getRealPathFromURI(mImageCaptureUri);
    					mBitmap =  GlobalFunctions.HPresize(path, 160, 160);
    					mUrl = path;
    				}
    					
    				miv_photo.setImageBitmap(mBitmap);
    				miv_photo.invalidate();
    				mSquareFlag = false;
    			}
    			// a new picture is shown unturned, and so it is uploaded
    			currentAngle = 0;

    			// Removes the camera capture once a crop has replaced it as the upload file; a
    			// gallery photo is the user's own and stays.
    			File f = new File(mImageCaptureUri.getPath());
    			// For example, after a cropped camera shot mUrl is mTmpImg, so the tmp_avatar file
    			// is deleted. When no result intent came back, mUrl is that same file, so it is
    			// kept.
    			if(mLatestCaptureMethod == PICK_CAMERA && !f.getPath().equals(mUrl) && f.exists())
    			{
    				f.delete();
    			}

    			break;
    	}
    	
    }
    
    /**
     * Gathers the request inputs on the main thread, where the WebView can be built, and then
     * starts the upload task.
     */
    private void send2ServerUploadSignup(String fileuri, String resizeflag) {
    	String s_useragent = new WebView(mContext).getSettings().getUserAgentString();
    	String url = fileuri;
    	String mode = "upload";
		// doInBackground reads these by position: file path, mode, user agent, session key,
		// session data and resize flag.
		String[] params = new String[]{ url, mode, s_useragent,
			mPrefs.getString("BINDAPP_pref_session_key", ""),
			mPrefs.getString("BINDAPP_pref_session_data", ""),
			resizeflag};
		new send2ServerSignupAsyncTask().execute(params);
    }
    
    int mValue;
    
    /**
     * Uploads the picture at mUrl and handles the reply. onPreExecute shows a progress dialog,
     * doInBackground sends the picture and parses the answer, onProgressUpdate moves the bar, and
     * onPostExecute drops the cached profile image.
     */
    class send2ServerSignupAsyncTask extends AsyncTask<String, Integer, Integer> {

    	ProgressDialog dialog;
    	
    	String url, mode;
    	/**
    	 * Length of the file in bytes; it is only logged.
    	 */
    	private int sizePhoto = 0;

    	protected void onPreExecute() {
    		Log.d(TAG, "[send2ServerSignupAsyncTask]onPreExecute");
    		// Runs on the main thread before doInBackground; the dialog's maximum is set later to
    		// the byte count of the picture.
    		dialog = new ProgressDialog(mContext);
    		dialog.setMessage("uploading...");
    		dialog.setIndeterminate(false);
    		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		dialog.setProgress(0);
    		dialog.show();
    	}

		@Override
		protected Integer doInBackground(String... params) {
			
			url = params[0];
			mode = params[1];
			Log.d(TAG, "[send2ServerSignupAsyncTask]mUrl=" + url);
			
			// An empty path skips the size check, but the request is still sent.
			if(url.length() > 0)
			{
				try {
	    			File f = new File(url);
	    			sizePhoto = (int) f.length();
	    			Log.d(TAG, "[send2ServerSignupAsyncTask]sizePhoto=" + sizePhoto);
	    		} catch (Exception e) {
					Log.d(TAG, "uploadPhotoImage=" + e.toString());
				}
			}
			
				try {
				// A timestamp in the X-Progress-ID path segment makes each upload URL different.
				String httpurl = String.format("%s/X-Progress-ID/%d", GlobalOptions.photoupload, System.currentTimeMillis());
				Log.d(TAG, "host=" + httpurl);
				URL httpUrl = new URL(httpurl);
				String boundary = MultiPartFormOutputStream.createBoundary();
				URLConnection urlConn = MultiPartFormOutputStream.createConnection(httpUrl);
				
				urlConn.setRequestProperty("Accept", "text/xml");
				urlConn.setRequestProperty("Accept-Encoding", "gzip");
				urlConn.setRequestProperty("Connection", "Keep-Alive");
				urlConn.setRequestProperty("Cache-Control", "no-cache");
				urlConn.setRequestProperty("User-Agent", params[2]);
				urlConn.setRequestProperty("Accept-charset","UTF-8");
				urlConn.setRequestProperty("Api-key", GlobalOptions.API_KEY);
				// Session values come from preferences, read on the main thread and passed in as
				// parameters.
				urlConn.setRequestProperty("Session-key", params[3]);
				urlConn.setRequestProperty("Session-data", params[4]);
				urlConn.setRequestProperty("Secure-flag","0");
				urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
				
				MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(),  boundary);
				Date today = new Date();

				SimpleDateFormat formatter  = new SimpleDateFormat("yyyyMMddHHmmss");
				
				// mSquareFlag true means the file is a crop output already at 480x480 and is sent
				// as decoded. False marks an uncropped pick, which is scaled to PHOTO_WIDTH x
				// PHOTO_HEIGHT first. The upload's bitmap is its own: mBitmap, which the rotate
				// button turns, stays as shown.
				Bitmap bitmap;
				if(mSquareFlag)
				{
					bitmap= BitmapFactory.decodeFile(url);
				}else{
					bitmap = GlobalFunctions.HPresize(url, PHOTO_WIDTH, PHOTO_HEIGHT);
					Log.d(TAG, "custom image process=" + url);
				}
				
				// The same currentAngle the rotate button used is applied here, so the upload
				// matches what the user saw.
				bitmap = GlobalFunctions.getImageProcess(bitmap, currentAngle);
				
				// When no bitmap could be made, the original file is sent as a file part, with a
				// MIME type worked out from its path.
				if(bitmap == null) {
					
					out.writeFile("tmp_name", GlobalFunctions.getImageMimeType(url), new File(url));
				}else{
					
					byte[] photoBytes = GlobalFunctions.bitMapToBytes(bitmap);	
					
					// The body goes out 1024 bytes at a time. For a 2500-byte JPEG, the loop
					// writes 1024, 1024 and 452 bytes at offsets 0, 1024 and 2048.
					int bufferSize = 1024;
					
					// The bar counts bytes, so published offsets map straight onto it.
					dialog.setMax(photoBytes.length);
					
				    // The part header is written by hand: the boundary line, a Content-Disposition
				    // naming the field media, the Content-Type, then a blank line before the
				    // bytes.
				    out.out.writeBytes(out.prefix);
				    out.out.writeBytes(boundary);
				    out.out.writeBytes(out.kCRLF);

					out.out.writeBytes("Content-Disposition: form-data; name=\"media\"; filename=\"tmp_name\"" + out.kCRLF);
				    out.out.writeBytes("Content-Type: image/jpeg" + out.kCRLF);
				    out.out.writeBytes(out.kCRLF);

				    // write the image body in chunks, reporting the offset as progress
				    for (int i = 0; i < photoBytes.length; i += bufferSize) {
				    	// Percentage used only for the log line; for example, offset 1024 of 2500
				    	// gives 40.
				    	int progress = (int)((float)i/photoBytes.length * 100);
				    	
				    	// Publishes the chunk's starting offset, which onProgressUpdate passes to
				    	// the bar.
				    	publishProgress(new Integer(i));
				    	
					    if ((photoBytes.length - i) >= bufferSize) {
					        out.out.write(photoBytes, i, bufferSize);
					      } else {
					        out.out.write(photoBytes, i, photoBytes.length - i);
					      }
					    Log.d(TAG, String.format("i=%d photoBytes.length=%d progress=%d", i, photoBytes.length, progress));
				    }
				    
					out.out.writeBytes(out.kCRLF);

					out.out.flush();
				    Log.d(TAG, "out.flush()");
				}

				// The request body is closed before getInputStream is called, which is where the
				// reply is read.
				out.close();

				BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
				String s;
				String jsondata="";

				// Lines are joined without separators into one string for parsing.
				while ((s=in.readLine()) != null) {
					jsondata += s;
				}

				in.close();
				
				Log.d(TAG, "[UploadPhotoAsyncTask]" + jsondata);
				
				// An empty reply is reported as a timeout.
				if (jsondata.equals(""))
				{
					Log.e(TAG, "upload failed");
					// doInBackground runs off the main thread, so each toast is posted through
					// mHandler, which belongs to the main thread because it was created with the
					// activity.
					mHandler.post(new Runnable() {
		    			public void run() {
		    				Toast.makeText(mContext, "Upload timeout !", Toast.LENGTH_SHORT).show();
		    			}
		    		});
					
				} else {
					
					Node root = GlobalFunctions.parse(jsondata, "errors");


					ArrayList<String> list = new ArrayList<String>();
					if (GlobalFunctions.find(root, "code", list) != 0)
					{
						// The characters at index 5 and 6 of the first code value form the result,
						// and "00" means success. A value shorter than 7 characters throws and
						// lands in the catch below.
						String code = list.get(0).substring(5, 7);

						Log.d(TAG, "xmlResult.get(0)=" + list.get(0) + " code=" + code);

						if (code.equals("00"))
						{
							// On success, the url under rp_info is stored as the new profile URL,
							// which onPostExecute and the next init read.
							root = GlobalFunctions.parse(jsondata, "rp_info");
							GlobalFunctions.find(root, "url", list);

							String value = list.get(0);
							
							mPrefs.edit().putString("BINDAPP_pref_user_profileurl", value).commit();
							
							mHandler.post(new Runnable() {
				    			public void run() {
				    				Toast.makeText(mContext, "Upload Success", Toast.LENGTH_SHORT).show();
				    			}
				    		});
						}	
						else
						{
							// A failure code shows the server's message if there is one; otherwise
							// nothing is shown.
							if (GlobalFunctions.find(root, "message", list) != 0)
							{
								final String errmsg = list.get(0);

								mHandler.post(new Runnable() {

					    			public void run() {
					    				Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
					    			}
					    		});
							}
						}
					}
				}
			}catch(Exception e) {
				
				// Any failure, from connecting to parsing, is only logged; the dialog is still
				// dismissed in onPostExecute.
				e.toString();
				e.printStackTrace();
				Log.d(TAG, "[UploadPhotoAsyncTask] Error : " + e.toString());
				
			}
			// mValue becomes the task's result and is only logged in onPostExecute.
			return mValue;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.d(TAG, "[UploadPhotoAsyncTask]onProgressUpdate");
			// Moves both the window's progress indicator and the dialog's bar to the byte offset.
			setProgress(progress[0]);
			dialog.setProgress((int)progress[0]);
		}

    	/**
    	 * Runs on the main thread after the upload, whatever its outcome.
    	 */
    	protected void onPostExecute(Integer result) {
    		Log.d(TAG, "[UploadPhotoAsyncTask] onPostExecute = " + new Integer(result).toString());
    		
    		try
    		{
    			String key = mPrefs.getString("BINDAPP_pref_user_profileurl", "");
        		Log.d(TAG, String.format("key url=%s", key));
        		// Drops the cached image for the stored URL so the next load fetches it again; an
        		// empty key means no URL was ever stored.
        		if(!key.equals(""))
        			Common.mImageLoader.clearCacheImageLoader(key);
        		
        		dialog.dismiss();
    			
    		}catch(Exception e) {
    			
    		}
    		
    	}
    	
    	protected void onCancelled() {
    		Log.d(TAG, "[UploadPhotoAsyncTask]onCancelled");
    		// The dialog is dismissed here as well, because onPostExecute does not run for a
    		// cancelled task.
    		try {
    			dialog.dismiss();
        	} catch (Exception e) {

        	}
    	}

    }
    
	/**
	 * Builds, but does not start, a thread that calls the logout endpoint with the given user
	 * agent and context.
	 */
	private Thread reqLogout (final Context c, final String agent) {
		Thread t = new Thread() {

			public void run() {
				Log.d(TAG, GlobalOptions.logout);
				String result = GlobalFunctions.getData(GlobalOptions.logout, agent, c);

				// The spinner is dismissed first, on the main thread, whatever the reply.
				mHandler.post(new Runnable() {
					public void run() {
						
						dismissDialog(Common.DIALOG_SANDGLASS_ID);
					}
				});
				// An empty reply is treated as a timeout; the session stays stored and the
				// activity stays open.
				if(result.equals("")) {
	    			
	    			mHandler.post(new Runnable() {
	    				public void run() {
	    					Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
	    				}
	    			});
					
	    		}else {
	    			Node root = GlobalFunctions.parse(result, "errors");
					
						
					ArrayList<String> list = new ArrayList<String>();
					// Any reply carrying a code clears the stored password, session and auto-login
					// before the code is checked, so a failure code still signs the user out
					// locally.
					if (GlobalFunctions.find(root, "code", list) != 0) {
							
						String code = list.get(0).substring(5, 7);
						Log.d(TAG, "xmlResult.get(0)=" + list.get(0) + " code=" + code);
						mPrefs.edit().putString("BINDAPP_pref_userpwd", "").commit();
						mPrefs.edit().putString("BINDAPP_pref_session_key", "").commit();
						mPrefs.edit().putString("BINDAPP_pref_session_data", "").commit();
						mPrefs.edit().putBoolean("BINDAPP_pref_autologin", false).commit();
						if (code.equals("00")) {
							
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(mContext, "Logout Success", Toast.LENGTH_SHORT).show();
								}	
							});
						} else {
						    if (GlobalFunctions.find(root, "message", list) != 0)
		                    {
						    	final String errmsg = list.get(0);
						    	
						    	mHandler.post(new Runnable() {
						    		public void run() {
						    			Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
									}
						    	});
		                    }		    			
						}
						// RESULT_OK tells the caller a logout happened; finish is called from this
						// worker thread.
						ActAppProfile.this.setResult(RESULT_OK);
						finish();
					}
	    			
	    		}
			}
		};
		
		return t;
	}
    
	/**
	 * Builds the managed dialog for showDialog. The sandglass id gives a styled dialog holding
	 * only a spinning ProgressBar, which later showDialog calls reuse; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		ViewGroup.LayoutParams Params;

		ProgressBar pb;

		switch(id){
			case Common.DIALOG_SANDGLASS_ID:
				dialog = new Dialog(mContext, R.style.CustomHourGlass);

				pb = new ProgressBar(this);
				Params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				dialog.addContentView(pb, Params);

				// Back can dismiss the spinner while the logout thread keeps running.
				dialog.setCancelable(true);
				break;

		}
		return dialog;
	}
    
	/**
	 * Starts a crop of mImageCaptureUri into a 480 x 480 square at mTmpImg and returns whether a
	 * crop app exists. The result comes back with request code PICK_GALLERY, which
	 * onActivityResult handles as case 2.
	 */
	private boolean doCrop() {
        int output_X = PHOTO_WIDTH, output_Y = PHOTO_HEIGHT;

        final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
        
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        
        // Finding handlers first lets the caller fall back to the uncropped picture when no app
        // answers the crop action.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );

        int size = list.size();
        
        if (size == 0) {
            return false;
        } else {
            
        	intent.setData(mImageCaptureUri);
            intent.putExtra("crop", "true");
            intent.putExtra("outputX", output_X);
            intent.putExtra("outputY", output_Y);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            // With return-data false, the picture is asked for in mTmpImg rather than in the
            // result extras; case 2 accepts either.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File(mTmpImg)));
            intent.putExtra("return-data", false);
            intent.putExtra("setWallpaper", false);
            
            // A single handler is launched directly with an explicit component. Several are
            // offered in a chooser showing labels and icons, and each option holds its own copy of
            // the intent.
            if (size == 1) 
            {	
            	Intent i = new Intent(intent);
        	    ResolveInfo res = list.get(0);
        	    i.setComponent( new ComponentName(res.activityInfo.packageName,  res.activityInfo.name));
         	    startActivityForResult(i, PICK_GALLERY);
            	Log.d(TAG, "startactivityforResult()");
            } else {
                for (ResolveInfo res : list) {
                    final CropOption co = new CropOption();
                    co.title     = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon      = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    co.appIntent= new Intent(intent);
                    co.appIntent.setComponent( new ComponentName(  res.activityInfo.packageName, res.activityInfo.name));
                    cropOptions.add(co);
                }

                CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle( "Choose Crop App" );
                builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int item ) {
                        startActivityForResult( cropOptions.get(item).appIntent, PICK_GALLERY);
                    }
                });

	                // Cancelling the chooser deletes the temporary camera file (never a picked gallery
	                // photo) and clears mImageCaptureUri, so no crop result follows.
	                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
	                    public void onCancel( DialogInterface dialog ) {
	
	                        if (mImageCaptureUri != null ) {
	                            if (mLatestCaptureMethod == PICK_CAMERA) new File(mImageCaptureUri.getPath()).delete();
	                            mImageCaptureUri = null;
	                        }
	                    }
	                });
	
	                AlertDialog alert = builder.create();
	                alert.show();
	    	}
    	}
        // Also true when the chooser is shown, even if the user later cancels it.
        return true;
     }
	
    /**
     * The remaining lifecycle overrides only log and call through to the superclass.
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
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	Log.d(TAG, "onSaveInstanceState(Bundle) invoked");
    }
    
}
