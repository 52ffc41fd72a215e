package com.galvalor.album;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.galvalor.AppData;
import com.galvalor.GlobalOptions;

import java.util.List;

/**
 * Shares one album picture on Twitter. The file at folder_position / file_position goes out with
 * its caption through ACTION_SEND, to the Twitter app when one is installed, as the e-mail share
 * prefers Gmail; otherwise the system chooses. The screen has no view of its own and closes at
 * once.
 */
public class AlbumTwitterActivity extends Activity {
	static final String TAG = "BINDAPP_AlbumTwitterActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalOptions.mContext = this;
		AppData appData = new AppData();

		// Missing extras default to 0, which is the first file of the first folder.
		int folder_position = getIntent().getIntExtra("folder_position", 0);
		int file_position = getIntent().getIntExtra("file_position", 0);
		AppData.AlbumFile file = appData.albums.get(folder_position).files.get(file_position);
		Log.d(TAG, "folder_position=" + folder_position + " file_position=" + file_position + " file=" + file.name);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		// Matching needs only the action and type, so the query is made before the text and stream
		// extras are added. Flag 0 lists every matching activity, not only default ones.
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
		ResolveInfo best = null;
		// Package names are compared in lower case. When several match, the last one in the list
		// wins.
		for (ResolveInfo info : matches)
			if (info.activityInfo.packageName.toLowerCase().contains("twitter")) best = info;
		if (best != null) {
			intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
		}
		intent.putExtra(Intent.EXTRA_TEXT, file.caption);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + appData.dir() + file.name));
		startActivity(intent);

		// Finishing straight away means Back from the share target returns to the album screen
		// rather than an empty activity.
		finish();
	}
}
