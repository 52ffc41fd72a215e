/*
 * Shows the album folders from AppData either as a list or as a grid, switching between them with
 * a two-stage 3D flip of the shared container. Tapping a folder opens AlbumFolderGridActivity with
 * the folder's position. The slideshow button collects every file of every folder into one path
 * array for SlideShow. Each time the activity resumes, a background thread asks the server for
 * per-album comment counts and writes them into appData.albums. It then posts new adapters for
 * both views, so the list and grid only get adapters after that request. Both adapters share one
 * cover-bitmap cache indexed by album position.
 */
package com.galvalor.album;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.AppData;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.BaseClearActivity;
import com.galvalor.common.CoverActivity;
import com.galvalor.common.ReplyInfo;
import com.galvalor.common.SlideShow;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one AppData instance whose albums list is the single data source for both views, the
 * slideshow and the comment counts, so indexes into appData.albums, mBitmaps and adapter positions
 * all refer to the same folder.
 */
public class AlbumActivity extends BaseClearActivity {
    static final String TAG = "BINDAPP_AlbumActivity";

    LinearLayout mContainer;
    // AppData 클래스 선언
    AppData appData;

    AdView mAdView;
    Context mContext;

    Button mbtnPrev;
    Button mbtnViewMode;
    Button mbtnSlideShow;

    ListView mListView;
    GridView mGridView;

    TextView mtxtTitle;

    // 폴더별 대표 이미지를 미리 읽어와서 보관할 메모리 변수
    Bitmap[] mBitmaps = null;

    /**
     * Receives every UI update the comment-count thread posts; it is the only handler the request
     * code uses.
     */
    Handler mHandler = new Handler();
	Handler mHander = new Handler();

    // 태그에 담긴 폴더 위치로 앨범 폴더 화면 실행
    View.OnClickListener runAlbumDetail = new View.OnClickListener() {
        // Takes the folder position from the clicked view's tag as a String and passes that String
        // on unchanged as the folder_position extra.
        public void onClick(View v) {
            String position = (String) v.getTag();
            Intent run = new Intent(mContext, AlbumFolderGridActivity.class);
            run.putExtra("folder_position", position);
            startActivity(run);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate()");

        mContext = this;
        GlobalOptions.mContext = this;
        // Every later step reads appData.albums, so the bitmap cache sized just below has exactly
        // one slot per album at creation time.
        appData = new AppData();
        setContentView(R.layout.album_list);

        // AlbumFolder 배열 변수 크기 만큼 Bitmap 배열 변수 설정
        mBitmaps = new Bitmap[appData.albums.size()];
        // Bitmap 배열 변수 초기화 실시
        for (int i=0; i<mBitmaps.length; i++) {
            mBitmaps[i] = null;
        }

        // This container is the view rotated by applyRotation and SwapViews while the list and
        // grid inside it trade visibility.
        mContainer = (LinearLayout) findViewById(R.id.ll_mainViewContainer);

        // 로컬 타이틀 설정
        mtxtTitle = (TextView)findViewById(R.id.title);
        // Falls back to the fixed text "Album List" when cover_title is null or empty.
        if( appData.cover_title != null && appData.cover_title.length() >= 1 ) {
            mtxtTitle.setText(appData.cover_title);
        } else {
            mtxtTitle.setText("Album List");
        }
        // 이전 버튼 설정
        mbtnPrev = (Button) findViewById(R.id.prev);
        // Going back starts CoverActivity explicitly and then finishes this activity, so the album
        // list is not left on the back stack.
        mbtnPrev.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"finish()");

                Intent intent = new Intent(mContext, CoverActivity.class);
                startActivity(intent);

                finish();
            }
        });

        // 보기방식 버튼 설정
        mbtnViewMode = (Button) findViewById(R.id.mode);
        mbtnViewMode.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The tag holds the mode being shown after the last click; it starts unset, so the
                // first click takes the else branch, flips to the grid (position -1) and stores
                // "grid", and the next click flips to the list (position 1) and stores "list".
                String viewmode = (String)v.getTag();

                if(viewmode != null && viewmode.equalsIgnoreCase("list") == false) {
                    applyRotation(1, 0, 90);
                    v.setTag("list");
                    ((Button) v).setBackgroundResource(R.drawable.album_btn_viewthumbnail);
                }
                else {
                    applyRotation(-1, 0, 90);
                    v.setTag("grid");
                    ((Button) v).setBackgroundResource(R.drawable.album_btn_viewlist);
                }
            }
        });

        // 재생 버튼 설정
        mbtnSlideShow = (Button) findViewById(R.id.slideshow);
        mbtnSlideShow.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent = new Intent(mContext, SlideShow.class);
                // The first pass only counts files in all folders so the path array can be sized
                // exactly; for example, folders with 3 and 5 files give an array of 8.
                int total_size = 0;
                for(int i=0;i<appData.albums.size();i++)
                {
                    total_size += appData.albums.get(i).files.size();
                }

                String[] imagefiles = new String[total_size];
                int idx = 0;
                // 폴더 갯수만큼 실행
                for(int i=0;i<appData.albums.size();i++)
                {
                    // 각 폴더별로 이미지 집합을 읽어와서 imagefiles에 넣어줌.
                    for(int j=0;j<appData.albums.get(i).files.size();j++)
                    {
                        // Movies contribute their thumbnail image instead of the movie file, so
                        // the slideshow receives only image paths; idx advances once per file
                        // either way, filling the array in folder order.
                        if(appData.albums.get(i).files.get(j).mediatype.equals("movie"))
                        {
                            imagefiles[idx] = appData.dir() + appData.albums.get(i).files.get(j).thumbnail;
                        }
                        else {
                            imagefiles[idx] = appData.dir() + appData.albums.get(i).files.get(j).name;
                        }
                        idx++;
                    }
                }

                intent.putExtra("image_files", imagefiles);
                startActivity(intent);
            }
        });

        // AdView 처리
        mAdView = (AdView)findViewById(R.id.adview);
        // 광고 표시 사용 유무를 판단함
        if(appData.setting_adflag.equals("false") ) {
            // The ad is hidden only when the flag is exactly "false" (case-sensitive); any other
            // value leaves it visible.
            mAdView.setVisibility(View.GONE);
        }

        // List 값들 미리 설정
        mListView = (ListView) findViewById(R.id.listview);
        // Create a new OnItemClickListener
        AdapterView.OnItemClickListener mageClickedHandler = new AdapterView.OnItemClickListener()
        {
            // The list passes the row position as an int extra, which is also the index into
            // appData.albums for the chosen folder.
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                Intent run = new Intent(mContext ,AlbumFolderGridActivity.class); //next activity
                run.putExtra("folder_position", position);
                startActivity(run);

                Log.d(TAG,"listview postion="+position);
            }
        };
        mListView.setOnItemClickListener(mageClickedHandler);

        // Grid 값들 미리 설정
        mGridView = (GridView) findViewById(R.id.gridview);
        AdapterView.OnItemClickListener mageClickedHandlerEx = new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Same behaviour as the list click, so either view opens the same folder for the
                // same position.
                Intent run = new Intent(mContext,AlbumFolderGridActivity.class); //next activity
                run.putExtra("folder_position", position);
                startActivity(run);

                Log.d(TAG,"gridvview postion="+position);
            }
        };
        mGridView.setOnItemClickListener(mageClickedHandlerEx);

        // Debug output of each album's title and cover file name, in album order.
        for(int i=0; i<appData.albums.size(); i++) {
            Log.d(TAG, "atitle [" + i + "]=" + appData.albums.get(i).title);
            Log.d(TAG, "acoverimage [" + i + "]=" + appData.albums.get(i).coverimage);
        }
    }

    /**
     * Tells the base activity which view is the main container, the same layout id found in
     * onCreate.
     */
    @Override protected int getContentViewId() {
        return R.id.ll_mainViewContainer;
    }

    @Override protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume()");

		// 원격 정보 가져오기
        // 앨범정보 조회하는 부분을 Thread로 처리
        Thread getcomment = httpReqAppContentsCommentList(mContext, appData.setting_ais, "1");
        // A new request thread starts on every resume, so counts are fetched again and both
        // adapters are rebuilt each time the activity comes back to the front; the bitmap cache
        // survives, so covers are not reloaded.
        getcomment.start();
    }

	/// 앨범별 코멘트 수 조회 후 어뎁터 재설정
    private Thread httpReqAppContentsCommentList(final Context c, final String ais, final String commenttype)
    {
        // The blocking GlobalFunctions.getData call runs on the thread returned here; everything
        // that touches the dialog, toasts or adapters is posted to mHandler, which belongs to the
        // main thread because it is created in a field initializer of the activity.
        // The WebView is created only to read the default user agent, which is sent with the
        // request. It is made here, on the main thread, before the thread starts.
        WebView retWebView = new WebView(c);
        final String useragent = retWebView.getSettings().getUserAgentString();
        return new Thread() {
            @Override public void run() {
                // This Runnable is invoked directly with run(), not posted, so its body, including
                // the blocking network call, executes on the new thread itself.
                new Runnable() {
                    public void run() {
                        try {
                            // Posted runnables run on the main thread in the order they were
                            // queued: show dialog, dismiss dialog, result handling, then adapter
                            // reset.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    showDialog(222);
                                    Log.d(TAG,"CustomProgressShowDialog() called");
                                }
                            });

                            String str_result = "";
                            String str_URL = "";

                            // The URL is the reply_info base followed by the app id, the comment
                            // type and "count"; onResume always passes type "1".
                            str_URL = String.format("%s/%s/%s/count", GlobalOptions.reply_info, ais, commenttype);
                            Log.d(TAG, str_URL);

                            // 인터넷 접속 정보 가져오기
                            str_result = GlobalFunctions.getData(str_URL, useragent, c);

                            mHandler.post(new Runnable() {
                                public void run() {
                                    // Thrown when the activity was destroyed while the request ran.
                                    try {
                                        dismissDialog(222);
                                    } catch (IllegalArgumentException e) {}
                                }
                            });

                            // An empty string from getData is treated as a failed request and only
                            // produces a toast; no album data is changed.
                            if ("".equals(str_result)) {
                                Log.e(TAG, "query failed");
                                {
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(c, "connect timeout!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                            else {
                                // Copied into a final local so the posted runnable can read it
                                // after this thread moves on.
                                final String xml = str_result;
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        String rlt = GlobalFunctions.getXmlResultCode(xml);
                                        // Characters 5 and 6 of the result code decide the
                                        // outcome: "00" applies the counts, "01" does nothing, and
                                        // any other code shows the server's message.
                                        if (rlt.substring(5, 7).equals("00")) {
                                            // 성공적으로 처리 완료
                                            ReplyInfo ri = new ReplyInfo(xml);

                                            // 해당 앨범의 코멘트 몇개있는지 반환값 분석
                                            for(int i=0; i<ri.getmItem().size(); i++) {
                                                // 앨범 생성 유니크키(reply_folder_uid)가 빈값이 아니면 코멘트 수가 있는 앨범임
                                                if(ri.getmItem().get(i).reply_folder_uid.equals("") == false) {
                                                    // reply_folder_uid is treated as a 1-based album
                                                    // number, so uid "3" updates appData.albums index 2,
                                                    // and only when at least 3 albums exist; larger
                                                    // numbers are ignored.
                                                    int idx = Integer.parseInt(ri.getmItem().get(i).reply_folder_uid);
                                                    if(appData.albums.size() > (idx-1)) {
                                                        appData.albums.get((idx-1)).reply_info_reply_folder_uid = ri.getmItem().get(i).reply_folder_uid;
                                                        appData.albums.get((idx-1)).reply_info_cnt = ri.getmItem().get(i).cnt;
                                                        appData.albums.get((idx-1)).reply_info_date = ri.getmItem().get(i).reply_date;
                                                    }
                                                }
                                            }
                                        }
                                        else if (rlt.substring(5, 7).equals("01")) {
                                            //  업데이트 알림
                                        }
                                        else {
                                            String msg = GlobalFunctions.getXmlResultMessage(xml);
                                            Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }

                            // 어뎁터 재설정
                            mHandler.post(new Runnable() {
                                // Posted after the result handling, so on success the new adapters
                                // already see the updated reply_info_cnt values; it also runs
                                // after a failed request, so the views are filled even without
                                // counts.
                                public void run() {
                                    // list 지정
                                    mListView.setAdapter(new ListViewCustomAdapter(mContext, appData.albums));
                                    // grid 지정
                                    mGridView.setAdapter(new GridViewCustomApdater(mContext, appData.albums));

                                }
                            });

                        } catch (Exception e) {
                            // Only exceptions thrown on the worker thread land here; the posted
                            // runnables run later on the main thread, outside this try.
                            Log.e(TAG,"error :" + e.toString());
                        }
                    }
                }.run();
            }
        };
    }

    /**
     * Builds the progress dialog requested with id 222: a borderless styled dialog holding only a
     * spinning ProgressBar. Any other id yields no dialog.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 222:
                dialog = new Dialog(mContext, R.style.CustomHourGlass);
                dialog.addContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The user can cancel the spinner while the request continues; the later
                // dismissDialog call is guarded for the case where it is no longer showing.
                dialog.setCancelable(true);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Runs the first half of the flip: the container turns from start to end degrees (0 to 90
     * here) around its current centre. position travels to SwapViews to pick which view appears.
     */
    private void applyRotation(int position, float start, float end) {

        // Find the center of the container
        final float centerX = mContainer.getWidth() / 2.0f;
        final float centerY = mContainer.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation =
                new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
        // Each half lasts 500 ms; fillAfter keeps the container at 90 degrees, edge-on, until the
        // second half starts.
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // When this half ends, the listener posts SwapViews, so the views change only once the
        // container is edge-on.
        rotation.setAnimationListener(new DisplayNextView(position));

        mContainer.startAnimation(rotation);
    }

    /**
     * The stop, pause and destroy overrides only log after calling the superclass.
     */
    @Override protected void onStop() {
        super.onStop();
        Log.d(TAG,"onStop()");
    }

    @Override protected void onPause() {
        super.onPause();
        Log.d(TAG,"onPause()");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy()");
    }


    // 리스트뷰 관련 클래스 설정
    public class ListViewCustomAdapter extends BaseAdapter {

        public Context context;
        public LayoutInflater inflater;
        ArrayList<AppData.AlbumFolder> itemList;

        /**
         * listData must really be an ArrayList, since it is cast rather than copied; the adapter
         * keeps a reference to appData.albums itself, so changes to that list show up on the next
         * redraw.
         */
        public ListViewCustomAdapter(Context context, List<AppData.AlbumFolder> listData) {
            this.context = context;
            this.itemList = (ArrayList<AppData.AlbumFolder>) listData;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return this.itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0; click handling relies on the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // list 아이디 불러오기
            RelativeLayout element = (RelativeLayout) convertView;
            // Recycled rows are reused as they are and only get fresh content below; a new row is
            // inflated only when nothing is recycled.
            if (convertView == null) {
                element = (RelativeLayout) inflater.inflate(R.layout.album_list_row, null);
            }

            // 화면에 표시할 View(RelativeLayout) 안에 있는 ImageView, TextView 를 findViewById()를 통해 불러온다.
            ImageView imgView = (ImageView) element.findViewById(R.id.row_image);
            TextView txtViewTitle = (TextView) element.findViewById(R.id.row_title);
            TextView txtViewDescription = (TextView) element.findViewById(R.id.row_desc);

            // 전체경로(폴더 + 고유파일명) 생성
            String imageFilename = appData.dir() + itemList.get(position).coverimage;
            Log.d(TAG, "List imageFilename[" + position + "]=" + imageFilename);

            // Bitmap 배열 변수가 null이면 이미지 로딩 실시
            if ( mBitmaps[position] == null ) {
                mBitmaps[position] = GlobalFunctions.getBitmapFromFile(imageFilename, 2);
            }

            // ImageView 에 이미지 할당
            imgView.setImageBitmap(mBitmaps[position]);
            // TextView 에 글 할당 (setText)
            txtViewTitle.setText(itemList.get(position).title);
            // 개수와 내용를 같이 표시할 예정
            txtViewDescription.setText("(" + itemList.get(position).files.size() + ")");

            TextView txtViewCommentCount = (TextView) element.findViewById(R.id.tv_comment_count);
            // Shows the comment count stored by the comment-count request for the album at the
            // same position.
            txtViewCommentCount.setText(appData.albums.get(position).reply_info_cnt);

            return element;
        }

        public class ListViewHolder {
            ImageView imgViewLogo;
            TextView txtViewTitle;
            TextView txtViewDescription;
        }
    }

    /**
     * Second half of the flip, run on the UI thread after the first half ends: it hides one view,
     * shows the other and turns the container from 90 to 360 degrees.
     */
    private final class SwapViews implements Runnable {
        private final int mPosition;

        public SwapViews(int position) {
            mPosition = position;
        }

        public void run() {
            final float centerX = mContainer.getWidth() / 2.0f;
            final float centerY = mContainer.getHeight() / 2.0f;

            Rotate3dAnimation rotation;

            // A positive position means switch to the list; zero or negative means switch to the
            // grid. Both branches build the same rotation and differ only in which view becomes
            // visible and takes focus.
            if (mPosition > 0) {
                mGridView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mListView.requestFocus();

                rotation = new Rotate3dAnimation(90, 360, centerX, centerY, 310.0f, false);
            } else {
                mListView.setVisibility(View.GONE);
                mGridView.setVisibility(View.VISIBLE);
                mGridView.requestFocus();

                rotation = new Rotate3dAnimation(90, 360, centerX, centerY, 310.0f, false);
            }

            rotation.setDuration(500);
            rotation.setFillAfter(true);
            // Decelerating here after the accelerating first half makes the two halves read as one
            // continuous turn.
            rotation.setInterpolator(new DecelerateInterpolator());

            mContainer.startAnimation(rotation);
        }
    }

    /**
     * Links the two halves of the flip; it only reacts to the end of the first rotation.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        private final int mPosition;

        private DisplayNextView(int position) {
            mPosition = position;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Posting to the container runs the swap on its next UI pass instead of inside the
            // animation callback.
            mContainer.post(new SwapViews(mPosition));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    // 그리드 뷰 관련 클래스 설정
    private class GridViewCustomApdater extends BaseAdapter {
        // 출력할 데이터의 리스트 배열
        ArrayList<AppData.AlbumFolder> itemList;
        // 화면 Width 값을 얻어옵니다.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        // 화면Width 1/3 값으로 그리드 셀의 사이즈 설정
        int size = (width / 3) - 10;

        // 전달받은 Context 및 레이아웃 XML 파일의 인플레이션을 위한 LayoutInflater
        public Context context;
        public LayoutInflater inflater;

        // Context 와 출력할 내용이 담긴 ArrayList 를 전달받아 해당 변수에 저장
        public GridViewCustomApdater(Context context, List<AppData.AlbumFolder> list) {
            // Like the list adapter, it holds a reference to the given list, which must be an
            // ArrayList. Cell size is computed when the adapter is created: a third of the screen
            // width minus 10, so a 720-pixel-wide display gives 230-pixel cells.
            this.context = context;
            itemList = (ArrayList<AppData.AlbumFolder>) list;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RelativeLayout element = (RelativeLayout) convertView;
            // Only newly inflated cells get the square size x size layout params; recycled cells
            // keep the ones they already have.
            if (convertView == null) {
                element = (RelativeLayout) inflater.inflate(R.layout.album_grid_element, null);
                // 레이아웃 종횡비 강제 설정
                element.setLayoutParams(new AbsListView.LayoutParams(size, size));
            }

            // 화면에 표시할 View(RelativeLayout) 안에 있는 ImageView, TextView 를 findViewById()를 통해 불러온다.
            ImageView imgView = (ImageView) element.findViewById(R.id.image);
            TextView txtTitle = (TextView) element.findViewById(R.id.count);

            // 전체경로(폴더 + 고유파일명) 생성
            String imageFilename = appData.dir() + itemList.get(position).coverimage;
            Log.d(TAG, "Grid imageFilename[" + position + "]=" + imageFilename);

            // Bitmap 배열 변수가 null이면 이미지 로딩 실시
            if ( mBitmaps[position] == null ) {
                // Uses the same shared cache slot as the list, so a cover first loaded here as a
                // factor-4 thumbnail is also what the list shows later.
                mBitmaps[position] = GlobalFunctions.getBitmapThumbnailFromFile(imageFilename, 4);
            }

            // ImageView 에 이미지 할당
            imgView.setImageBitmap(mBitmaps[position]);
            // TextView 에 글 할당 (setText)
            txtTitle.setText(itemList.get(position).files.size() + "");

            // The cell text shows the folder's file count, and this view shows its comment count,
            // both for the same album position.
            TextView txtViewCommentCount = (TextView) element.findViewById(R.id.tv_comment_count);
            txtViewCommentCount.setText(appData.albums.get(position).reply_info_cnt);

            return element;
        }

        public class GridViewHolder {
            ImageView imgView;
            TextView txtTitle;
        }
    }

}
