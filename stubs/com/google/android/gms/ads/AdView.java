// Stand-in for the AdMob SDK's banner view: no ad network can be reached here, so every load fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

	/** The code a load reports when the network cannot be reached. */
	private static final int ERROR_NETWORK = 2;

	private AdListener mListener;
	private String mAdUnitId;
	private AdSize mAdSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	/**
	 * The answer comes later, on the main looper, to the listener set by then.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onAdFailedToLoad(ERROR_NETWORK);
				}
			}
		});
	}
}
