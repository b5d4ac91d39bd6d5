/*
 * Robolectric tests that drive the game with EngineRun scripts against a local PromotionServer.
 * They check which promotion screen opens, the page its web view loads, the store link Install
 * starts, and that closing leaves no screen open. Each test stops the engine run and the server in
 * finally, so a failed assertion still frees both.
 */
package com.evvevia.android_ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.cyrodor.android.novel.ConfigStore;
import com.evvevia.android.Hoshinono.EngineRun;
import com.evvevia.android_ex.promotion.NewProductInfoMode;
import com.evvevia.android_ex.promotion.ProductInfoMode;
import com.evvevia.android_ex.promotion.ProductListMode;
import com.evvevia.android_ex.promotion.PromotionWorker;
import com.evvevia.android_ex.ui.ExDialogWorker;
import com.evvevia.android_ex.ui.WebviewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.PromotionServer;

/** The publisher's screens the game opens (states 111, 112, the reward page's web dialog) and the way back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtensionScreensTest {
	/**
	 * Prefix of every page checked here; a page is named by appending a work name, with ?new=1 for
	 * the new-work popup, or index.html.
	 */
	static final String LIST = "http://127.0.0.1:8111/list/";

	/** Waits until the open screen's page is url. */
	static void assertPage(final EngineRun run, final String url) {
		// The wait's own result is dropped; the assertEquals after it is what fails, showing the
		// last URL loaded, when the page never arrives.
		EngineRun.await(new EngineRun.Condition() {
			public boolean holds() {
				// Fails with a ClassCastException if the top screen is not an ExDialogWorker.
				return url.equals(shadowOf(((ExDialogWorker) run.top()).webView).getLastLoadedUrl());
			}
		}, 10000);
		assertEquals(url, shadowOf(((ExDialogWorker) run.top()).webView).getLastLoadedUrl());
	}

	static String storeLink(Activity screen) {
		// Robolectric hands out each started intent once, so a second call for the same screen
		// sees the next intent or null.
		return shadowOf(screen).getNextStartedActivity().getDataString();
	}

	@Test
	public void newWorkPopupAtBootAndItsRules() throws Exception {
		// The first name is the newest work, so the popup later loads Sample3.
		PromotionServer server = PromotionServer.start(new String[] {"Sample3", "Sample2"});
		EngineRun run = EngineRun.start();
		try {
			assertTrue(run.awaitCycle(11, 60000));
			// Consumes the started-activity queue, so the Install link checked later is the first
			// intent after this point.
			assertNull("no game started yet: no popup", shadowOf(run.activity).getNextStartedActivity());
			// a first game sets _MGMS; at the next start the popup asks the server for the newest work
			run.playAll("tap 160 226, tap 210 372, tap 210 372, tap 210 372, tap 210 372, tap 160 372, wait 23, restart, open");
			assertEquals(111, run.loop.getCycle());
			Activity popup = run.top();
			assertTrue(popup instanceof NewProductInfoMode);
			assertPage(run, LIST + "Sample3?new=1");
			run.play("press Install");
			assertEquals("market://details?id=com.evvevia.android.Sample3", storeLink(popup));
			// Close: back to where the boot was going (quick boot: the page)
			run.playAll("press Close, wait 23");
			assertTrue(run.screens.isEmpty());

			// the worker's rules, as each boot asks them: shown fewer than three times, not installed, a name
			String url = ConfigStore.get("web_new");
			assertTrue(new PromotionWorker(ExDialogWorker.rewardSdk).isAllowed(url));
			// A count of 3 makes the shown-fewer-than-three rule fail for Sample3.
			ExDialogWorker.savePrefInt(run.activity, "Sample3", 3);
			assertFalse("shown three times", new PromotionWorker(ExDialogWorker.rewardSdk).isAllowed(url));
			// Put first, Sample4 becomes the newest work, so installing its package alone makes
			// the check fail.
			server.works.add(0, "Sample4");
			PackageInfo installed = new PackageInfo();
			installed.packageName = "com.evvevia.android.Sample4";
			shadowOf(run.activity.getPackageManager()).installPackage(installed);
			assertFalse("installed", new PromotionWorker(ExDialogWorker.rewardSdk).isAllowed(url));
			// With no works left the server answers 404, which the worker treats as not allowed.
			server.works.clear();
			assertFalse("server error (404)", new PromotionWorker(ExDialogWorker.rewardSdk).isAllowed(url));
		} finally {
			run.stop();
			server.stop();
		}
	}

	@Test
	public void productListPageAndWebPageDialogReturnToTheTitle() throws Exception {
		PromotionServer server = PromotionServer.start(new String[] {"Sample3", "Sample2"});
		EngineRun run = EngineRun.start();
		try {
			assertTrue(run.awaitCycle(11, 60000));
			// the title's Shop button (state 112)
			run.playAll("tap 40 443, open");
			Activity list = run.top();
			assertTrue(list instanceof ProductListMode);
			assertPage(run, LIST + "index.html");
			// Plays the list page calling its onClickBanner bridge with a work name and URL, then
			// opens the screen it starts.
			run.playAll("page onClickBanner Sample2 " + LIST + "Sample2, open");
			assertTrue(run.top() instanceof ProductInfoMode);
			assertPage(run, LIST + "Sample2");
			run.play("press Install");
			assertEquals("market://details?id=com.evvevia.android.Sample2", storeLink(run.top()));
			run.play("press Back");
			// Back returns to the same list instance rather than a fresh one.
			assertSame(list, run.top());
			run.playAll("press Close, wait 11");
			assertTrue(run.screens.isEmpty());

			// the reward page's bridge asks for a web page
			ExDialogWorker.rewardSdk.openWebpage(LIST + "Sample3");
			run.play("open");
			assertTrue(run.top() instanceof WebviewDialog);
			assertPage(run, LIST + "Sample3");
			run.playAll("press OK, wait 11");
			assertTrue(run.screens.isEmpty());
		} finally {
			run.stop();
			server.stop();
		}
	}
}
