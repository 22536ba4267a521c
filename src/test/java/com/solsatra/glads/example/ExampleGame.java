/*
 * Minimal game activity. onCreate puts a FrameLayout on screen, joins GLAds to it with the
 * activity as listener, picks language 0 and shows the banner. Each callback appends one line to
 * heard.
 */
package com.solsatra.glads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.solsatra.glads.GLAds;
import com.solsatra.glads.GLAdsListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's example: a game that joins the ads to its view and keeps what its listener hears.
 */
public class ExampleGame extends Activity implements GLAdsListener {
	/**
	 * A copy-on-write list, so the test thread can read it while another thread's callback adds to
	 * it, as redirLinksOpenTheirLocation does when it polls.
	 */
	public final List<String> heard = new CopyOnWriteArrayList<String>();
	public FrameLayout gameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameView = new FrameLayout(this);
		setContentView(gameView);

		GLAds.init(gameView, this);
		// Set before showBanner so that the embedded banner is picked in language index 0.
		GLAds.setLanguage(0);
		GLAds.showBanner();
	}

	public void onBannerStateChanged(int state) {
		heard.add("banner " + state);
	}

	public void onFullScreenAdStateChanged(int state, boolean verificationReward) {
		heard.add("fullscreen " + state + " " + verificationReward);
	}

	public void onReward(String id, boolean delivered) {
		heard.add("reward " + id + " " + delivered);
	}

	public void onRedirect(String target) {
		heard.add("redirect " + target);
	}

	public void onClick(int adType) {
		heard.add("click " + adType);
	}

	public void onTrackEvent(int adType, String event) {
		heard.add("track " + adType + " " + event);
	}

	public void onFullScreenAdFinished() {
		heard.add("finished");
	}
}
