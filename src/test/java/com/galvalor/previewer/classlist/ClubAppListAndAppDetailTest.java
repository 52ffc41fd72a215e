/*
 * Parses replies fetched with GlobalFunctions.getData from the GlobalOptions addresses into
 * ClubAppList and AppDetail, checking paging codes, prices and the defaults for fields the reply
 * leaves out. TestServer.start runs before each test, and the application context is the only
 * state kept between them.
 */
package com.galvalor.previewer.classlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.TestServer;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClubAppListAndAppDetailTest {
	private Context c;

	@Before
	public void server() {
		TestServer.start();
		c = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the first item whose ais matches and fails the test rather than returning null.
	 */
	private ClubAppList.Item find(ClubAppList list, String ais) {
		for (ClubAppList.Item item : list.data)
			if (item.ais.equals(ais))
				return item;
		throw new AssertionError("no " + ais);
	}

	@Test
	public void clubListsPageAndCutTheWonPrice() {
		// "00" at [5,7) means more pages follow: ActAppClub then asks for the next page
		ClubAppList first = new ClubAppList(GlobalFunctions.getData(GlobalOptions.clubpopular + "/1/5", "", c));
		assertEquals("00", first.getmerrorcode().substring(5, 7));
		assertEquals(5, first.data.size());
		ClubAppList last = new ClubAppList(GlobalFunctions.getData(GlobalOptions.clubpopular + "/2/5", "", c));
		// Seven rows in all, five on page 1 and two on page 2, so page 2 carries the last-page
		// flag.
		assertEquals("01", last.getmerrorcode().substring(5, 7));
		assertEquals(2, last.data.size());

		ClubAppList all = new ClubAppList(GlobalFunctions.getData(GlobalOptions.clublastest + "/1/20", "", c));
		// unitprice is compared as a plain digit string with no separators, and a free app reads
		// "0".
		assertEquals("2000", find(all, "00000002608").unitprice);
		assertEquals("0", find(all, "00000002604").unitprice);

		// no reply: no rows, and a code that is 7 long and means "no more pages"
		ClubAppList none = new ClubAppList("");
		assertEquals(0, none.data.size());
		assertTrue(!none.getmerrorcode().substring(5, 7).equals("00"));
	}

	@Test
	public void appDetailsDefaultWhatIsMissing() {
		// no screenshots leave the array null (ActAppDetail toasts "no screenshot"); absent tags
		// are never null where the screen compares them
		AppDetail bare = new AppDetail("<response><app_details><ais>1</ais><market_reg_info><screenshots/></market_reg_info>"
				+ "<platforms><item><apk_url/></item></platforms></app_details></response>");
		assertNull(bare.item.market_reg_info_screenshots);
		assertEquals("0", bare.item.purchase);
		assertEquals("0", bare.item.custom_app);
		assertEquals("0", bare.item.sns_twitter_active);
		// A platform item with an empty apk_url gives a null market_code but an empty market_url.
		assertNull(bare.item.pdata.get(0).market_code);
		assertEquals("", bare.item.pdata.get(0).market_url);
		// An empty reply still builds an item, with an empty app_name.
		assertEquals("", new AppDetail("").item.app_name);
	}
}
