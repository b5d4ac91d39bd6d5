package com.evvevia.android_ex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evvevia.android.Hoshinono.EngineRun;
import com.evvevia.android_ex.promotion.NewProductInfoMode;
import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.PushServer;

/** Push: the registration at the start, a message's notification and the new-work page it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

	/**
	 * Every notification posted so far through the activity's manager, read from Robolectric's
	 * shadow.
	 */
	static List notifications(EngineRun run) {
		return shadowOf((NotificationManager) run.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static String text(Notification n) {
		// This needs EXTRA_TEXT to be set; without it getCharSequence gives null and toString
		// throws.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void theStartRegistersOnceAndAMessageOpensTheNewWorkPage() throws Exception {
		PushServer server = PushServer.start(new String[] {"Sample3", "Sample2"});
		final EngineRun run = EngineRun.start();
		try {
			// The id is read only once the run has reached cycle 11, within 60 seconds.
			assertTrue(run.awaitCycle(11, 60000));
			String id = GCMRegistrar.e(run.activity);
			assertTrue(id.length() > 0);
			// Exactly one device, the id itself. The same check after the restart shows there was
			// no second registration.
			assertEquals(Arrays.asList(new String[] {id}), server.devices("Hoshinono"));

			// a message: the receipt is logged, the notification shows it
			run.play("push A new work is out");
			assertEquals(1, server.received("Hoshinono"));
			assertEquals(1, notifications(run).size());
			Notification n = (Notification) notifications(run).get(0);
			assertEquals("A new work is out", text(n));
			assertEquals("Hoshinono", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

			// its tap opens the new-work page, which shows the newest work of the server's list
			run.play("notification");
			// The tap removes the notification, so get(0) further down is the dropped-messages
			// one.
			assertEquals(0, notifications(run).size());
			final NewProductInfoMode page = (NewProductInfoMode) run.top();
			Intent intent = page.getIntent();
			assertEquals("NewProductInfoMode", intent.getStringExtra("mode"));
			assertEquals("http://service.example/list/new_work.txt", intent.getStringExtra("product_url"));
			// The page loads its URL later, so it is polled for up to 10 seconds.
			EngineRun.await(new EngineRun.Condition() {
				public boolean holds() {
					return shadowOf(page.webView).getLastLoadedUrl() != null;
				}
			}, 10000);
			// Sample3, the first name given to PushServer.start, is the one loaded with new=1.
			assertEquals("http://service.example/list/Sample3?new=1", shadowOf(page.webView).getLastLoadedUrl());
			run.playAll("press Close, wait 11");

			// dropped messages: the notification says so
			Bundle deleted = new Bundle();
			deleted.putString("message_type", "deleted_messages");
			deleted.putString("total_deleted", "3");
			GCMRegistrar.send(run.activity, deleted);
			// The notification is read only after the queued services have run.
			run.runServices();
			assertEquals("DELETE_GCM_SERVER", text((Notification) notifications(run).get(0)));

			// the next start does not register again
			run.playAll("restart, wait 11");
			assertEquals(Arrays.asList(new String[] {id}), server.devices("Hoshinono"));
		} finally {
			run.stop();
			server.stop();
		}
	}

	@Test
	public void aFailedRegistrationShowsNoNotification() throws Exception {
		// Google's service answers the registration with an error: the app stays unregistered
		GCMRegistrar.registrationError = "ACCOUNT_MISSING";
		EngineRun run = EngineRun.start();
		PushServer server = null;
		try {
			assertTrue(run.awaitCycle(11, 60000));
			assertEquals("", GCMRegistrar.e(run.activity));

			// the next start registers with GCM, but the push server is down
			GCMRegistrar.registrationError = null;
			run.playAll("restart, wait 11");
			assertTrue(GCMRegistrar.e(run.activity).length() > 0);

			// a message: the server does not know the device, so nothing shows
			server = PushServer.start(new String[] {"Sample3"});
			run.play("push A new work is out");
			assertEquals(0, server.received("Hoshinono"));
			assertEquals(0, notifications(run).size());
		} finally {
			GCMRegistrar.registrationError = null;
			run.stop();
			if (server != null) {
				server.stop();
			}
		}
	}
}
