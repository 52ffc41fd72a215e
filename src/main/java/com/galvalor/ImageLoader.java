/*
 * Loads bitmaps for ImageViews off the UI thread and keeps them in an in-memory map keyed by url,
 * beside files named by url hash in the app cache directory. DisplayImage shows a cached bitmap at
 * once; on a miss it shows the stub resource and pushes a task onto a stack, starting the single
 * loader thread on first use. The loader thread pops the newest task, gets the bitmap through
 * getAesDecodeBitmap and stores it in the map. It posts the bitmap to the UI thread through
 * BitmapDisplayer only while the view's tag still equals the url. The map and the stack are shared
 * between the calling thread and the loader thread.
 */
package com.galvalor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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

	// The loader thread fills the cache while the UI thread reads it.
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Holds one file per url, named by the decimal hashCode of the url, so two urls with the same
	 * hash share one file.
	 */
	private File cacheDir;

	/**
	 * Drawable resource shown while a load is pending, and by BitmapDisplayer when it gets a null
	 * bitmap.
	 */
	private int stub_id;

	private Matrix mMatrix = new Matrix();
	private static Bitmap mTmpbitmap;
	/**
	 * Passed as inSampleSize to every decodeFile call: 1 keeps full size, and 8 decodes at one
	 * eighth of width and height, which is 1/64 of the pixels.
	 */
	private int mBitmapinSampleSize = 1;
	public static Bitmap mBitmap = null;

	// Create Queue object to store the tasks of each ImageView.
	PhotosQueue photosQueue = new PhotosQueue();

	// Run the photoLoaderThread.
	PhotosLoader photoLoaderThread = new PhotosLoader();

	/**
	 * The thread is only given a priority here; queuePhoto starts it later.
	 */
	public ImageLoader(Context context, int def_resid) {
		
		// Make background thread low priority, to avoid affecting UI performance.
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

		cacheDir = context.getCacheDir();

		stub_id = def_resid;
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		mMatrix.preScale(1F, -1F);
	}
	
	public ImageLoader(Context context, int def_resid, int w, int h) {
		
		// Make background thread low priority, to avoid affecting UI performance.
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

		cacheDir = context.getCacheDir();

		stub_id = def_resid;

		// Both bounds must hold: w=150, h=300 gives sample size 8, while w=150, h=400 keeps 1.
		if(w < 200 && h < 350) {
			mBitmapinSampleSize = 8;
		}

		
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		mMatrix.preScale(1F, -1F);
	}


	
	/**
	 * Only a url present in the memory map is handled, and then its hash-named file is deleted
	 * too; for a url not in the map, its file is left in place.
	 */
	public void clearCacheImageLoader(String url) {
		if (cache.containsKey(url) ) { 
			cache.remove(url);
			String filename = String.valueOf(url.hashCode());
			File f = new File(cacheDir, filename);
			if (f.exists() ) {
			 	f.delete();
			}
			Log.d(TAG,  "[clearCacheImageLoader] url=" + url);
		}
	}
	
	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		if(url == null || url.equals("") ) {
			Log.d(TAG,  "[DisplayImage] Url is none! so exit");
			return ;
		}
		
		// A hit is shown synchronously. On a miss the stub is shown now, and the loader thread
		// replaces it later if the view's tag matches the url.
		if (cache.containsKey(url) ) { 
			imageView.setImageBitmap(cache.get(url));
		} else {
			queuePhoto(url, activity, imageView);
			imageView.setImageResource(stub_id);	
		}
	}
	
	
	/**
	 * For type 1 with a cached url the view is left as it is; other types behave like
	 * DisplayImage.
	 */
	public void DisplayImageType(String url, Activity activity, ImageView imageView, int type) {
		if(url == null || url.equals("") ) {
			Log.d(TAG,  "[DisplayImage] Url is none! so exit");
			return ;
		}
		
		if (cache.containsKey(url) ) { 
			if(type == 1) { // coverflow
				Log.d(TAG,  "coverflow case : type=" + type);
				
				
				
			} else {
				Log.d(TAG,  "normal2 case : type=" + type);
				imageView.setImageBitmap(cache.get(url));
			}
		} else {
			queuePhoto(url, activity, imageView);
			imageView.setImageResource(stub_id);	
		}
	}

	private void queuePhoto(String url, Activity activity, ImageView imageView) {
		PhotoToLoad p = new PhotoToLoad(url, imageView);
		// Locking the stack makes clean, push and notify one step relative to the loader thread,
		// which waits on and pops from the same object.
		synchronized (photosQueue.photosToLoad) {
			// Clean all previous tasks of the ImageView, under the lock that pop takes.
			photosQueue.Clean(imageView);
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// Start thread if it's not started yet.
		if (photoLoaderThread.getState() == Thread.State.NEW) {
			// Only a NEW thread is started, so once the loader thread has ended after stopThread,
			// later tasks are queued but not loaded.
			photoLoaderThread.start();
		}
	}
	
	/**
	 * Reads the whole resource into memory and decodes it at full size, bypassing both caches.
	 * Returns null when the stream fails or the data is not a decodable image.
	 */
	public static Bitmap getOriginBitmap(String url) {
		InputStream in = null;
		OutputStream out = null;
		Bitmap result=null;
		
		try {
			in = new BufferedInputStream(new URL(url).openStream(),
					4096);
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, 4096);
			GlobalFunctions.CopyStream(in, out);
			out.flush();

			final byte[] data = dataStream.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;

			result = BitmapFactory.decodeByteArray(data, 0, data.length,
					options);
			
		} catch (IOException e) {
			Log.e("loadBitmap", "Could not load Bitmap from: "
					+ url);
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (final IOException e) {
			}
		}

		return result;
	}

	/**
	 * Tries the hash-named cache file first. Creating it empty on a miss makes decodeFile return
	 * null, so control falls through to the download, which overwrites the file and decodes it
	 * with the configured sample size; any exception there yields null.
	 */
	public Bitmap getBitmap(String url) {
		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		mTmpbitmap = decodeFile(f, url);
		if (mTmpbitmap != null) {
			return mTmpbitmap;
		}

		try {
			// from web
			InputStream is = new URL(url).openStream();
			OutputStream os = new FileOutputStream(f);
			GlobalFunctions.CopyStream(is, os);
			os.close();

			// Decode the downloaded file
			mTmpbitmap = decodeFile(f, url);
			Log.d(TAG,  "[from web]=>" + url);
			return mTmpbitmap;
		} catch (Exception ex) {
			Log.e("getBitmap", "Error Null:" + ex.toString());
			return null;
		}
	}
	
	/**
	 * Used by the loader thread: after the cache file check it treats url as a local file path. It
	 * never writes the cache file and returns null on an exception.
	 */
	public Bitmap getAesDecodeBitmap(String url) {
		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		mTmpbitmap = decodeFile(f, url);
		if (mTmpbitmap != null) {
			return mTmpbitmap;
		}

		try {
			
			File fp = new File(url);
			// Files shorter than 153600 bytes pass 1 to getBitmapThumbnailFromFile and larger ones
			// pass 4; a missing file has length 0 and takes the first branch.
			if(fp.length() < 153600) {
				mTmpbitmap = GlobalFunctions.getBitmapThumbnailFromFile(url, 1);
			} else {
				mTmpbitmap = GlobalFunctions.getBitmapThumbnailFromFile(url, 4);
			}
			
			
			Log.d(TAG,  "[from web]=>" + url);
			return mTmpbitmap;
		} catch (Exception ex) {
			Log.e(TAG, "Error Null:" + ex.toString());
			return null;
		}
	}


	/**
	 * An empty or non-image file makes BitmapFactory return null, and a missing file is caught as
	 * IOException, which also gives null. The result is also kept in the static mTmpbitmap.
	 */
	private Bitmap decodeFile(File f, String url) {
		try {
			BitmapFactory.Options o2 = new BitmapFactory.Options();

			o2.inSampleSize = mBitmapinSampleSize;

			// decode with inSampleSize
			FileInputStream in = new FileInputStream(f);
			mTmpbitmap = BitmapFactory.decodeStream(in,
					null, o2);
			in.close();

			return mTmpbitmap;
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Ends the loader loop, either by waking wait with InterruptedException or at the
	 * Thread.interrupted check after a task.
	 */
	public void stopThread() {
		photoLoaderThread.interrupt();
	}

	// Stores list of photos to download
	class PhotosQueue {

		/**
		 * Last in, first out: the most recently queued url is loaded first.
		 */
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		// Removes all instances of this ImageView.
		public void Clean(ImageView image) {
			// j advances only when nothing is removed, since a removal shifts the next element
			// into index j.
			for (int j = 0; j < photosToLoad.size();) {
				if (photosToLoad.get(j).imageView == image)
					photosToLoad.remove(j);
				else
					++j;
			}
		}
	}

	// Task for the queue
	private class PhotoToLoad {
		public String url;
		public ImageView imageView;

		public PhotoToLoad(String u, ImageView i) {
			url = u;
			imageView = i;
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// Thread waits until there are images in the
					// queue to be retrieved; checked under the lock that push and notify take
					synchronized (photosQueue.photosToLoad) {
						// A single wait, not a loop: after waking, the size is checked again
						// before popping.
						if (photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
					}

					// When we have images to be loaded
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;

						// To pop an image from the queue
						synchronized (photosQueue.photosToLoad) {
							photoToLoad = photosQueue.photosToLoad.pop();
						}

						if(photoToLoad.url == null || photoToLoad.url.equals("") ) {
							Log.d(TAG,  "photoToLoad.url is None ! so exit !");
							continue;
						}
						
						// Load the image for the queued url
						mBitmap = getAesDecodeBitmap(photoToLoad.url);
												
						if(mBitmap == null) {
							Log.d(TAG,  "bmp is null! so exit");
							continue;
						}
						
						
						// Add the image to collection
						cache.put(photoToLoad.url, mBitmap);

						// The view's tag must be a String equal to the url for the bitmap to be
						// shown. With no tag the bitmap is only cached, and it appears on the next
						// DisplayImage call.
						if((String) photoToLoad.imageView.getTag() == null || photoToLoad.imageView.getTag().toString().equals("") ) {
							Log.d(TAG,  "photoToLoad.imageView.getTag() is None ! so exit !");
							continue;
						}

						// Also add the image to the related imageview
						if (((String) photoToLoad.imageView.getTag())
								.equals(photoToLoad.url)) {
							BitmapDisplayer bd = new BitmapDisplayer(mBitmap,
									photoToLoad.imageView);
							// The view's context must be an Activity, because the bitmap has to be
							// set on its UI thread.
							Activity a = (Activity) photoToLoad.imageView
									.getContext();
							a.runOnUiThread(bd);
						}
					}
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	// Used to display bitmap in the UI Thread
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		public void run() {
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(stub_id);
		}
	}

	/**
	 * Afterwards the map reference is null, so the instance can't serve further display calls.
	 * Every file directly inside the app's cache directory is deleted, not only those named by url
	 * hashes.
	 */
	public void clearCache() {
		cache.clear();
		cache = null;
		File[] files = cacheDir.listFiles();
		for (File f : files)
			f.delete();
		System.gc();
	}
}
