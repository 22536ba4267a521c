/*
 * Passes a banner page's track events and clicks to the game's listener, tagged TYPE_BANNER, and
 * needs GLAds.init first.
 */
package com.solsatra.glads;

/**
 * Reports what a banner page asks for to the game's listener.
 */
class GLAdBanner {
	static void handleTrackEvent(String event) {
		GLAds.listener.onTrackEvent(GLWebViewClient.TYPE_BANNER, event);
	}

	static void sendClickEvent() {
		GLAds.listener.onClick(GLWebViewClient.TYPE_BANNER);
	}
}
