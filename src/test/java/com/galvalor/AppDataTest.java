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
		return load("<setting><ais>" + AIS + "</ais><template>cartoon</template></setting>");
	}

	private AppData load(String body) throws Exception {
		GlobalOptions.selected_ais = AIS;
		GlobalOptions.selected_ais_previewpath = "";
		File dir = new File(GlobalOptions.StorageDir2(), "." + AIS);
		dir.mkdirs();
		FileOutputStream fos = new FileOutputStream(new File(dir, "appdata.xml"));
		fos.write(("<appdata>" + body + "</appdata>").getBytes("UTF-8"));
		fos.close();
		return new AppData();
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

	@Test
	public void anAlbumWithoutFilesIsKeptAndTheSectionsAfterItAreRead() throws Exception {
		AppData d = load("<album><item><title>Empty</title></item><item><title>Trip</title><list><src>a.jpg</src></list></item></album><iap><flag>1</flag></iap>");
		assertEquals(2, d.albums.size());
		assertEquals("thumb_a.jpg", d.albums.get(1).coverimage);
		assertEquals("1", d.iap_flag);
	}
}
