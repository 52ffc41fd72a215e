/*
 * onCreate looks up the folder in AppData, sets the title, and wires the back, slide-show and
 * grid-click handlers. It also hides the ad when ads are switched off. Each onResume starts a
 * thread that fetches comment counts. The thread posts the result back through mHandler, where the
 * counts are written into AppData's file entries before a new FileGridAdapter is installed. The
 * adapter decodes each thumbnail lazily into mBitmaps, indexed by grid position, which is the same
 * index as folder.files.
 */
package com.galvalor.album;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.BaseClearActivity;
import com.galvalor.common.ReplyInfo;
import com.galvalor.common.SlideShow;
import com.google.ads.AdView;

/**
 * Shows the files of one album folder (int extra folder_position) as a grid of thumbnails with
 * their comment counts. Tapping a file opens AlbumFileSwipeActivity at that folder and file.
 */
public class AlbumFolderGridActivity extends BaseClearActivity {
	static final String TAG = "BINDAPP_AlbumFolderGridActivity";

	Context mContext;
	AppData appData;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread and may touch views.
	 */
	Handler mHandler = new Handler();
	/**
	 * Index into appData.albums. It is 0 when the intent carries no folder_position extra.
	 */
	int folder_position;

	TextView mtxtTitle;
	Button mbtnPrev;
	Button mbtnSlideShow;
	GridView mGridView;
	AdView mAdView;

	// 파일별 썸네일을 한번만 읽어서 보관
	Bitmap[] mBitmaps = null;

	@Override
	protected int getContentViewId() {
		return R.id.ll_mainViewContainer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_folder_grid);
		Log.d(TAG, "onCreate()");

		mContext = this;
		GlobalOptions.mContext = this;
		appData = new AppData();

		folder_position = getIntent().getIntExtra("folder_position", 0);
		Log.d(TAG, "folder_position=" + folder_position);
		final AppData.AlbumFolder folder = appData.albums.get(folder_position);
		// Sized once to the folder's file count. Each onResume installs a new adapter, but this
		// array lives as long as the activity, so a thumbnail is decoded at most once per screen.
		mBitmaps = new Bitmap[folder.files.size()];

		mtxtTitle = (TextView) findViewById(R.id.title);
		mtxtTitle.setText(folder.title);

		mbtnPrev = (Button) findViewById(R.id.prev);
		mbtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 폴더의 모든 파일을 처음부터 슬라이드쇼로 재생
		mbtnSlideShow = (Button) findViewById(R.id.slideshow);
		mbtnSlideShow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SlideShow.class);
				// Paths are formed by plain concatenation of appData.dir() and the file name, in
				// the same order as the grid.
				String[] imagefiles = new String[folder.files.size()];
				for (int i = 0; i < imagefiles.length; i++) {
					imagefiles[i] = appData.dir() + folder.files.get(i).name;
				}
				intent.putExtra("image_files", imagefiles);
				// Offset 0 starts the show at the folder's first file, whichever cell was last
				// touched.
				intent.putExtra("page_offset", 0);
				startActivity(intent);
			}
		});

		mAdView = (AdView) findViewById(R.id.adview);
		// Only the exact string "false" hides the ad. Any other value, including an empty one,
		// leaves it visible.
		if (appData.setting_adflag.equals("false")) {
			mAdView.setVisibility(View.GONE);
		}

		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.d(TAG, "gridview position=" + position);
				// The grid position is passed on as file_position. This holds because the adapter
				// shows folder.files in list order, one cell per file.
				Intent run = new Intent(mContext, AlbumFileSwipeActivity.class);
				run.putExtra("folder_position", folder_position);
				run.putExtra("file_position", position);
				startActivity(run);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// A new thread runs on every resume, so coming back from the swipe screen refreshes the
		// counts and rebuilds the adapter.
		httpReqAppContentsCommentList(appData.setting_ais, "1").start();
	}

	/**
	 * Reads the folder's per-file comment counts (reply_content_uid is the 1-based file number, as
	 * in AlbumFileSwipeActivity), then sets the grid's adapter, also when the request failed.
	 */
	private Thread httpReqAppContentsCommentList(final String ais, final String commenttype) {
		// The user agent is read here, on the calling main thread, because a WebView must be
		// created on the UI thread. It can't move into run().
		final String agent = new WebView(mContext).getSettings().getUserAgentString();
		return new Thread() {
			@Override
			public void run() {
				// With commenttype "1" and folder_position 2, the URL is reply_info + "/" + ais +
				// "/1/3/count". Folder numbers in the URL are 1-based.
				String url = String.format("%s/%s/%s/%d/count", GlobalOptions.reply_info, ais, commenttype, folder_position + 1);
				Log.d(TAG, url);
				final String xml = GlobalFunctions.getData(url, agent, mContext);
				mHandler.post(new Runnable() {
					public void run() {
						// An empty reply, or a result code whose characters 5 and 6 aren't "00",
						// leaves the counts unchanged. A result code shorter than 7 characters
						// would throw here.
						if (!"".equals(xml) && GlobalFunctions.getXmlResultCode(xml).substring(5, 7).equals("00")) {
							ReplyInfo ri = new ReplyInfo(xml);
							for (int i = 0; i < ri.getmItem().size(); i++) {
								// Entries with an empty uid are skipped. A non-numeric uid would
								// throw NumberFormatException.
								if (ri.getmItem().get(i).reply_content_uid.equals("")) continue;
								// The uid is the 1-based file number, so uid "3" updates
								// files.get(2).
								int idx = Integer.parseInt(ri.getmItem().get(i).reply_content_uid) - 1;
								// Uids outside 1..file count are ignored rather than throwing.
								if (idx >= 0 && idx < appData.albums.get(folder_position).files.size()) {
									appData.albums.get(folder_position).files.get(idx).reply_info_cnt = ri.getmItem().get(i).cnt;
								}
							}
						}
						// A new adapter replaces the old one on every resume, but thumbnails come
						// from mBitmaps, so nothing is decoded again.
						mGridView.setAdapter(new FileGridAdapter(appData.albums.get(folder_position)));
					}
				});
			}
		};
	}

	private class FileGridAdapter extends BaseAdapter {
		AppData.AlbumFolder folder;
		LayoutInflater inflater;
		// 화면 Width 1/3 값으로 그리드 셀의 사이즈 설정
		int size = (getWindowManager().getDefaultDisplay().getWidth() / 3) - 10;

		FileGridAdapter(AppData.AlbumFolder folder) {
			this.folder = folder;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return folder.files.size();
		}

		public Object getItem(int position) {
			return folder.files.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells keep the layout params set when they were first inflated. Only a new
			// inflate needs them.
			RelativeLayout element = (RelativeLayout) convertView;
			if (convertView == null) {
				// Inflating with a null parent drops the layout root's own params, which is why
				// the cell size is set explicitly below.
				element = (RelativeLayout) inflater.inflate(R.layout.album_folder_grid_element, null);
				// size is a third of the display width minus 10: on a 720-pixel-wide screen each
				// cell is 230 by 230.
				element.setLayoutParams(new AbsListView.LayoutParams(size, size));
			}
			AppData.AlbumFile file = folder.files.get(position);

			// Decoding happens on the main thread the first time a cell is shown. A null result
			// stays null and is retried the next time that cell is drawn.
			if (mBitmaps[position] == null) {
				mBitmaps[position] = GlobalFunctions.getBitmapThumbnailFromFile(appData.dir() + file.thumbnail, 4);
			}
			((ImageView) element.findViewById(R.id.image)).setImageBitmap(mBitmaps[position]);

			// Both "movie" and "VDO" count as video and show the play overlay. Every other media
			// type hides it, so a recycled cell never keeps a stale overlay.
			boolean video = file.mediatype.equals("movie") || file.mediatype.equals("VDO");
			element.findViewById(R.id.play).setVisibility(video ? View.VISIBLE : View.GONE);
			((TextView) element.findViewById(R.id.tv_comment_count)).setText(file.reply_info_cnt);
			return element;
		}
	}
}
