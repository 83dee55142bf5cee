// Stand-in for the Facebook Audience Network banner view: no ad network can be reached here, so
// every load fails.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {

	private final String mPlacementId;
	private final AdSize mAdSize;
	private AdListener mListener;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		mPlacementId = placementId;
		mAdSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	/**
	 * The answer comes later, on the main looper, to the listener set by then.
	 */
	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onError(AdView.this, new AdError());
				}
			}
		});
	}
}
