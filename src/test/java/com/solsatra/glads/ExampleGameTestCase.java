/*
 * Base class for the Robolectric tests. Each test gets a fresh local ad server and an example game
 * whose onCreate has already run GLAds.init and shown the embedded banner as child 0.
 */
package com.solsatra.glads;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.solsatra.glads.example.ExampleGame;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the ad server's stand-in and the example game for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExampleGameTestCase {
	AdServer server;
	ExampleGame game;

	@Before
	public void startGame() throws Exception {
		server = new AdServer();
		game = Robolectric.buildActivity(ExampleGame.class).setup().get();
	}

	@After
	public void stopServer() {
		// stop(0) closes the server at once without waiting for open exchanges.
		server.server.stop(0);
	}

	WebView adView(int index) {
		return (WebView) game.gameView.getChildAt(index);
	}

	// the HTML that the ad view at index loaded
	String html(int index) {
		return shadowOf(adView(index)).getLastLoadDataWithBaseURL().data;
	}

	File cached(String type, String id, int lang, String ending) {
		// For example, cached("banners", "b1", 2, ".tag") is
		// files/glads/offline/banners/b1/b1_2.tag.
		return new File(game.getFilesDir(), "glads/offline/" + type + "/" + id + "/" + id
				+ "_" + lang + ending);
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void waitFor(File file) throws InterruptedException {
		// Polls for at most 500 × 20 ms = 10 s and returns quietly on timeout; the assertions that
		// follow then fail.
		for (int i = 0; i < 500 && !file.exists(); i++) {
			Thread.sleep(20);
		}
	}
}
