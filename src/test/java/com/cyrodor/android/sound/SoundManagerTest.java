package com.cyrodor.android.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.SoundPool;

import com.cyrodor.android.database.AssetDatabase;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * An effect loaded from the assets plays and is stopped again through SoundManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundManagerTest.RecordingSoundPool.class)
public class SoundManagerTest {

	/** The platform's sound pool, recording what it is asked to do; sample and stream ids differ. */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool {
		/**
		 * The lists are static so the test reads them without reaching the shadow instance.
		 */
		static List loaded = new ArrayList();
		static List played = new ArrayList();
		static List streams = new ArrayList();
		static List stopped = new ArrayList();

		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length, int priority) {
			loaded.add(Long.valueOf(length));
			// Sample ids are 1, 2, ... in load order, so click.ogg, loaded second, is sample 2.
			return loaded.size();
		}

		@Implementation
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
			played.add(Integer.valueOf(soundId));
			// Stream ids start at 101, so in this test they never equal a sample id.
			int stream = 100 + played.size();
			streams.add(Integer.valueOf(stream));
			return stream;
		}

		@Implementation
		protected void stop(int streamId) {
			stopped.add(Integer.valueOf(streamId));
		}
	}

	@Test
	public void effectPlaysAndStops() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		AssetDatabase.setActivity(activity);

		SoundManager sound = new SoundManager();
		sound.loadSound("sys/se/info.ogg");
		sound.loadSound("sys/se/click.ogg");
		assertEquals(2, RecordingSoundPool.loaded.size());
		// A length above 0 shows that the asset's bytes reached the pool.
		assertTrue(((Long) RecordingSoundPool.loaded.get(1)).longValue() > 0);

		sound.setMasterVolume(1.0f);
		sound.setSfxVolume(0.6f);
		sound.playSound("sys/se/click.ogg");
		// the second sample loaded is the one played
		assertEquals(1, RecordingSoundPool.played.size());
		assertEquals(Integer.valueOf(2), RecordingSoundPool.played.get(0));

		sound.stopSound("sys/se/click.ogg");
		// stopped by the stream that play() returned, not by the sample id
		assertEquals(1, RecordingSoundPool.stopped.size());
		assertEquals(RecordingSoundPool.streams.get(0), RecordingSoundPool.stopped.get(0));
	}
}
