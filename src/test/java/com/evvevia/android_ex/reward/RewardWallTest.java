package com.evvevia.android_ex.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyrodor.android.graphics.PageProbe;
import com.cyrodor.android.graphics.Bounds;
import com.cyrodor.android.graphics.Row;
import com.cyrodor.android.novel.ConfigStore;
import com.evvevia.android.Hoshinono.EngineRun;
import com.evvevia.android.Hoshinono.Start;
import com.evvevia.android_ex.ui.WebviewDialog;

import net.gree.reward.sdk.GreeRewardPromotionActivity;
import net.metaps.sdk.Factory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.RewardServer;

/** The reward wall: exchange for a ticket, the title's reward button, the reward page, the wall list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardWallTest {

	/** The title's reward button (it posts 111), or null. */
	static Row rewardButton(EngineRun run) {
		// Rows 12 through 27 inclusive are searched. The first row with an element whose target
		// state is 111 wins.
		for (int i = 12; i <= 27; i++) {
			Row row = run.loop.novelView.layers.getRow(i);
			if (row.element != null && row.element.target.state == 111) {
				return row;
			}
		}
		return null;
	}

	/** The player taps the reward button and the host opens what it started. */
	static void tapReward(EngineRun run) {
		// The button must be shown: the row from rewardButton is passed on as found, null
		// included.
		Bounds r = PageProbe.boundsOf(rewardButton(run));
		// This taps the integer centre of the bounds, e.g. left 100 and right 301 give x 200.
		run.play("tap " + (r.left + r.right) / 2 + " " + (r.top + r.bottom) / 2);
	}

	/** The page's last script (or URL), once the wall has loaded its page. */
	static String page(final EngineRun run) {
		// The wall loads its page later, so this polls for up to 10 seconds. The last loaded URL
		// also holds javascript: calls, as the refreshes below show.
		EngineRun.await(new EngineRun.Condition() {
			public boolean holds() {
				return shadowOf(((RewardMode) run.top()).webView).getLastLoadedUrl() != null;
			}
		}, 10000);
		return shadowOf(((RewardMode) run.top()).webView).getLastLoadedUrl();
	}

	static String dialogText() {
		// This reads the newest alert dialog; one must have been shown, or this throws.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void exchangeForATicketOpensItsChapterAndTheRewardButton() throws Exception {
		RewardServer server = Start.sampleRewards(RewardServer.start());
		final EngineRun run = EngineRun.start();
		try {
			assertTrue(run.awaitCycle(11, 60000));
			assertNull("no reward yet: no reward button", rewardButton(run));

			// the ticket offered for points: the page shows the points and the ticket's price
			run.playAll("exchange ticket_01, open");
			assertEquals("https://app.example/reward/html/index.html", page(run));
			// the page fails to load: the error page in its place
			WebView web = ((RewardMode) run.top()).webView;
			// -2 is WebViewClient.ERROR_HOST_LOOKUP; the client replaces the page with loaded
			// error data.
			shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", page(run));
			assertTrue(shadowOf(web).getLastLoadData().data.contains("Network error"));
			run.play("page refresh");
			// The ticket is sent as name@price: Chapter 2 costs 100, and the user has 0.
			assertEquals("javascript:setUserPoint(0);javascript:setTargetTicket('Chapter 2@100');", page(run));
			assertFalse("too few points", RewardMode.reYesButton.isEnabled());
			// The user key is the IMEI and MAC joined by a dash; the server keeps points under it.
			String user = RewardMode.myImei + "-" + RewardMode.myMac;
			server.addPoints(user, 150);
			run.play("page refresh");
			assertTrue(RewardMode.reYesButton.isEnabled());
			run.playAll("press Exchange points, press Yes");
			assertEquals("Chapter 2 was exchanged.", dialogText());
			// 150 points less the 100 price leaves 50.
			assertEquals(50, server.points(user));
			assertTrue("the locked chapter opens", run.loop.assetLoader.pageHandler.isPageAllowed(ConfigStore.ticket.lookup("paid")));
			run.play("press OK");
			assertTrue(run.screens.isEmpty());

			// a second exchange of the same ticket: the server refuses
			server.addPoints(user, 100);
			run.playAll("exchange ticket_01, open, page refresh, press Exchange points, press Yes");
			assertEquals("Chapter 2 could not be exchanged.", dialogText());
			// 50 plus the 100 added; the refused exchange took nothing.
			assertEquals(150, server.points(user));
			run.playAll("press OK, press Cancel");
			assertTrue(run.screens.isEmpty());

			// the wall was opened: the title shows the reward button; the server's "1" opens the
			// wall in first-run mode, whose list marks the exchanged ticket; Cancel returns to the title
			run.playAll("restart, wait 11");
			assertNotNull(rewardButton(run));
			tapReward(run);
			run.play("open");
			assertEquals(113, run.loop.getCycle());
			assertEquals(RewardMode.MODE_FIRST, run.top().getIntent().getIntExtra("reward_start_mode", -1));
			run.play("page refresh");
			assertEquals("javascript:setUserPoint(150);javascript:setTicketList('???@-100');", page(run));
			run.playAll("press Cancel, wait 11");
			assertTrue(run.screens.isEmpty());
		} finally {
			run.stop();
			server.stop();
		}
	}

	@Test
	public void rewardPageWallListAndTheServersFlag() throws Exception {
		RewardServer server = Start.sampleRewards(RewardServer.start());
		final EngineRun run = EngineRun.start();
		try {
			assertTrue(run.awaitCycle(11, 60000));
			run.playAll("exchange ticket_01, open");
			page(run);
			// Opening the wall once is what makes the reward button appear after the restart.
			run.playAll("press Cancel, restart, wait 11");
			tapReward(run);
			run.play("open");

			// the page asks for the visitor id and copies it
			run.play("page showUserIdDialog");
			String id = RewardMode.myImei + "-" + RewardMode.myMac;
			assertEquals("Your visitor ID is\n" + id, ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText());
			run.play("press Copy");
			ClipboardManager clipboard = (ClipboardManager) run.activity.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("Your visitor ID is\n" + id, clipboard.getText().toString());
			assertEquals("The visitor ID was copied.", ShadowToast.getTextOfLatestToast());
			// and a web page
			run.playAll("page showWebpageDialog http://app.example/reward/html/help.html, open");
			assertTrue(run.top() instanceof WebviewDialog);
			run.play("press OK");
			assertTrue(run.top() instanceof RewardMode);

			// the wall list: a row for each wall with its note and stars; a row launches its wall
			run.play("press Offers");
			assertEquals("Install an app\nfor points", RewardListDialog.notes[0]);
			assertEquals(3, RewardListDialog.stars[0]);
			assertEquals("Closed", RewardListDialog.notes[1]);
			// GREE's wall: its point setting and the user key
			run.play("press Offers 1");
			Intent wall = shadowOf(run.top()).getNextStartedActivity();
			assertEquals(GreeRewardPromotionActivity.class.getName(), wall.getComponent().getClassName());
			// Wall key: IMEI@MAC@3@Hoshinono@@ followed by the first five characters of the MAC,
			// e.g. "00:11" from "00:11:22:33:44:55".
			String key = RewardMode.myImei + "@" + RewardMode.myMac + "@3@Hoshinono@@" + RewardMode.myMac.substring(0, 5);
			assertEquals(key, wall.getStringExtra("IDENTIFIER"));
			assertEquals(1201, wall.getIntExtra("MEDIA_ID", 0));
			// Metaps': initialized with its keys when the page came up, the install reported; its wall for the user
			assertEquals("metaps-app-key", Factory.keys[1]);
			assertTrue(Factory.installReports > 0);
			run.playAll("press Offers, press Offers 4");
			assertEquals(key, Factory.user);
			run.playAll("press Cancel, wait 11");

			// an error reply: the error dialog
			server.walls = null;
			tapReward(run);
			run.playAll("open, press Offers");
			assertEquals("The purchase failed.", dialogText());
			run.playAll("press Cancel, press OK, press Cancel, wait 11");

			// a URL opens the browser; the player comes back to the title
			server.flag = "http://app.example/reward/campaign.html";
			tapReward(run);
			EngineRun.await(new EngineRun.Condition() {
				public boolean holds() {
					return shadowOf(run.activity).peekNextStartedActivity() != null;
				}
			}, 10000);
			Intent browser = shadowOf(run.activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://app.example/reward/campaign.html", browser.getDataString());
			run.stop();
			// The run is stopped and its activity resumed, as when the player comes back from the
			// browser.
			run.controller.resume();
			assertTrue(run.awaitCycle(11, 30000));

			// anything else: maintenance; its OK ends the reward mode and the button goes
			server.flag = "0";
			tapReward(run);
			run.play("open");
			assertEquals(RewardMode.MODE_RESUME, run.top().getIntent().getIntExtra("reward_start_mode", -1));
			page(run);
			assertEquals("The service is under maintenance.", dialogText());
			run.playAll("press Yes, wait 11");
			assertTrue(run.screens.isEmpty());
			// The reward-opened flag is back to 0, so the next start shows no button.
			assertEquals(0, RewardMode.getRewardOpened(run.activity));
			run.playAll("restart, wait 11");
			assertNull(rewardButton(run));
		} finally {
			run.stop();
			server.stop();
		}
	}
}
