/*
 * Callbacks the library makes into the game. The tests record them in call order; for example, a
 * page closing a full screen ad gives onFullScreenAdFinished before state -1.
 */
package com.solsatra.glads;

/**
 * What the game hears of its ads. The game implements it and hands it to GLAds.init. adType is
 * GLWebViewClient.TYPE_BANNER or TYPE_FULLSCREEN; a state is -1 (none or closed), 0 (loading) or
 * 1 (shown).
 */
public interface GLAdsListener {
	void onBannerStateChanged(int state);

	void onFullScreenAdStateChanged(int state, boolean verificationReward);

	void onReward(String id, boolean delivered);

	void onRedirect(String target);

	void onClick(int adType);

	void onTrackEvent(int adType, String event);

	void onFullScreenAdFinished();
}
