package com.android.iabin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void metaDataIsReadFromThePluginsEntryAndFromTheCallingStoresOwn() {
		Context app = RuntimeEnvironment.getApplication();
		Bundle licence = util.getBundleFromMetaData(app, app.getPackageName(), "com.android.iabin.plugin", "IABINLICENSE");
		assertEquals("", licence.getString("KEY"));
		assertEquals("test", licence.getString("STORE"));

		Activity store = Robolectric.buildActivity(test.class).get();
		assertEquals("Sample Item:unpurchased:ok", util.getBundleFromMetaData(store, "IABINQUERY").getString("item01"));
		assertEquals(0, util.getBundleFromMetaData(store, "IABINITEMS").size());
		assertNull(util.getBundleFromMetaData(store, "IABINLICENSE"));
	}

	@Test
	public void setConfigFillsRFromTheRawResourceAndKeepsItWithoutOne() {
		Context app = RuntimeEnvironment.getApplication();
		R.string.launcherActivity = "other";
		R.set.delayOnFinish = 1;
		R.set.delayOnError = 2;
		R.stringarray.adlinks.add("http://localhost/ad");

		util.setConfig(app, R.class, "nosuchraw");
		assertEquals(1, R.set.delayOnFinish);

		util.setConfig(app, R.class, "iabinplugin");
		assertEquals("com.android.launcher", R.string.launcherActivity);
		assertEquals(500, R.set.delayOnFinish);
		assertEquals(5000, R.set.delayOnError);
		assertTrue(R.stringarray.adlinks.isEmpty());
	}
}
