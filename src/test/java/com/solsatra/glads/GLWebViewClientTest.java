/*
 * Drives the URL schemes an ad page can open through each ad's GLWebViewClient. Every test starts
 * with the embedded banner at child 0, a full screen ad at child 1 and an empty log. open returns
 * what shouldOverrideUrlLoading returned, and true means the client took the URL.
 */
package com.solsatra.glads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * What an ad page asks for, through the client of the example game's banner and full screen ad.
 */
public class GLWebViewClientTest extends ExampleGameTestCase {
	WebView banner;
	WebView fullScreenAd;

	@Before
	public void showAds() {
		GLAds.showFullScreenAd();
		banner = adView(0);
		fullScreenAd = adView(1);
		game.heard.clear();
	}

	boolean open(WebView view, String url) {
		boolean handled = view.getWebViewClient().shouldOverrideUrlLoading(view, url);
		// Idling runs the work the client posts to the main looper, such as the close in
		// GLAdFullScreen.handleBackKey, before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	String started() {
		// Takes the next intent the game started from Robolectric's record and returns its data
		// URI.
		return shadowOf(game).getNextStartedActivity().getDataString();
	}

	@Test
	public void exitCheckRewardReportsTheRewardAndClosesTheAd() {
		assertTrue(open(fullScreenAd, "exit:checkreward:gems"));
		assertEquals(Arrays.asList("finished", "reward gems true", "fullscreen -1 true"),
				game.heard);
		// The full screen view is gone and the banner stays.
		assertEquals(1, game.gameView.getChildCount());

		assertTrue(open(banner, "exit:checkreward:gems:delivered:0"));
		// ":delivered:0" gives delivered false, and the same exit on a banner hides it.
		assertEquals(Arrays.asList("reward gems false", "banner -1"), game.heard.subList(3, 5));
		assertEquals(0, game.gameView.getChildCount());
	}

	@Test
	public void exitUnavailableAndLoadErrorsCloseTheAd() {
		assertTrue(open(banner, "exit:"));
		assertTrue(open(fullScreenAd, "unavailable:"));
		assertEquals(Arrays.asList("banner -1", "finished", "fullscreen -1 false"), game.heard);
		assertEquals(0, game.gameView.getChildCount());

		GLAds.showBanner();
		WebView next = adView(0);
		// A load error on the fresh banner removes it just as an exit does.
		next.getWebViewClient().onReceivedError(next, WebViewClient.ERROR_HOST_LOOKUP, "offline",
				"about:blank");
		assertEquals(0, game.gameView.getChildCount());
	}

	@Test
	public void trackReportsTheEvent() {
		assertTrue(open(banner, "track:level%201"));
		assertTrue(open(fullScreenAd, "track:level%201"));
		// Type 1 is the banner and type 2 the full screen ad; only the banner's event arrives
		// URL-decoded.
		assertEquals(Arrays.asList("track 1 level 1", "track 2 level%201"), game.heard);
	}

	@Test
	public void linksAndStoreLinksOpenOutsideTheGameAndReportAClick() {
		assertTrue(open(banner, "link:http://example.com/a"));
		assertEquals("http://example.com/a", started());
		assertTrue(open(banner, "https://play.google.com/store/apps/details?id=x"));
		assertEquals("https://play.google.com/store/apps/details?id=x", started());
		assertTrue(open(fullScreenAd, "market://details?id=x"));
		assertEquals("market://details?id=x", started());
		assertEquals(Arrays.asList("click 1", "click 1", "click 2", "fullscreen -1 false"),
				game.heard);
		// Links leave the banner open but close the full screen ad.
		assertEquals(1, game.gameView.getChildCount());
	}

	@Test
	public void redirLinksOpenTheirLocation() throws Exception {
		assertTrue(open(banner, server.url("/redir/?from=ad")));
		// The redirect is followed off the main thread, so the test polls the log for up to 10 s.
		for (int i = 0; i < 500 && game.heard.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList("click 1"), game.heard);
		assertEquals("market://details?id=game", started());
	}

	@Test
	public void playLaunchesThePackage() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.other.game";
		info.activityInfo.name = "Main";
		// Registers a launcher activity for the package so the play: link has something to start.
		// The lookup only matches if the ?ref=ad suffix is dropped from the package name.
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.game"), info);

		assertTrue(open(banner, "play:com.other.game?ref=ad"));
		Intent launch = shadowOf(game).getNextStartedActivity();
		assertEquals("Main", game.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
		assertEquals(Arrays.asList("click 1"), game.heard);
	}

	@Test
	public void gotoAsksTheGameToGoThere() {
		assertTrue(open(fullScreenAd, "goto:shop"));
		// The game is told the target before the click is reported and the ad is closed.
		assertEquals(Arrays.asList("redirect shop", "click 2", "fullscreen -1 false"),
				game.heard);
	}

	@Test
	public void browserOpensTheInGameBrowser() {
		assertTrue(open(banner, "browser:http://example.com/news"));
		Dialog browser = ShadowDialog.getLatestDialog();
		assertTrue(browser.isShowing());
		// The dialog's content frame holds the browser WebView as its only child.
		WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content))
				.getChildAt(0);
		assertEquals("http://example.com/news", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void otherUrlsLoadInTheAd() {
		// false lets the ad's WebView load the URL itself, and nothing is reported.
		assertFalse(open(banner, "http://example.com/more"));
		assertTrue(game.heard.isEmpty());
	}
}
