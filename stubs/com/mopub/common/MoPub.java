// Stand-in for the MoPub SDK's entry point: initializing needs no network, so it only marks the
// SDK ready and tells the listener later, on the main looper.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {

	private static boolean sInitialized = false;

	public static boolean isSdkInitialized() {
		return sInitialized;
	}

	public static void initializeSdk(Context context, SdkConfiguration configuration,
			final SdkInitializationListener listener) {
		sInitialized = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onInitializationFinished();
				}
			}
		});
	}
}
