/*
 * Stand-in for the ad service's banner: a plain placeholder of one solid colour with the word
 * "Ad". It asks no server for ads.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 200, 0));
	}

	public void loadAd(AdRequest request) {
	}
}
