// Stand-in for the AdMob SDK's banner listener: every callback does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClicked() {
	}

	public void onAdOpened() {
	}
}
