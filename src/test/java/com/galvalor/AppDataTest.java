package com.galvalor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

	static final String AIS = "00000002604";

	private AppData load() throws Exception {
		GlobalOptions.selected_ais = AIS;
		GlobalOptions.selected_ais_previewpath = "";
		File dir = new File(GlobalOptions.StorageDir2(), "." + AIS);
		dir.mkdirs();
		FileOutputStream fos = new FileOutputStream(new File(dir, "appdata.xml"));
		fos.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><appdata><setting><ais>" + AIS + "</ais><template>Album</template>"
				+ "<skin>1</skin><adflag>0</adflag><apk_key/></setting><icon><image>icon.png</image></icon>"
				+ "<cover><title>Sample Album</title><subtitle/><cover_image>cover.jpg</cover_image><author>tester</author></cover>"
				+ "<sns><twitter><active>1</active><value>bindapp</value></twitter></sns>"
				+ "<album><item><title>Trip</title><theme/><list><src>a1.jpg</src><caption>Sea</caption><share>1</share>"
				+ "<mediatype>IMG</mediatype><url/><date/><size/><uid>1</uid></list></item></album></appdata>").getBytes("UTF-8"));
		fos.close();
		return new AppData();
	}

	@Test
	public void readsAppdataOfTheSelectedApp() throws Exception {
		AppData d = load();
		assertEquals(GlobalOptions.StorageDir2() + "/." + AIS + "/", d.dir());
		assertEquals("album", d.setting_template);
		assertEquals("false", d.setting_adflag);
		assertEquals("Sample Album", d.cover_title);
		assertEquals("cover.jpg", d.cover_image);
		assertEquals("bindapp", d.sns_twitter);
		assertEquals(1, d.albums.size());
		AppData.AlbumFile f = d.albums.get(0).files.get(0);
		assertEquals("a1.jpg", f.name);
		assertEquals("thumb_a1.jpg", d.albums.get(0).coverimage);
		assertEquals("image", f.mediatype);
		assertEquals("on", f.share);
	}

	@Test
	public void bookmarksRoundTripAndAnEmptyFileHoldsNone() throws Exception {
		AppData d = load();
		d.bookmarks.add(":3");
		d.bookmarks.add(":7");
		d.writeBookmarInfoToFile("bookmarks");
		assertEquals(2, d.readBookmarkInfoFromFile("bookmarks"));
		assertEquals(":7", d.bookmarks.get(1));
		// the last bookmark deleted: the file is empty and no phantom "" entry comes back
		d.bookmarks.clear();
		d.writeBookmarInfoToFile("bookmarks");
		assertEquals(0, d.readBookmarkInfoFromFile("bookmarks"));
		assertEquals(0, d.bookmarks.size());
	}
}
