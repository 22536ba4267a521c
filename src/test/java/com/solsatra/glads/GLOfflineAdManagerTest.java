/*
 * Checks the offline managers directly: refetching by ETag, dropping ids left out, refusing ids
 * outside the cache, and picking embedded ads by language and screen.
 */
package com.solsatra.glads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.glads.example.ExampleGame;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the offline cache and of the embedded ads that the game's calls rest on.
 */
public class GLOfflineAdManagerTest extends ExampleGameTestCase {
	@Test
	public void cachedCopyStaysOnNotModifiedOtherStatusAndFailure() throws Exception {
		GLOfflineAdBannerManager.downloadBannersWithIdArray(server.ads("b1"), 0);
		server.body = "changed";
		// The second download sends If-None-Match "v1" and gets 304, so the changed body is never
		// stored.
		GLOfflineAdBannerManager.downloadBannersWithIdArray(server.ads("b1"), 0);
		server.etag = "\"v2\"";
		server.status = 500;
		// The server's "v2" no longer matches the cached "v1", so it answers 500 with a body, and
		// that body must not replace the cache.
		GLOfflineAdBannerManager.downloadBannersWithIdArray(server.ads("b1"), 0);
		server.server.stop(0);
		// With the server stopped the request never reaches it, which is why only three requests
		// are logged.
		GLOfflineAdBannerManager.downloadBannersWithIdArray(server.ads("b1"), 0);

		assertEquals(Arrays.asList("/b1 null", "/b1 \"v1\"", "/b1 \"v1\""), server.requests);
		assertEquals("<p>/b1</p>\n", read(cached("banners", "b1", 0, ".html")));
		assertEquals("\"v1\"", read(cached("banners", "b1", 0, ".tag")));
	}

	@Test
	public void idsLeftOutAreDroppedAndIdsOutsideTheCacheSkipped() throws Exception {
		GLOfflineAdFullScreenManager.downloadAdFullscreenWithIdArray(server.ads("f1", "f2"), 0);
		// f1 is left out of this list, so its folder goes. "../x" would land outside the cache and
		// is never requested, which makes three requests in all.
		GLOfflineAdFullScreenManager.downloadAdFullscreenWithIdArray(server.ads("f2", "../x"), 0);

		assertFalse(cached("fullscreen", "f1", 0, ".html").getParentFile().exists());
		assertTrue(cached("fullscreen", "f2", 0, ".html").exists());
		assertFalse(new File(game.getFilesDir(), "glads/offline/x").exists());
		assertEquals(3, server.requests.size());
	}

	@Test
	public void embeddedAdsAreReadInTheLanguageElseTheFirst() {
		// src/test/assets holds a Japanese page for both
		GLAds.setLanguage(5);
		GLAds.showBanner();
		GLAds.showFullScreenAd();
		assertEquals("<p>\u5e83\u544a</p>\n", html(0));
		assertEquals("<p>\u5e83\u544a</p>\n", html(1));

		// Index 1 has no page in the test assets, so the fallback pages are shown.
		GLAds.setLanguage(1);
		GLAds.showBanner();
		GLAds.showFullScreenAd();
		assertTrue(html(0).contains("Ad medium"));
		assertTrue(html(1).contains("Ad tiny"));
	}

	@Test
	public void embeddedAdsFollowTheScreenSize() {
		// The columns are the qualifiers, the expected banner size and the expected full screen
		// size. For example, large-xhdpi makes isBigScreen and isHD both true and expects an
		// xlarge banner with a large full screen page.
		String[][] screens = { { "w320dp-h480dp-mdpi", "medium", "tiny" },
				{ "w320dp-h480dp-hdpi", "medium", "small" },
				{ "w360dp-h640dp-xhdpi", "medium", "medium" },
				{ "w480dp-h800dp-large-xhdpi", "xlarge", "large" },
				{ "w800dp-h1280dp-xlarge-hdpi", "large", "xlarge" } };
		for (String[] screen : screens) {
			// Each screen gets a new game, whose init rebinds GLAds to the new view and whose
			// onCreate shows the banner at child 0.
			RuntimeEnvironment.setQualifiers(screen[0]);
			game = Robolectric.buildActivity(ExampleGame.class).setup().get();
			GLAds.showFullScreenAd();
			assertTrue(screen[0], html(0)
					.contains("Ad " + screen[1] + "<"));
			assertTrue(screen[0], html(1)
					.contains("Ad " + screen[2] + "<"));
		}
	}
}
