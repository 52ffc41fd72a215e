/*
 * Reader settings dialog: it reads the reader view's Properties to preselect the mode, page-turn,
 * font-size and line-spacing radio buttons, the font face label and the color swatch, then writes
 * each user change back as a property and pushes the whole set through mReaderView.setSettings.
 * The constructor checks the buttons first and only then calls addhook, so the preselection fires
 * no listener and writes nothing. Font face is picked from a single-choice AlertDialog, and font
 * color from a cached list dialog backed by ColorAdapter over m_orders. Day/night switching swaps
 * background, font colors and backlight between the active keys and per-mode saved keys.
 */
package com.galvalor.book;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.album.ais00000002604.R;

import java.util.ArrayList;

public class SettingCustomDlg extends BaseDialog{
	AppData mAppData;
	BookActivity mCoolReader;
	ReaderView mReaderView;
	View mPanel;
	private LayoutInflater mInflater;
	private RadioGroup rg_mode;
	private RadioGroup rg_page;
	private RadioGroup rg_fontsize;
	private RadioGroup rg_lineheight;
	private RadioGroup rg_fontcolor;
	AlertDialog colordlg;

	private TextView tv_Fontface;
	private TextView tv_Color;
	String[] mFontFaces;
	
	
	/**
	 * Base font sizes; each gets FONTSIZE_ADD_XHDPI added on screens of 320 dpi or more, so middle
	 * becomes 30 + 18 = 48 there.
	 */
	final int FONTSIZE_BIG = 34;
	final int FONTSIZE_MIDDLE = 30;
	final int FONTSIZE_SMALL = 24;
	final int FONTSIZE_ADD_XHDPI = 18;
	/**
	 * Either 0 or FONTSIZE_ADD_XHDPI, set once in the constructor; both the preselection
	 * thresholds and the font-size listener add it, so what is written and what is read back use
	 * the same scale.
	 */
	private int mFontSizeAdd = 0;
	
	/**
	 * Values written to crengine.interline.space; the constructor matches them exactly, so any
	 * other stored value preselects the narrow button.
	 */
	final int FONT_INTERLINE_NARROW = 100;
	final int FONT_INTERLINE_MIDDLE = 120;
	final int FONT_INTERLINE_WIDE = 140;
	
	static final int FONT_ALERT_DIALOG_ID = 0;
	/**
	 * Index of the stored font face in mFontFaces, used as the checked item of the face chooser;
	 * it stays 0 when no face matches.
	 */
	int mFontIdx = 0;
	SettingCustomDlg mThis;
	/**
	 * Filled by createColorListView; the adapter and the item click handler both index this list,
	 * so a list position maps straight to its ColorVal.
	 */
	ArrayList<ColorVal> m_orders = new ArrayList<ColorVal>();
	
	/**
	 * Pairs a display name with a color resource id, not an ARGB value; callers resolve it through
	 * getResources().getColor.
	 */
	class ColorVal {
		private String colorkey;
		private int colorvalue;
		
		public ColorVal(String _colorkey, int _colorvalue) {
			colorkey = _colorkey;
			colorvalue = _colorvalue;
		}
		
		public String getcolorkey() {
			return colorkey;
		}
		
		public int getcolorvalue() {
			return colorvalue;
		}
	}
	
	private class ColorAdapter extends ArrayAdapter<ColorVal> {
		private ArrayList<ColorVal> items;
		
		public ColorAdapter(Context context, int textViewResourceId, 
				ArrayList<ColorVal> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = 
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.book_row_item_colors, null);
			}
			
			ColorVal c = items.get(position);
			Log.d("cr3", String.format("[idx=%d] color(%s) val(%d)", position, c.getcolorkey(), c.getcolorvalue()));
			
			if (c != null) {
				TextView tt = (TextView) v.findViewById(R.id.tv_title);
				TextView bt = (TextView) v.findViewById(R.id.tv_colorbg);
				if (tt != null) {
					tt.setText(c.getcolorkey());
					Log.d("cr3", String.format("[idx=%d] after : color(%s) val(%d)", position, c.getcolorkey(), c.getcolorvalue()));
				}
				if (bt != null) {
					// Turns the stored resource id into the actual color before painting the
					// swatch.
					bt.setBackgroundColor(mCoolReader.getResources().getColor(c.getcolorvalue()));
				}
			}
			return v;
		}
	}
	
	public SettingCustomDlg(final BookActivity activity, ReaderView rv, String[] fontFaces, final AppData appData) {
		super(activity, 0, 0, false, appData);
		setTitle(null);
		this.mThis = this;
		
		mInflater = LayoutInflater.from(getContext());
		mCoolReader = activity;
		mReaderView = rv;
		mAppData = appData;
		mFontFaces = fontFaces;
		
		View frame = mInflater.inflate(R.layout.book_settingcustomdlg, null);
		Button btnBack = (Button) frame.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				dismiss();
			}
		});

		rg_mode = (RadioGroup) frame.findViewById(R.id.gp_mode);
		rg_page = (RadioGroup) frame.findViewById(R.id.gp_page);
		rg_fontsize = (RadioGroup) frame.findViewById(R.id.gp_fontsize);
		rg_lineheight = (RadioGroup) frame.findViewById(R.id.gp_lineheight);
		
		// All reads below come from this one Properties snapshot; nothing is written until a
		// listener fires.
		Properties settings = mReaderView.getSettings();
		String st;
		boolean bst;
		
		bst = settings.getBool("crengine.night.mode", false);
		if(bst) {
			((RadioButton) frame.findViewById(R.id.rb_night)).setChecked(true);
		} else {
			((RadioButton) frame.findViewById(R.id.rb_day)).setChecked(true);
		}
        
		tv_Fontface = (TextView) frame.findViewById(R.id.tv_font);
		st = settings.getProperty("font.face.default");
		// Compares the stored face with each offered face; with no match the label keeps its
		// layout text and mFontIdx stays 0.
		for (int i = 0; i < mFontFaces.length; i++) {
			Log.d("cr3", String.format("[fontface] (%s)(%s)", st, mFontFaces[i]));
			if(st.equals(mFontFaces[i])) {
				tv_Fontface.setText(String.format("%s  >", st));
				mFontIdx = i;
				break;
			}
		}
		
		tv_Color = (TextView) frame.findViewById(R.id.tv_color);
		// A missing font color gives 0, which paints the swatch fully transparent.
		int i = settings.getColor("font.color.default", 0);
		Log.d("cr3", "tv_Color.setBgColor="+i);
		tv_Color.setBackgroundColor(i);

		// 1 = page flip, 2 = slide
		i = settings.getInt("crengine.page.animation", 1);
		// Only the value 1 selects the book button; any other value shows slide.
		if(i == 1) {
			((RadioButton) frame.findViewById(R.id.rb_book)).setChecked(true);
		} else {
			((RadioButton) frame.findViewById(R.id.rb_slide)).setChecked(true);
		}
		        
		int defsize = 0, fontsize = 0;
		((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();    
		mCoolReader.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int vdensity = dm.densityDpi;
		
		// larger fonts on xhdpi screens and above
		if (vdensity >= 320) {
			// densityDpi of 320 is the xhdpi bucket; lower densities keep the add-on at 0.
			mFontSizeAdd = FONTSIZE_ADD_XHDPI;
		}
		// Default used when no font size is stored, so a fresh install preselects middle.
		defsize = FONTSIZE_MIDDLE+mFontSizeAdd;
		
		fontsize = settings.getInt("crengine.font.size", defsize);
		Log.d("debug", "Display density="+vdensity+" fontsize="+fontsize);
		// Thresholds are inclusive lower bounds; without the add-on, 34 or more is large, 30 to 33
		// middle and anything else small, so a stored 28 shows small and on xhdpi a stored 50
		// (below 52) shows middle.
		if (fontsize >= (FONTSIZE_BIG+mFontSizeAdd)) {
			((RadioButton)frame.findViewById(R.id.rb_large)).setChecked(true);
		} else if (fontsize >= (FONTSIZE_MIDDLE+mFontSizeAdd)) {
			((RadioButton)frame.findViewById(R.id.rb_middle)).setChecked(true);
		} else {
			((RadioButton)frame.findViewById(R.id.rb_small)).setChecked(true);
		}
		
		i = settings.getInt("crengine.interline.space", FONT_INTERLINE_MIDDLE);
		if(i == FONT_INTERLINE_WIDE) {
			((RadioButton) frame.findViewById(R.id.rb_wide)).setChecked(true);
		} else if (i == FONT_INTERLINE_MIDDLE) {
			((RadioButton) frame.findViewById(R.id.rb_mid)).setChecked(true);
		} else {
			((RadioButton) frame.findViewById(R.id.rb_narrow)).setChecked(true);
		}

		setView(frame);
		
		// Listeners are attached only after every button is checked, so the initial setChecked
		// calls do not rewrite the settings.
		addhook();
	}
	
	/**
	 * Each radio listener takes a fresh settings object, changes one property and hands the whole
	 * set back to the reader view; a checked id no case knows throws IllegalArgumentException.
	 */
	private void addhook() {
		rg_fontsize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group,int checkedId){
				Properties settings = mReaderView.getSettings();
				String fontsize = null;
				switch(checkedId){
					case R.id.rb_small:
						// Sizes are stored as decimal strings, e.g. small on xhdpi gives "42".
						fontsize = String.format("%d", FONTSIZE_SMALL+mFontSizeAdd);
						break;
					case R.id.rb_middle:
						fontsize = String.format("%d", FONTSIZE_MIDDLE+mFontSizeAdd);
						break;
					case R.id.rb_large:
						fontsize = String.format("%d", FONTSIZE_BIG+mFontSizeAdd);
						break;
					default:
						throw new IllegalArgumentException("Unknown id: " + checkedId);
				}
				settings.setProperty("crengine.font.size", fontsize);
				Log.d("debug", "PROP_FONT_SIZE="+fontsize);
				mReaderView.setSettings(settings, null);
			}
		});
		
		// Both buttons lead to the same toggle, which flips the stored flag rather than setting it
		// from the button, so the displayed button and the stored mode agree only while each
		// change is a real switch between the two.
		rg_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group,int checkedId){
				switch(checkedId){
					case R.id.rb_day:
					case R.id.rb_night:
						Properties settings = mReaderView.getSettings();
						toggleDayNightMode(settings);
						mReaderView.setSettings(settings, null);
						break;
					default:
						throw new IllegalArgumentException("Unknown id: " + checkedId);
				}
			}
		});

		rg_page.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group,int checkedId){
				Properties settings = mReaderView.getSettings();
				switch(checkedId){
				case R.id.rb_book:
					// Stores 1 for book and 2 for slide, the same codes the constructor reads
					// back.
					settings.setProperty("crengine.page.animation", String.format("%d", 1));
					break;
				case R.id.rb_slide:
					settings.setProperty("crengine.page.animation", String.format("%d", 2));
					break;
					default:
						throw new IllegalArgumentException("Unknown id: " + checkedId);
				}
				mReaderView.setSettings(settings, null);
			}
		});
		
		rg_lineheight.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group,int checkedId){
				Properties settings = mReaderView.getSettings();
				switch(checkedId){
				case R.id.rb_narrow:
					settings.setProperty("crengine.interline.space", String.format("%d", FONT_INTERLINE_NARROW));
					break;
				case R.id.rb_mid:
					settings.setProperty("crengine.interline.space", String.format("%d", FONT_INTERLINE_MIDDLE));
					break;
				case R.id.rb_wide:
					settings.setProperty("crengine.interline.space", String.format("%d", FONT_INTERLINE_WIDE));
					break;
					default:
						throw new IllegalArgumentException("Unknown id: " + checkedId);
				}
				mReaderView.setSettings(settings, null);
			}
		});
		
		tv_Fontface.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Built afresh on every tap, opening with mFontIdx checked; choosing an entry
				// saves the face, updates the label and closes the chooser.
				AlertDialog dlg = new AlertDialog.Builder(mCoolReader)
				.setIcon(R.drawable.icon)
				.setTitle(mCoolReader.getResources().getString(R.string.options_font_face))
				.setSingleChoiceItems(mFontFaces, mFontIdx, new android.content.DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						Log.d("cr3", "[selected] idx = "+ which);
						Properties settings = mReaderView.getSettings();
						settings.setProperty("font.face.default", mFontFaces[which]);
						mReaderView.setSettings(settings, null);
						tv_Fontface.setText(String.format("%s  >", mFontFaces[which]));
						dialog.dismiss();
					} }).setNegativeButton(mCoolReader.getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							dialog.dismiss();
						}
					}).create();
				dlg.show();
			}
			
		});
		
		tv_Color.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Built on the first tap only and then reused; building it once means
				// createColorListView runs once and m_orders is filled a single time with the
				// sixteen colors.
				if(colordlg == null) {
					colordlg = new AlertDialog.Builder(mCoolReader)
					.setIcon(R.drawable.icon)
					.setTitle(mCoolReader.getResources().getString(R.string.options_font_color))
					.setView(createColorListView())
					.setNegativeButton("O K", new android.content.DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							// Button closes the dialog without changing the color; the choice is
							// already applied on item tap.
							colordlg.dismiss();
						}
					}).create();
				}
				colordlg.show();
			}
			
		});
			
		
	}
	
	/**
	 * Builds a white LinearLayout holding a ListView of the sixteen named colors, each row showing
	 * a name and a swatch.
	 */
	private View createColorListView() {
		
		LinearLayout ll = new LinearLayout(mCoolReader);
		ll.setBackgroundColor(mCoolReader.getResources().getColor(R.color.white));
		ListView lv = new ListView(mCoolReader);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Properties settings = mReaderView.getSettings();
				// Resolves the entry's resource id to its color, stores it as the default font
				// color and paints the swatch with the same value so the label matches the
				// setting.
				settings.setColor("font.color.default", mCoolReader.getResources().getColor(m_orders.get(position).getcolorvalue()));
				mReaderView.setSettings(settings, null);
				tv_Color.setBackgroundColor(mCoolReader.getResources().getColor(m_orders.get(position).getcolorvalue()));
				
				// colordlg is non-null here because this list is only ever shown inside that
				// dialog.
				colordlg.dismiss();
			}
			
		});
		// A zero cache hint is transparent, so the list does not draw its default background over
		// the white layout while scrolling.
		lv.setCacheColorHint(0);

		// trim removes the alignment padding; insertion order is the order shown in the list.
		m_orders.add(new ColorVal("black      ".trim(), R.color.black));
		m_orders.add(new ColorVal("lightblack ".trim(), R.color.lightblack));
		m_orders.add(new ColorVal("darkgray   ".trim(), R.color.darkgray));
		m_orders.add(new ColorVal("gray       ".trim(), R.color.gray));
		m_orders.add(new ColorVal("lightgray  ".trim(), R.color.lightgray));
		m_orders.add(new ColorVal("white      ".trim(), R.color.white));
		m_orders.add(new ColorVal("red        ".trim(), R.color.red));
		m_orders.add(new ColorVal("orange     ".trim(), R.color.orange));
		m_orders.add(new ColorVal("yellow     ".trim(), R.color.yellow));
		m_orders.add(new ColorVal("yellowgreen".trim(), R.color.yellowgreen));
		m_orders.add(new ColorVal("green      ".trim(), R.color.green));
		m_orders.add(new ColorVal("sky        ".trim(), R.color.sky));
		m_orders.add(new ColorVal("blue       ".trim(), R.color.blue));
		m_orders.add(new ColorVal("navy       ".trim(), R.color.navy));
		m_orders.add(new ColorVal("pink       ".trim(), R.color.pink));
		m_orders.add(new ColorVal("purple     ".trim(), R.color.purple));
		ColorAdapter m_adapter = new ColorAdapter(getContext(), R.layout.book_row_item_colors, m_orders);
		lv.setAdapter(m_adapter);
	
		ll.addView(lv);
		
		return ll;
	}
	
	/**
	 * Saves the current look into the slots of the mode being left, flips the flag, then loads the
	 * slots of the mode being entered; leaving day, for example, copies font.color.default into
	 * font.color.day and then loads font.color.night, or 0xFFFFFF if night was never saved.
	 */
	private void toggleDayNightMode(Properties mProperties) {
		boolean nightMode = mProperties.getBool("crengine.night.mode", false);
		saveColor(mProperties, nightMode);
		nightMode = !nightMode;
		restoreColor(mProperties, nightMode);
		mProperties.setBool("crengine.night.mode", nightMode);
	}
	
	/**
	 * dayNight true means the values are stored under the .night keys, false under the .day keys;
	 * the defaults apply only when the active key is missing.
	 */
	private void saveColor(Properties mProperties, boolean dayNight) {
		if ( dayNight ) {
			// NIGHT
			mProperties.setProperty("background.image.night", mProperties.getProperty("background.image", "(NONE)"));
			mProperties.setColor("background.color.night", mProperties.getColor("background.color.default", 0x000000));
			mProperties.setColor("font.color.night", mProperties.getColor("font.color.default", 0xFFFFFF));
			mProperties.setColor("crengine.page.header.font.color.night", mProperties.getColor("crengine.page.header.font.color", 0xFFFFFF));
			// A missing active backlight is saved as -1.
			mProperties.setInt("app.screen.backlight.night", mProperties.getInt("app.screen.backlight", -1));
		} else {
			// DAY
			mProperties.setProperty("background.image.day", mProperties.getProperty("background.image", "(NONE)"));
			mProperties.setColor("background.color.day", mProperties.getColor("background.color.default", 0xFFFFFF));
			mProperties.setColor("font.color.day", mProperties.getColor("font.color.default", 0x000000));
			mProperties.setColor("crengine.page.header.font.color.day", mProperties.getColor("crengine.page.header.font.color", 0x000000));
			mProperties.setInt("app.screen.backlight.day", mProperties.getInt("app.screen.backlight", -1));
		}
	}

	/**
	 * Copies a mode's saved slots into the active keys; a mode never saved falls back to black
	 * background, white text and backlight 70 for night, or white background, black text and
	 * backlight 80 for day.
	 */
	private void restoreColor(Properties mProperties, boolean dayNight) {
		if ( dayNight ) {
			// NIGHT
			mProperties.setProperty("background.image", mProperties.getProperty("background.image.night", "(NONE)"));
			mProperties.setColor("background.color.default", mProperties.getColor("background.color.night", 0x000000));
			mProperties.setColor("font.color.default", mProperties.getColor("font.color.night", 0xFFFFFF));
			mProperties.setColor("crengine.page.header.font.color", mProperties.getColor("crengine.page.header.font.color.night", 0xFFFFFF));
			mProperties.setInt("app.screen.backlight", mProperties.getInt("app.screen.backlight.night", 70));
		} else {
			// DAY
			mProperties.setProperty("background.image", mProperties.getProperty("background.image.day", "(NONE)"));
			mProperties.setColor("background.color.default", mProperties.getColor("background.color.day", 0xFFFFFF));
			mProperties.setColor("font.color.default", mProperties.getColor("font.color.day", 0x000000));
			mProperties.setColor("crengine.page.header.font.color", mProperties.getColor("crengine.page.header.font.color.day", 0x000000));
			mProperties.setInt("app.screen.backlight", mProperties.getInt("app.screen.backlight.day", 80));
		}
	}
}
