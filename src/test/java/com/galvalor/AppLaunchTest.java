package com.galvalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galvalor.album.ais00000002604.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Checkout, start of an app's cover, store previews and the http threads, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
	static final String AIS = "00000002604";
	static final String COVER = "com.galvalor.common.CoverActivity";

	Activity activity;

	@Before
	public void setUp() {
		TestServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the main looper (and its clock) until the next activity starts or 10 s pass. */
	private Intent nextStarted() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent it = shadowOf(activity).getNextStartedActivity();
			if (it != null)
				return it;
			Thread.sleep(50);
		}
		return null;
	}

	private String[][] checkout(GlobalFunctions.DownloadFiles task) throws InterruptedException {
		final String[][] got = new String[2][];
		task.setOnPostExecuter(new GlobalFunctions.DownloadFiles.OnPostExecuter() {
			@Override
			public void onSuccess(String... a) { got[0] = a; }
			@Override
			public void onFailure(String... a) { got[1] = a; }
		});
		for (int i = 0; i < 200 && got[0] == null && got[1] == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return got;
	}

	private static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GlobalFunctions.CopyStream(is, bos);
		is.close();
		return bos.toByteArray();
	}

	@Test
	public void viewerCheckoutThenStartApplicationUnpacksAndOpensTheCover() throws Exception {
		String[][] got = checkout(GlobalFunctions.runAppCheckout(activity, new AppCheckout(AIS, "1")));
		assertNotNull(got[0]);
		File local = new File(got[0][0]);
		assertEquals(new File(GlobalOptions.StorageDir2(), "." + AIS + "/appcheckout.xml"), local);
		assertTrue(new File(got[0][1]).renameTo(local));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong("AppCheckoutTimeout_ais_" + AIS, 0) > 0);
		AppCheckout co = new AppCheckout(local);
		assertEquals("1", co.dataversion);

		GlobalOptions.selected_ais = "";
		GlobalFunctions.StartApplication(activity, co);
		Intent it = nextStarted();
		assertEquals(COVER, it.getComponent().getClassName());
		assertEquals(AIS, GlobalOptions.selected_ais);
		assertEquals("", GlobalOptions.selected_ais_previewpath);
		assertFalse(activity.isFinishing());
		// the package holds each image plain and as an AES copy without extension
		File dir = local.getParentFile();
		assertEquals("album", new AppData().setting_template);
		byte[] plain = readAll(new FileInputStream(new File(dir, "icon.png")));
		assertArrayEquals(plain, readAll(GlobalFunctions.aesDecode(GlobalOptions.aeskey, dir + "/icon")));
		assertNull(GlobalFunctions.aesDecode(GlobalOptions.aeskey, dir + "/icon.png"));
	}

	@Test
	public void launcherCheckoutFailsOnADeadServerAndItsStartFinishesTheCaller() throws Exception {
		AppCheckoutNew embedded = new AppCheckoutNew(activity, R.raw.class.getField("appcheckout").getInt(null));
		assertEquals(AIS, embedded.ais);
		assertEquals("1", embedded.embed);
		assertEquals("", new AppCheckoutNew(new File("/no/such/appcheckout.xml")).ais);

		ServerSocket s = new ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		GlobalOptions.setServer("http://127.0.0.1:" + closed);
		String[][] got = checkout(GlobalFunctions.runAppCheckout(activity, embedded, 0));
		assertNull(got[0]);
		assertEquals("error", got[1][2]);

		GlobalFunctions.StartApplication(activity, embedded, 1000);
		Intent it = nextStarted();
		assertEquals(COVER, it.getComponent().getClassName());
		assertFalse(it.hasExtra("timeout"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storePreviewNeedsTheCertificate() throws Exception {
		String ais = "00000002605";
		GlobalFunctions.loadPreviewApplication(activity, ais, "1.0", android.R.string.ok, true);
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());

		new File(GlobalOptions.StorageDir2(), ".apkdrm").mkdirs();
		FileOutputStream fos = new FileOutputStream(new File(GlobalOptions.StorageDir2(), ".apkdrm/ais" + ais));
		fos.write("cert".getBytes());
		fos.close();
		GlobalFunctions.loadPreviewApplication(activity, ais, "1.0", android.R.string.ok, true);
		Intent it = nextStarted();
		assertEquals(COVER, it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("noticeflag", false));
		assertEquals(ais, GlobalOptions.selected_ais);
		assertEquals("photo", new AppData().setting_template);
	}

	@Test
	public void commentCountAndAdCheckThreads() throws Exception {
		TextView count = new TextView(activity);
		Thread t = GlobalFunctions.httpReqAppCommentList(activity, AIS, "0", count, R.style.CustomHourGlass);
		t.start();
		t.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", count.getText().toString());

		TextView badge = new TextView(activity);
		t = GlobalFunctions.httpReqAppCommentList(activity, AIS, "9", badge, R.style.CustomHourGlass, android.R.drawable.star_on);
		t.start();
		t.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(badge.getBackground());

		t = GlobalFunctions.httpADCheckThread(activity, R.style.CustomHourGlass, "google");
		t.start();
		t.join(10000);
		Intent it = nextStarted();
		assertEquals("com.galvalor.video.ActADview", it.getComponent().getClassName());
		assertTrue(it.getStringExtra("adurl").contains("%d"));
		assertEquals("google", it.getStringExtra("return_store"));
	}
}
