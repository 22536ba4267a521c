/*
 * Routes navigation inside ad WebViews: URLs with custom prefixes such as exit:, track:, link:,
 * play: and goto: are handled in code, and store links and /redir/ links open outside the WebView.
 * The adType given at construction decides whether banner or full-screen handlers receive close,
 * click and tracking calls. Page load completion and load errors are reported to GLAds the same
 * way.
 */
package com.solsatra.glads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

class GLWebViewClient extends WebViewClient {
	/**
	 * Left uninitialised, so it holds 0, distinct from TYPE_BANNER and TYPE_FULLSCREEN; with it
	 * closeAd and onPageFinished act on neither ad.
	 */
	public static int TYPE_NONE;
	public static int TYPE_BANNER = 1;
	public static int TYPE_FULLSCREEN = 2;

	int adType = TYPE_NONE;

	GLWebViewClient(int type) {
		super();
		adType = type;
	}

	private void closeAd(boolean verificationReward) {
		if (adType == TYPE_BANNER) {
			GLAds.hideBanner();
		} else if (adType == TYPE_FULLSCREEN) {
			GLAds.cancelFullScreenAd(verificationReward, false);
		}
	}

	/**
	 * Builds a browsable ACTION_VIEW intent with no component or selector, so only action,
	 * category and URI decide which app opens it; any failure is dropped.
	 */
	private void openExternalUrl(String url) {
		try {
			Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			urlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			urlIntent.setComponent(null);
			urlIntent.setSelector(null);
			GLAds.getParentView().getContext().startActivity(urlIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends one GET without following redirects and returns the Location header, or null when
	 * there is none or the request fails; the connection is closed in finally whenever it was
	 * opened.
	 */
	private String resolveRedirect(String url) {
		String result = null;

		HttpURLConnection connection = null;

		try {
			// Create connection
			URL urlObj = new URL(url);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("GET");
			connection.connect();

			result = connection.getHeaderField("Location");

		} catch (MalformedURLException e) {

		} catch (Exception e) {

		} finally {

			if (connection != null) {
				connection.disconnect();
			}
		}

		System.gc();

		return result;
	}

	/**
	 * getLaunchIntentForPackage returns null when the package has no launcher activity, and the
	 * resulting exception is swallowed, so nothing starts.
	 */
	public void launchPackage(String packageName) {
		try {
			Intent startappIntent = GLAds.getParentView().getContext()
					.getPackageManager().getLaunchIntentForPackage(packageName);
			startappIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			startappIntent.setComponent(null);
			startappIntent.setSelector(null);
			GLAds.getParentView().getContext().startActivity(startappIntent);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		view.setVisibility(View.VISIBLE);
		if (adType == TYPE_BANNER) {
			GLAds.stopBannerTimer();
			GLAds.setBannerState(1);
		}
		if (adType == TYPE_FULLSCREEN) {
			GLAds.stopFullscreenAdTimer();
			GLAds.setFullScreenAdState(1, false);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		this.closeAd(false);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// WebViewClient's default handling cancels the load on an SSL error.
		super.onReceivedSslError(view, handler, error);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// Checked before "exit:" because these URLs also start with it. "exit:checkreward:abc"
		// splits into one value and calls checkProfileForReward("abc", true);
		// "exit:checkreward:abc:delivered:0" gives three values and passes false.
		if (url.startsWith("exit:checkreward:")) {
			if (adType == TYPE_FULLSCREEN) {
				GLAdFullScreen.sendFinishEvent();
			}
			String[] values = url.replace("exit:checkreward:", "").split("[:]");
			if (values.length == 1) {
				GLAds.checkProfileForReward(values[0], true);
			}
			if (values.length == 3) { // we have reward verification
				if (values[1].equals("delivered")) {
					if (values[2].equals("1")) {
						GLAds.checkProfileForReward(values[0], true);
					} else {
						GLAds.checkProfileForReward(values[0], false);
					}
				}
			}

			view.stopLoading();
			closeAd(true);
			GLAdFullScreen.state = -1;
			return true;

		} else if (url.startsWith("exit:")) {
			if (adType == TYPE_FULLSCREEN) {
				GLAdFullScreen.sendFinishEvent();
			}
			view.stopLoading();
			closeAd(false);
			GLAdFullScreen.state = -1;
			return true;

		} else if (url.startsWith("unavailable:")) {
			if (adType == TYPE_FULLSCREEN) {
				GLAdFullScreen.sendFinishEvent();
			}
			view.stopLoading();
			closeAd(false);
			return true;

		} else if (url.startsWith("track:")) {
			// The banner handler gets the URL-decoded payload while the full-screen handler gets
			// it still encoded.
			String payload = URLDecoder.decode(url.replace("track:", ""));
			if (adType == TYPE_BANNER) {
				GLAdBanner.handleTrackEvent(payload);
			}
			if (adType == TYPE_FULLSCREEN) {
				GLAdFullScreen.handleTrackEvent(url.replace("track:", ""));
			}
			return true;

		} else if (url.startsWith("link:")) {
			openExternalUrl(url.replace("link:", ""));
			if (adType == TYPE_BANNER) {
				GLAdBanner.sendClickEvent();
			}
			if (adType == TYPE_FULLSCREEN) {
				GLAdFullScreen.sendClickEvent();
				GLAdFullScreen.handleBackKey();
			}
			return true;

		} else if (url.startsWith("play:")) {
			String packageName = url.replace("play:", "");
			// Drops any query part, so "play:com.example.app?ref=1" launches com.example.app.
			String[] parts = packageName.split("[?]");

			launchPackage(parts[0]);

			if (adType == TYPE_BANNER) {
				GLAdBanner.sendClickEvent();
			}
			if (adType == TYPE_FULLSCREEN) {
				GLAdFullScreen.sendClickEvent();
				GLAdFullScreen.handleBackKey();
			}
			return true;

		} else if (url.startsWith("goto:")) {
			GLAds.ingameRedirectTo(url.replace("goto:", ""));
			if (adType == TYPE_BANNER) {
				GLAdBanner.sendClickEvent();
			}
			if (adType == TYPE_FULLSCREEN) {
				GLAdFullScreen.sendClickEvent();
				GLAdFullScreen.handleBackKey();
			}

			// Set for any adType, unlike the unavailable: branch.
			GLAdFullScreen.state = -1;
			return true;

		} else if (url.startsWith("browser:")) {
			Utils.openInGameBrowserWithUrl(url.replace("browser:", ""));
			return true;

		} else if (url.startsWith("market://")
				|| url.startsWith("amzn://")
				|| url.contains("www.amazon.com")
				|| url.contains("play.google.com")) {
			openExternalUrl(url);
			if (adType == TYPE_BANNER) {
				GLAdBanner.sendClickEvent();
			}
			if (adType == TYPE_FULLSCREEN) {
				GLAdFullScreen.sendClickEvent();
				GLAdFullScreen.handleBackKey();
			}
			return true;

		} else if (url.contains("/redir/?from") && !url.contains("ctg=PLAY")) {
			// resolve the redirect off the UI thread, then open the target
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the UI thread; when no Location comes back the original URL is
					// opened instead, and click events are sent from this thread.
					String resolvedURL = resolveRedirect(url);
					if (resolvedURL == null)
						resolvedURL = url;
					openExternalUrl(resolvedURL.replace("link:", ""));

					if (adType == TYPE_BANNER) {
						GLAdBanner.sendClickEvent();
					}
					if (adType == TYPE_FULLSCREEN) {
						GLAdFullScreen.sendClickEvent();
						GLAdFullScreen.handleBackKey();
					}
				}
			});
			thread.start();
			return true;
		}

		// Any other URL is left for the WebView to load itself.
		return false;
	}

}
