/*
 * Feeds a list with one row per file of a single magazine page, reading `appData.magazines` at the
 * page index fixed in the constructor. `getCount` and `getItem` read the same files list that
 * `getView` draws from. `getView` reuses a recycled row or inflates `magazinelist_row`, stores the
 * row position on its image and description views, and loads either a movie's thumbnail with a
 * visible run view or the file itself.
 */
package com.galvalor.magazine;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.GlobalFunctions;
import com.galvalor.album.ais00000002604.R;

public class MagazineListView  extends BaseAdapter {
	final static String TAG="MagazineListView";
    MagazineListView mThis = null;
    AppData appData = null;
	/**
	 * Selects which entry of `appData.magazines` every method reads, so it must be a valid index
	 * into that list for the adapter's whole life.
	 */
	int pageindex=0;
	
    Context context;        
    LayoutInflater inflater; 
	
	public MagazineListView(Context context,AppData appdata,int page) {		
		this.mThis = this;
		this.context=context;
		this.appData=appdata;
		this.pageindex=page;
	    inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
	    return this.appData.magazines.get(this.pageindex).files.size();
	}

	@Override
	public Object getItem(int position) {
	    return this.appData.magazines.get(this.pageindex).files.get(position);
	}

	@Override
	public long getItemId(int position) {
	    // Returns 0 for every position; the row position, stored in the view tags in `getView`, is
	    // what identifies a row.
	    return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout element=null;
	    // A recycled row may have shown another file, so every child below is reset (tags, bitmap,
	    // run visibility, texts) before it is returned.
	    if(convertView==null){
	    	element=(RelativeLayout)inflater.inflate(R.layout.magazinelist_row,null);
	    }
	    else{
	    	element=(RelativeLayout)convertView;
	    }
	    ImageView mimage=(ImageView)element.findViewById(R.id.image);
	    TextView  mrun=(TextView)element.findViewById(R.id.run);
	    TextView  mdesc=(TextView)element.findViewById(R.id.desc);
	    TextView  mupdate=(TextView)element.findViewById(R.id.update);

	    // The position is kept on the image and description views so a handler that receives only
	    // the view can look up which file the row shows.
	    mimage.setTag(Integer.valueOf(position));
	    mdesc.setTag(Integer.valueOf(position));
	    
	    Log.d(TAG, "name="+this.appData.magazines.get(this.pageindex).files.get(position).name);
	    // Movies show their thumbnail and a run button; other media show the file itself
	    if( this.appData.magazines.get(this.pageindex).files.get(position).mediatype.equals("movie") ){
	    	// For a movie the image is the thumbnail file, with its path built as `appData.dir()`
	    	// plus the thumbnail name.
	    	GlobalFunctions.setBitmapFromFile( mimage, 
	    			this.appData.dir()+this.appData.magazines.get(this.pageindex).files.get(position).thumbnail,
	    			4 );	    	
	    	mrun.setVisibility(View.VISIBLE);
	    	// The run view carries the full path of the movie file as its tag.
	    	mrun.setTag( this.appData.dir()+this.appData.magazines.get(this.pageindex).files.get(position).name );
	    }
	    else{
	    	GlobalFunctions.setBitmapFromFile( mimage, 
	    			this.appData.dir()+this.appData.magazines.get(this.pageindex).files.get(position).name,
	    			8 );
	    	// Hiding the run view matters for recycled rows that last showed a movie.
	    	mrun.setVisibility(View.GONE);
	    }
	    mdesc.setText(this.appData.magazines.get(this.pageindex).files.get(position).caption);
	    // The update line is always blank.
	    mupdate.setText("");
	    
	    return element;
	}
}
