/*
 * Static entry point that joins ads to the game's view. init stores the parent view, the listener
 * and a main-looper handler, and every other call uses them. Showing an ad takes cached content,
 * else embedded content, adds a hidden WebView run by a GLWebViewClient, reports state 0 and
 * starts a load timer. The client or the timer then moves the ad on, while hide and cancel remove
 * the view and report -1. Downloads run on a background thread through the two offline managers.
 */
package com.solsatra.glads;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;

/**
 * The game's way in. init joins the ads to the game's view and listener; the other calls show,
 * close and update the ads. All state is static.
 */
public class GLAds {
	// language codes of the embedded ad files; the index is the language index the game passes
	static String[] languages = { "en", "fr", "de", "it", "es", "ja", "ko",
			"zh", "pt", "ru" };

	// a page that has not finished this long after it was shown is closed
	private static final long LOAD_TIMEOUT = 10000;

	/**
	 * Utils.getContext reads the context from this view, so init must run before any show call.
	 */
	private static ViewGroup parentView;
	static GLAdsListener listener;
	/**
	 * Tied to the main looper whichever thread calls init, so the load timers and posted closes
	 * run on the UI thread.
	 */
	static Handler handler;

	private static WebView bannerView;
	private static WebView fullScreenAdView;

	/**
	 * Posted by showBanner and removed by stopBannerTimer; when it fires it hides the banner and
	 * reports -1.
	 */
	private static Runnable bannerTimer = new Runnable() {
		@Override
		public void run() {
			hideBanner();
		}
	};

	/**
	 * Works the same way for the full screen ad, which it closes without a reward.
	 */
	private static Runnable fullscreenAdTimer = new Runnable() {
		@Override
		public void run() {
			cancelFullScreenAd(false, true);
		}
	};

	public static void init(ViewGroup parent, GLAdsListener adsListener) {
		parentView = parent;
		listener = adsListener;
		handler = new Handler(Looper.getMainLooper());
	}

	public static void setLanguage(int langIndex) {
		GLOfflineAdBannerManager.setLangIndex(langIndex);
		GLOfflineAdFullScreenManager.setLangIndex(langIndex);
	}

	/**
	 * The managers do their network I/O on the calling thread, so both run on one new thread.
	 */
	public static void downloadOfflineAds(final JSONArray banners,
			final JSONArray fullScreenAds, final int langIndex) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Banners finish before full screen ads are fetched, so the last full screen file
				// appearing means both are done.
				GLOfflineAdBannerManager.downloadBannersWithIdArray(banners,
						langIndex);
				GLOfflineAdFullScreenManager.downloadAdFullscreenWithIdArray(
						fullScreenAds, langIndex);
			}
		}).start();
	}

	public static void cancelOfflineAdDownloads() {
		GLOfflineAdBannerManager.cancelCurrentDownloads();
		GLOfflineAdFullScreenManager.cancelCurrentDownloads();
	}

	public static void showBanner() {
		// Index 0 in the current language. An empty result falls back to the embedded banner, and
		// if that is empty too nothing changes and no state is reported.
		String content = GLOfflineAdBannerManager.getContentForBanner(0);
		if (content.length() == 0) {
			content = GLOfflineAdBannerManager.getContentForEmbeddedBanner(0);
		}
		if (content.length() == 0) {
			return;
		}

		// The old timer is stopped first so it cannot hide the new banner.
		stopBannerTimer();
		parentView.removeView(bannerView);
		bannerView = createAdView(content, GLWebViewClient.TYPE_BANNER,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// State 0 is reported before the timer starts; the client reports 1 once the page
		// finishes.
		setBannerState(0);
		handler.postDelayed(bannerTimer, LOAD_TIMEOUT);
	}

	public static void hideBanner() {
		stopBannerTimer();
		parentView.removeView(bannerView);
		bannerView = null;
		setBannerState(-1);
	}

	public static void showFullScreenAd() {
		String content = GLOfflineAdFullScreenManager.getContentForFullScreenAd(0);
		if (content.length() == 0) {
			content = GLOfflineAdFullScreenManager
					.getContentForEmbeddedFullScreenAd(0);
		}
		if (content.length() == 0) {
			return;
		}

		stopFullscreenAdTimer();
		parentView.removeView(fullScreenAdView);
		fullScreenAdView = createAdView(content,
				GLWebViewClient.TYPE_FULLSCREEN,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setFullScreenAdState(0, false);
		handler.postDelayed(fullscreenAdTimer, LOAD_TIMEOUT);
	}

	/**
	 * stopLoading is false only from GLWebViewClient, which stops the view itself. Otherwise a
	 * closed view could still finish loading and report itself shown.
	 */
	public static void cancelFullScreenAd(boolean verificationReward,
			boolean stopLoading) {
		stopFullscreenAdTimer();
		if (stopLoading && fullScreenAdView != null) {
			fullScreenAdView.stopLoading();
		}
		// State -1 is reported even if no ad was open.
		parentView.removeView(fullScreenAdView);
		fullScreenAdView = null;
		setFullScreenAdState(-1, verificationReward);
	}

	/**
	 * The view stays invisible until GLWebViewClient.onPageFinished shows it.
	 */
	private static WebView createAdView(String content, int adType, int height) {
		WebView view = new WebView(Utils.getContext());
		view.setVisibility(View.INVISIBLE);
		view.setWebViewClient(new GLWebViewClient(adType));
		view.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		// The view is added after the existing children, so child order follows show order; its
		// width always fills the parent.
		parentView.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height));
		return view;
	}

	static void stopBannerTimer() {
		handler.removeCallbacks(bannerTimer);
	}

	static void stopFullscreenAdTimer() {
		handler.removeCallbacks(fullscreenAdTimer);
	}

	static void setBannerState(int state) {
		listener.onBannerStateChanged(state);
	}

	static void setFullScreenAdState(int state, boolean verificationReward) {
		GLAdFullScreen.state = state;
		listener.onFullScreenAdStateChanged(state, verificationReward);
	}

	static void checkProfileForReward(String id, boolean delivered) {
		listener.onReward(id, delivered);
	}

	static void ingameRedirectTo(String target) {
		listener.onRedirect(target);
	}

	static View getParentView() {
		return parentView;
	}

	/**
	 * For example, a large or xlarge screen gives true and a normal phone screen gives false.
	 */
	static boolean isBigScreen() {
		int size = Utils.getContext().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * True from xhdpi (320 dpi) up; hdpi (240) gives false.
	 */
	static boolean isHD() {
		return Utils.getContext().getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
	}
}
