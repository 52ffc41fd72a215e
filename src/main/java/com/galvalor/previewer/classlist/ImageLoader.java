/*
 * Loads bitmaps from URLs into ImageViews, caching them in memory and as files in the app cache
 * directory. DisplayImage and DisplayImageType show a cached bitmap at once, or else show the stub
 * drawable and push a request onto a shared stack. A single PhotosLoader thread, started on the
 * first request, pops the newest request and gets the bitmap from disk or network through
 * getBitmap. It then stores the bitmap in memory and posts a BitmapDisplayer to the UI thread when
 * the view's String tag still equals the URL, so callers must tag each view with its URL.
 * stopThread interrupts the loader, and clearCache empties both caches.
 */
package com.galvalor.previewer.classlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

import com.galvalor.GlobalFunctions;
import com.galvalor.album.ais00000002604.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ImageLoader {
    
    private final String TAG = "BINDAPP__ImageLoader";
    
    // Filled by the loader thread and read by DisplayImage on the UI thread.
    private Map<String, Bitmap> cache=Collections.synchronizedMap(new HashMap<String, Bitmap>());
    
    private java.io.File cacheDir;
    /**
     * Shown while a load is pending and by BitmapDisplayer when it has no bitmap; both
     * constructors replace it with def_resid.
     */
    private int stub_id = R.drawable.bg_screenshot;
    
    // One per loader: each loader decodes on its own thread.
    private Bitmap mTmpbitmap;
    /**
     * Last bitmap produced by the loader thread; each load overwrites it.
     */
    public Bitmap mBitmap=null;
    
    private Matrix mMatrix = new Matrix();
    
    /**
     * Decode downsampling factor: 2 halves width and height. The sized constructor raises it to 8
     * for small targets, which also makes decodeFile rescale to mBitmapWidth x mBitmapHeight.
     */
    private int mBitmapinSampleSize = 2;
    
    /**
     * Target size for createScaledBitmap; set and used only when the factor is 8.
     */
    private int mBitmapWidth = 0;
    private int mBitmapHeight = 0;
    
    public ImageLoader(Context context, int def_resid){
    	// The loader runs one step below normal priority so it yields to UI work.
    	photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);   
    	
    	cacheDir = context.getCacheDir();
    	stub_id = def_resid;

    	if(!cacheDir.exists())
    		cacheDir.mkdirs();

    	// preScale(1, -1) mirrors the y axis, making mMatrix a vertical flip.
    	mMatrix.preScale(1.0f, -1.0f);
    }
    
    public ImageLoader(Context context, int def_resid, int w, int h){
    	photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);   
    	cacheDir = context.getCacheDir();
    	stub_id = def_resid;
    	// A small target such as 150x300 gets factor 8 and an exact rescale to 150x300; a target
    	// with w >= 200 or h >= 350 keeps factor 2 and the decoded size.
    	if(w < 200 && h < 350) {
    		mBitmapinSampleSize = 8;
    		mBitmapWidth = w;
    		mBitmapHeight = h;
    	}
    	if(!cacheDir.exists())
    		cacheDir.mkdirs();

    	mMatrix.preScale(1.0f, -1.0f);
    }
    
    /**
     * Removes a URL from both caches only if it is in memory; a URL cached only on disk keeps its
     * file. The file name is the decimal hashCode of the URL, as in getBitmap.
     */
    public void clearCacheImageLoader(String imgUrl){
    	if(cache.containsKey(imgUrl) ) {
    		cache.remove(imgUrl);
    		
        	String filename=String.valueOf(imgUrl.hashCode());
            java.io.File f = new java.io.File(cacheDir, filename);
            if(f.exists())
            	f.delete();
            Log.d(TAG, "[clearCacheImageLoader] url="+imgUrl);
    	}
    }
    
    public void DisplayImage(String url, Activity activity, ImageView imageView){
    	// A null or empty URL is ignored and the view keeps its current image.
    	if( url != null && !url.equals("") ) {
	    	if(cache.containsKey(url) )
	        	imageView.setImageBitmap(cache.get(url));
	        else {
	        	// The loader displays its result only if the view's tag equals this URL at the
	        	// time the load finishes.
	        	queuePhoto(url, activity, imageView);
	        	imageView.setImageResource(stub_id);
	        }
    	}else{
    		Log.d(TAG, "[DisplayImage] Url is none! so exit");
    	}
    }
    
    public void DisplayImageType(String url, Activity activity, ImageView imageView, int type){
    	if( url != null && !url.equals("") ) {
	    	if(cache.containsKey(url) ) {
	    		// For type 1 a cached bitmap is not set on the view; any other type shows it
	    		// directly. Both queue a load when the URL is not cached.
	    		if(type == 1) {	// coverflow
	    			Log.d(TAG, "coverflow case : type="+type);
	    		}else{ // normal
	    			Log.d(TAG, "normal2 case : type="+type);
	    			imageView.setImageBitmap(cache.get(url));
	    		}
	    	}else {
	        	queuePhoto(url, activity, imageView);
	        	imageView.setImageResource(stub_id);
	        }
    	}else{
    		Log.d(TAG, "[DisplayImage] Url is none! so exit");
    	}
    }
        
    private void queuePhoto(String url, Activity activity, ImageView imageView){
    	PhotoToLoad p=new PhotoToLoad(url, imageView);
        // Under the stack's lock, earlier requests for this same view are dropped so a reused view
        // only gets its newest URL, and then the waiting loader is woken.
        synchronized(photosQueue.photosToLoad){
            photosQueue.Clean(imageView);
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }
        // The loader starts lazily; once it has run or been interrupted its state is no longer
        // NEW, so it is not started again.
        if(photoLoaderThread.getState() == Thread.State.NEW)
        	photoLoaderThread.start();
    }
    
    /**
     * Downloads the full image into memory and decodes it at inSampleSize 1, bypassing both
     * caches. Returns null on an I/O failure or when the bytes cannot be decoded.
     */
    public static Bitmap getOriginBitmap(String imgUrl) {
		InputStream in = null;
		BufferedOutputStream out = null;
		Bitmap bitmap = null;
		
		try {
			in = new BufferedInputStream(new URL(imgUrl).openStream(), 4096);
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, 4096);
			GlobalFunctions.CopyStream(in, out);
			// flush moves the buffered bytes into dataStream; without it up to 4096 bytes would be
			// missing from toByteArray.
			out.flush();
			final byte[] data = dataStream.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
		} catch(IOException ioe) {
			Log.e("loadBitmap", "Could not load Bitmap from: " + imgUrl);
		} finally {
			try {if(in != null) in.close();if(out != null) out.close();} catch (IOException e) {}
		}
		return bitmap;
	}
    
    public Bitmap getBitmap(String url)
    {
        // The file name is the URL's hashCode in decimal, so two URLs with equal hash codes share
        // one file.
        String filename=String.valueOf(url.hashCode());
        java.io.File f = new java.io.File(cacheDir, filename);
        // An empty file decodes to null, which sends the code on to the download below.
        if( !f.exists() ) {
        	try{
				f.createNewFile();
			}catch(IOException e) {
				e.printStackTrace();
			}
        }
        
        // A decodable cached file skips the network entirely.
        mTmpbitmap = decodeFile(f, url);
        
        if(mTmpbitmap != null)
        	return mTmpbitmap;
        
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new URL(url).openStream();
            os = new FileOutputStream(f);
            GlobalFunctions.CopyStream(is, os);
            // Closed before the second decode so every byte is on disk; if that decode still
            // fails, null is returned.
            os.close();
            mTmpbitmap = decodeFile(f, url);
            Log.d(TAG,  "[from web]=>"+url);
            return mTmpbitmap;
        } catch(Exception ex) {
           // On a network or file error null is returned and the loader skips the request; the
           // empty or partial file stays on disk.
           Log.e("getBitmap", "Error Null:"+ex.toString());
           return null;
        } finally {
            try {if(is != null) is.close();} catch (IOException e) {}
            try {if(os != null) os.close();} catch (IOException e) {}
        }
    }
    
    private Bitmap decodeFile(java.io.File f, String url){
        FileInputStream in = null;
        try {
        	in = new FileInputStream(f);
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inSampleSize = mBitmapinSampleSize;
            // Only the sized constructor gives a factor above 2. A 1600x1200 image decodes to
            // about 200x150 and is then stretched to exactly mBitmapWidth x mBitmapHeight,
            // regardless of aspect ratio.
            if(mBitmapinSampleSize > 2) {
            	mTmpbitmap = BitmapFactory.decodeStream(in, null, options);
            	
            	Log.d(TAG, "mBitmapWidth="+mBitmapWidth+" mBitmapHeight="+mBitmapHeight);
            	if(mTmpbitmap != null)
            		mTmpbitmap = Bitmap.createScaledBitmap(mTmpbitmap, mBitmapWidth, mBitmapHeight, false);
            } else {
            	mTmpbitmap = BitmapFactory.decodeStream(in, null, options);
            }
            return mTmpbitmap;
        } catch (FileNotFoundException e) {
        } finally {
            try {if(in != null) in.close();} catch (IOException e) {}
        }
        // Reached only when the file cannot be opened.
        return null;
    }
    
    private class PhotoToLoad{
        public String url;
        public ImageView imageView;

        public PhotoToLoad(String u, ImageView i){
            url=u; 
            imageView=i;
        }
    }
    
    /**
     * Shared by queuePhoto on the calling thread and by the loader thread.
     */
    PhotosQueue photosQueue = new PhotosQueue();
    
    /**
     * Interrupting ends a waiting loader through InterruptedException, or ends it at the
     * interrupted check after the current load. This instance's loader cannot be started again
     * afterwards.
     */
    public void stopThread()
    {
    	photoLoaderThread.interrupt();
    }
    
    class PhotosQueue{
        /**
         * Used last-in first-out, so the most recently queued request loads first.
         */
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
        
        /**
         * Removes every queued request for this view, compared by reference.
         */
        public void Clean(ImageView image){
            int j = 0;
            while(j < photosToLoad.size()){
                // after a removal the next entry shifts into slot j
                if(photosToLoad.get(j).imageView==image) {
                    photosToLoad.remove(j);
                    continue;
                }
                j++;
            }
        }
    }

    class PhotosLoader extends Thread
    {
        public void run(){
            try {
                while(true) {
                    // Sleeps while the queue is empty. The notifyAll in queuePhoto wakes it.
                    // The check is made under the lock, so a push between it and the wait is not missed.
                    synchronized(photosQueue.photosToLoad){
                        if(photosQueue.photosToLoad.size() == 0 ) photosQueue.photosToLoad.wait();
                    }
                    
                    if(photosQueue.photosToLoad.size() != 0) {
                    	PhotoToLoad photoToLoad;
                    	synchronized(photosQueue.photosToLoad){
                    		photoToLoad = photosQueue.photosToLoad.pop();
                    	}
	                    
                    	// Skipped requests go straight back to the wait at the top of the loop.
                    	if(photoToLoad.url == null || photoToLoad.url.equals("")){
                    		Log.d(TAG, "photoToLoad.url is None ! so exit !");
                    		continue;
                    	}
                    	
	                    mBitmap = getBitmap(photoToLoad.url);
	                    
	                    if(mBitmap == null) {
	                    	Log.d(TAG, "bmp is null! so exit");
	                    	continue;
	                    }
	                    
	                    // Cached before the tag check, so even when the view has moved on, the
	                    // next request for this URL finds the bitmap.
	                    cache.put(photoToLoad.url, mBitmap);
	                    
	                    
	                    // The tag is cast to String, so views must carry a String tag; a view with
	                    // no tag or an empty one never receives the loaded bitmap.
	                    if((String)photoToLoad.imageView.getTag() == null || photoToLoad.imageView.getTag().toString().equals("") ){
	                    	Log.d(TAG, "photoToLoad.imageView.getTag() is None ! so exit !");
	                    	continue;
	                    }
	                    
	                    // Drops stale results: a view rebound to another URL during the load no
	                    // longer has a matching tag.
	                    if(((String)photoToLoad.imageView.getTag()).equals(photoToLoad.url)){
	                        BitmapDisplayer bd = new BitmapDisplayer(mBitmap, photoToLoad.imageView);
	                        // The view's context must be an Activity so the display can be posted
	                        // to its UI thread.
	                        Activity a =(Activity)photoToLoad.imageView.getContext();
	                        a.runOnUiThread(bd);
		                }
                    }
                    
                    // Thread.interrupted also clears the flag; this check runs only after a
                    // request has been handled.
                    if(Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {}
        }
    }
    
    /**
     * One loader per ImageLoader, created with the object and started by queuePhoto.
     */
    PhotosLoader photoLoaderThread = new PhotosLoader();

    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b;imageView=i;}

        /**
         * Runs on the UI thread through runOnUiThread.
         */
        public void run(){
            if(bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(stub_id);
        }
    }
    
    /**
     * Empties memory and deletes every file in the app's cache directory, including files this
     * class did not write.
     */
    public void clearCache(){
        cache.clear();
        // A fresh map, not null: DisplayImage and the loader thread go on using it.
        cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
        java.io.File[] files=cacheDir.listFiles();
        for(java.io.File f:files)
            f.delete();
        System.gc();        
    }
}
