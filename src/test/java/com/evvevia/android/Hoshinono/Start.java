package com.evvevia.android.Hoshinono;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under its host: boots NovelEngine with the sample game to the title screen,
 * then plays the inputs given in -Dstart.inputs, and writes a PNG of the screen after the title
 * and after each input (to -Dstart.out, target/start by default). Not part of the test run:
 * README's start command runs it by name.
 * <p>Inputs, separated by commas: "tap X Y" (screen pixels), "swipe X1 Y1 X2 Y2",
 * "key back|menu|up|down", "type TEXT" (into the input dialog), "wait STATE" (until the state machine reaches it), "sleep MS",
 * "screen" (the screen the game started, e.g. the purchase screen, comes to the front), "button TEXT" (on that screen),
 * "dialog TEXT" (a button of its dialog; a screen that closes hands its result back to the game).</p>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		File dir = new File(System.getProperty("start.out", "target/start"));
		dir.mkdirs();
		String inputs = System.getProperty("start.inputs", "").trim();
		EngineRun run = EngineRun.start();
		try {
			if (!run.awaitCycle(11, 60000)) {
				throw new AssertionError("no title screen; state " + run.loop.getCycle());
			}
			shot(run, new File(dir, "00-title.png"));
			String[] steps = inputs.length() == 0 ? new String[0] : inputs.split(",");
			for (int i = 0; i < steps.length; i++) {
				String step = steps[i].trim();
				run.play(step);
				shot(run, new File(dir, (i < 9 ? "0" : "") + (i + 1) + "-" + step.replaceAll("\\W+", "_") + ".png"));
			}
		} finally {
			run.stop();
		}
	}

	private static void shot(EngineRun run, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		synchronized (run.screen) {
			run.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		out.close();
		System.out.println("screen: " + file.getAbsolutePath() + " (state " + run.loop.getCycle() + ")");
	}
}
