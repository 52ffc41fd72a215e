/*
 * Adapts the bookmark list held in AppData for a ListView, and loads that list from the
 * "bookmarks" file when the adapter is constructed. Each row shows a bookmark's page number
 * counted from 1. Each row also has a delete button whose confirmation dialog removes the entry
 * from the shared list, refreshes the adapter and writes the list back to the same file. The
 * activity that adds bookmarks holds the same AppData object, so both read and change one list.
 */
package com.galvalor.cartoon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.album.ais00000002604.R;

public class BookmarkListView extends BaseAdapter {

	
	/**
	 * Holds the adapter itself so the nested dialog listener can call notifyDataSetChanged on it.
	 */
	BookmarkListView mThis = null;
	
	LayoutInflater inflater;
	AppData appData = null;
	Context context;
	
	public BookmarkListView(Context c,AppData appdata) {
		mThis = this;
		context = c;
		appData  = appdata;
		appData.readBookmarkInfoFromFile("bookmarks");
	
		Log.d("BookmarkListView", "appData.bookmarks.size="+appData.bookmarks.size());
		for(int i=0; i< appData.bookmarks.size(); i++){
			Log.d("BookmarkListView", "appData.bookmarks["+i+"]=["+appData.bookmarks.get(i)+"]");
		}

		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return appData.bookmarks.size(); 
	}

	@Override
	public Object getItem(int position) {
		return appData.bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RelativeLayout element;
		
		// A recycled row is reused as it is, so every per-row value below is set again and nothing
		// from its earlier position remains.
		if( convertView == null){
			element = (RelativeLayout)inflater.inflate(R.layout.bookmark_row, null);  
		}else{  
			element = (RelativeLayout)convertView;  
		}
		
		// Bookmark entries are stored as "name:pageIndex"
		String[] strs = appData.bookmarks.get(position).split(":");
		String filename="";
		int page=0;
		if(strs != null && strs.length >=2 ){
			filename = strs[0];
			// An entry such as ":4" splits into an empty name and "4", giving page 4 and the label
			// "Page 5". An entry without a colon leaves page at 0, and a non-numeric index makes
			// parseInt throw.
			page = Integer.parseInt(strs[1]);
		}
		
		final TextView mdesc = (TextView)element.findViewById(R.id.desc);
		mdesc.setText("Page "+(page+1));
		
		final Button mdelete = (Button)element.findViewById(R.id.delete);
		// The position is stored on the button and read back at click time, so a recycled button
		// acts on the row it now shows.
		mdelete.setTag(Integer.valueOf(position));
		mdelete.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				final String entry = appData.bookmarks.get(((Integer) v.getTag()).intValue());
				new AlertDialog.Builder(context)
				.setIcon(R.drawable.icon)
				.setTitle("Confirm")
				.setMessage("Delete Bookmark?\nPage "+mdesc.getText())
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Removing before notifying keeps getCount in step with the data; the
						// shortened list is then written back to the same file. The entry, not its
						// position, is removed, as another confirmation may have moved it.
						appData.bookmarks.remove(entry);
						mThis.notifyDataSetChanged();
						appData.writeBookmarInfoToFile("bookmarks");
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
			}
		}
		);
		
		return element;
	}

}
