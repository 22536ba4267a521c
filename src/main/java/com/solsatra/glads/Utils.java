/*
 * Helpers that take their Android context from the game's view, so GLAds.init must come first.
 */
package com.solsatra.glads;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class Utils {
	static Context getContext() {
		// Before GLAds.init the parent view is null, so this call throws NullPointerException.
		return GLAds.getParentView().getContext();
	}

	/**
	 * A full screen dialog whose plain WebViewClient keeps links inside it. The back key closes a
	 * Dialog by itself.
	 */
	static void openInGameBrowserWithUrl(String url) {
		Dialog dialog = new Dialog(getContext(),
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		WebView webView = new WebView(getContext());
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		dialog.setContentView(webView);
		dialog.show();
	}
}
