/*
 * Exercises each public GLAds call against the example game. Its onCreate has already shown the
 * embedded banner, so every expected listener log starts with "banner 0".
 */
package com.solsatra.glads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

/**
 * One test for each of the game's calls, through the example game.
 */
public class GLAdsTest extends ExampleGameTestCase {
	@Test
	public void initJoinsTheAdsToTheGameViewAndListener() {
		assertSame(game.gameView, GLAds.getParentView());
		assertEquals(1, game.gameView.getChildCount());
		assertEquals(Arrays.asList("banner 0"), game.heard);
	}

	@Test
	public void downloadOfflineAdsCachesEachEntryInTheBackground() throws Exception {
		// an entry that is not an object is skipped
		GLAds.downloadOfflineAds(server.ads("b1").put("b2"),
				new JSONArray().put(7).put(server.ads("f1").get(0)), 2);
		// Full screen ads are fetched after banners on the same thread, so f1's tag appearing
		// means b1 is done as well.
		waitFor(cached("fullscreen", "f1", 2, ".tag"));

		assertEquals("\"v1\"", read(cached("banners", "b1", 2, ".tag")));
		// The cached copies now win over the embedded ones: showBanner replaces child 0, and the
		// full screen ad becomes child 1.
		GLAds.showBanner();
		GLAds.showFullScreenAd();
		assertEquals("<p>/b1</p>\n", html(0));
		assertEquals("<p>/f1</p>\n", html(1));
	}

	@Test
	public void cancelOfflineAdDownloadsStopsBeforeTheNextEntry() throws Exception {
		// Runs inside the server's first request, the one for b1; clearing itself keeps the hook
		// to a single call.
		server.onRequest = new Runnable() {
			@Override
			public void run() {
				server.onRequest = null;
				GLAds.cancelOfflineAdDownloads();
			}
		};
		GLAds.downloadOfflineAds(server.ads("b1", "b2"), server.ads("f1"), 0);
		waitFor(cached("fullscreen", "f1", 0, ".tag"));

		assertTrue(cached("banners", "b1", 0, ".html").exists());
		// b1, already requested, is still saved and b2 is never asked for, while the full screen
		// manager still fetches f1.
		assertEquals(Arrays.asList("/b1 null", "/f1 null"), server.requests);
	}

	@Test
	public void setLanguageChoosesTheLanguageOfCachedAds() throws Exception {
		GLOfflineAdBannerManager.downloadBannersWithIdArray(server.ads("b1"), 3);
		// Nothing is cached for language 0, so the embedded banner is shown instead.
		GLAds.setLanguage(0);
		GLAds.showBanner();
		assertTrue(html(0).contains("Ad medium"));

		GLAds.setLanguage(3);
		GLAds.showBanner();
		assertEquals("<p>/b1</p>\n", html(0));
	}

	@Test
	public void showBannerShowsACachedBannerOnceItsPageFinishes() throws Exception {
		GLOfflineAdBannerManager.downloadBannersWithIdArray(server.ads("b1"), 0);
		GLAds.showBanner();
		WebView banner = adView(0);
		assertEquals(1, game.gameView.getChildCount());
		assertEquals("<p>/b1</p>\n", html(0));
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, banner.getLayoutParams().height);
		assertEquals(View.INVISIBLE, banner.getVisibility());

		// Finishes the page by hand. Idling past the 10 s timeout then shows that the finished
		// page stopped the timer, because the banner stays.
		banner.getWebViewClient().onPageFinished(banner, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertSame(banner, adView(0));
		// One "banner 0" comes from onCreate and one from this showBanner, then 1 comes from the
		// finished page.
		assertEquals(Arrays.asList("banner 0", "banner 0", "banner 1"), game.heard);
	}

	@Test
	public void hideBannerRemovesIt() {
		GLAds.hideBanner();
		assertEquals(0, game.gameView.getChildCount());
		assertEquals(Arrays.asList("banner 0", "banner -1"), game.heard);
	}

	@Test
	public void showFullScreenAdShowsACachedAdOnceItsPageFinishes() throws Exception {
		GLOfflineAdFullScreenManager.downloadAdFullscreenWithIdArray(server.ads("f1"), 0);
		GLAds.showFullScreenAd();
		WebView ad = adView(1);
		assertEquals("<p>/f1</p>\n", html(1));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ad.getLayoutParams().height);
		assertEquals(View.INVISIBLE, ad.getVisibility());

		ad.getWebViewClient().onPageFinished(ad, null);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(1, GLAdFullScreen.state);
		assertEquals(Arrays.asList("banner 0", "fullscreen 0 false", "fullscreen 1 false"),
				game.heard);
	}

	@Test
	public void cancelFullScreenAdClosesItWithTheReward() {
		GLAds.showFullScreenAd();
		GLAds.cancelFullScreenAd(true, true);
		// Only the full screen view is removed; the banner from onCreate remains.
		assertEquals(1, game.gameView.getChildCount());
		assertEquals(-1, GLAdFullScreen.state);
		assertEquals("fullscreen -1 true", game.heard.get(2));
	}

	@Test
	public void loadTimersCloseAdsWhosePagesNeverFinish() {
		GLAds.showFullScreenAd();
		// Both timers were posted at time 0, the banner's in onCreate and the full screen one
		// here. So 9 s keeps both ads, and 2 s more fires both, banner first because it was posted
		// first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(2, game.gameView.getChildCount());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, game.gameView.getChildCount());
		assertEquals(Arrays.asList("banner 0", "fullscreen 0 false", "banner -1",
				"fullscreen -1 false"), game.heard);
	}
}
