/*
 * Passes a full screen page's finish, track and click requests to the game's listener and closes
 * the ad when the page asks. The state field is written by GLAds.setFullScreenAdState just before
 * the listener hears the same value.
 */
package com.solsatra.glads;

/**
 * Reports what a full screen ad page asks for to the game's listener.
 */
class GLAdFullScreen {
	// -1 none or closed, 0 loading, 1 shown
	static int state = -1;

	static void sendFinishEvent() {
		GLAds.listener.onFullScreenAdFinished();
	}

	static void handleTrackEvent(String event) {
		GLAds.listener.onTrackEvent(GLWebViewClient.TYPE_FULLSCREEN, event);
	}

	static void sendClickEvent() {
		GLAds.listener.onClick(GLWebViewClient.TYPE_FULLSCREEN);
	}

	/**
	 * Closes the ad on the main looper, as GLWebViewClient's redirect thread calls it too.
	 */
	static void handleBackKey() {
		GLAds.handler.post(new Runnable() {
			@Override
			public void run() {
				GLAds.cancelFullScreenAd(false, true);
			}
		});
	}
}
