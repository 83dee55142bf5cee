/*
 * Gives activities two shared services: modal error dialogs and a banner ad slot filled through a
 * fallback chain. Calling setAdHolder opens the "app" preferences, shows an inflated in-house
 * banner at once, then asks AdMob, Facebook or MoPub in that order, skipping a network whose click
 * cooldown or daily cap is in force. A failure passes the request on: AdMob to Facebook or MoPub,
 * Facebook to MoPub, MoPub back to the in-house view. Per-network click times and per-day load
 * counts live in those preferences, and a pause flag kept by the lifecycle overrides decides
 * whether showError displays anything.
 */
package app.lock.security;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BaseActivity extends AppCompatActivity {

	BroadcastReceiver mBroadcastReceiver;
	public static String TAG = "ABCD";
	/**
	 * Preferences file "app" holding ad click times and counts; it stays null until setAdHolder
	 * runs, so the ad bookkeeping methods below depend on that call coming first.
	 */
	SharedPreferences mSP;
	AdView mAdmobAdView;
	com.facebook.ads.AdView mFBAdView;
	MoPubView mMopubAdView;

	public SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID")
			.withLogLevel(MoPubLog.LogLevel.NONE).withLegitimateInterestAllowed(false).build();

	/**
	 * In-house banner made by loadDummyAd; a MoPub failure puts this same view back into the
	 * holder.
	 */
	View mInHouseAd;

	/**
	 * Network keys are prefixed onto preference names, so "fb" gives fb_lastClick, fb_day and
	 * fb_adcount.
	 */
	public static final String FB = "fb";
	public static final String ADMOB = "admob";

	/**
	 * True from onPause or state saving until onResume; while true, showError builds a dialog but
	 * drops it, because showing a fragment after state is saved can throw.
	 */
	boolean mPaused = false;

	/**
	 * Message-only form: no title, no negative button, the default OK label and a cancellable
	 * dialog.
	 */
	public void showError(String msg, DialogInterface.OnClickListener
			l) {

		ErrorDialog dialog = new ErrorDialog();
		dialog.mMessage = msg;
		dialog.mActivity = new WeakReference<>(this);
		dialog.mClickListener = l;
		if (!mPaused) {
			dialog.show(getFragmentManager(), "");
		}
	}

	/**
	 * Adds a title, a custom positive label and an optional negative button; an empty negtext
	 * leaves the negative button out.
	 */
	public void showError(String title, String msg, String posText, DialogInterface.OnClickListener
			l, String negtext, DialogInterface.OnClickListener negListener) {

		ErrorDialog dialog = new ErrorDialog();
		dialog.mMessage = msg;
		dialog.mTitle = title;
		dialog.mActivity = new WeakReference<>(this);
		dialog.mClickListener = l;
		dialog.mPosText = posText;
		dialog.mNegText = negtext;
		dialog.mNegClickListener = negListener;
		if (!mPaused) {
			dialog.show(getFragmentManager(), "");
		}
	}

	/**
	 * The flag goes to the fragment as well as the builder because the fragment applies its own
	 * cancelable flag to the dialog it shows, and its default of true would otherwise replace the
	 * builder's value.
	 */
	public void showError(String title, String msg, String posText, DialogInterface.OnClickListener
			l, String negtext, DialogInterface.OnClickListener negListener, boolean cancellable) {

		ErrorDialog dialog = new ErrorDialog();
		dialog.mMessage = msg;
		dialog.mTitle = title;
		dialog.mActivity = new WeakReference<>(this);
		dialog.mClickListener = l;
		dialog.mPosText = posText;
		dialog.mNegText = negtext;
		dialog.mNegClickListener = negListener;
		dialog.mCancellable = cancellable;
		if (!mPaused) {
			dialog.setCancelable(cancellable);
			dialog.show(getFragmentManager(), "");
		}
	}

	/**
	 * Dialog fragment whose fields are filled by showError before show and read back in
	 * onCreateDialog.
	 */
	public static class ErrorDialog extends DialogFragment {
		String mTitle;
		String mPosText;
		WeakReference<BaseActivity> mActivity;
		DialogInterface.OnClickListener mClickListener = null;
		DialogInterface.OnClickListener mNegClickListener = null;
		String mNegText;

		String mMessage;
		/**
		 * Defaults to true, so the first two showError forms always give a cancellable builder.
		 */
		boolean mCancellable = true;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Holds only a weak reference, so the fragment does not keep the activity alive. If
			// the reference is gone, or was never set because the framework recreated the
			// fragment, the superclass default dialog is returned.
			BaseActivity a = mActivity == null ? null : mActivity.get();
			if (a != null) {
				// A null or empty label falls back to the platform OK string.
				if (TextUtils.isEmpty(mPosText)) {
					mPosText = getString(android.R.string.ok);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(a);
				builder.setMessage(mMessage)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(mPosText, mClickListener)
						.setCancelable(mCancellable);
				if (!TextUtils.isEmpty(mTitle)) {
					builder.setTitle(mTitle);
				}
				if (!TextUtils.isEmpty(mNegText)) {
					builder.setNegativeButton(mNegText, mNegClickListener);
				}
				return builder.create();
			}
			return super.onCreateDialog(savedInstanceState);
		}
	}

	public void onIntent(Intent i) {

	}

	public void registerMyReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		mPaused = true;
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		mPaused = true;
		super.onSaveInstanceState(outState, outPersistentState);
	}

	@Override
	protected void onResume() {
		mPaused = false;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Any exception from unregistering, such as when no receiver is registered, is ignored so
		// destruction still reaches the superclass.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Stored under <network>_lastClick with commit, so the write completes before returning;
	 * canLoadBanner measures its cooldown from this value.
	 */
	void markAdClickTime(String network) {
		mSP.edit().putLong(network + "_lastClick", System.currentTimeMillis()).commit();
	}

	/**
	 * Zero when never clicked, which makes the cooldown check in canLoadBanner pass at once.
	 */
	long getAdClickTime(String network) {
		return mSP.getLong(network + "_lastClick", 0);
	}

	/**
	 * Counts one more load for today and returns the new total, comparing days by day of year:
	 * with stored day 100 and count 3, a load on day 100 stores and returns 4, while a load on day
	 * 101 stores day 101 and count 1.
	 */
	private int incrementAdCount(String network) {
		int lastSavedDay = mSP.getInt(network + "_day", -1);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

		int aCount = 1;
		if (today != lastSavedDay) {
			mSP.edit().putInt(network + "_day", today).commit();
			mSP.edit().putInt(network + "_adcount", 1).commit();
		} else {
			aCount = mSP.getInt(network + "_adcount", 0) + 1;
			mSP.edit().putInt(network + "_adcount", aCount).commit();
		}
		return aCount;
	}

	/**
	 * Reads today's count without adding to it, but on a new day it also writes that day and a
	 * zero count, so the first read of a day resets the counter.
	 */
	public int getAdShowCount(String network) {
		int lastSavedDay = mSP.getInt(network + "_day", -1);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

		int aCount = 0;
		if (today != lastSavedDay) {
			mSP.edit().putInt(network + "_day", today).commit();
			mSP.edit().putInt(network + "_adcount", 0).commit();
		} else {
			aCount = mSP.getInt(network + "_adcount", 0);
		}
		return aCount;
	}

	/**
	 * AdMob needs over 20 minutes (1,200,000 ms) since its last click and fewer than 10 loads
	 * today; Facebook needs over 120 minutes (7,200,000 ms) and fewer than 5; any other key only
	 * needs 20 minutes. Example: AdMob clicked 15 minutes ago gives 900,000 ms, not above the
	 * limit, so false.
	 */
	boolean canLoadBanner(String network) {
		long lastClick = getAdClickTime(network);
		int adCount = getAdShowCount(network);

		long current = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		// Logging only; a formatting failure is printed and does not change the decision.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:s dd:MM:Y");
			Utils.log("current time... " + sdf.format(calendar.getTime()));
			calendar.setTimeInMillis(lastClick);
			Utils.log(network + " ad clicked on... " + sdf.format(calendar.getTime()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean canShow = false;
		if (ADMOB.equals(network)) {
			canShow = (current - lastClick) > 20 * 60 * 1000 && adCount < 10;
		} else if (FB.equals(network)) {
			canShow = (current - lastClick) > 120 * 60 * 1000 && adCount < 5;
		} else {
			canShow = (current - lastClick) > 20 * 60 * 1000;
		}
		Utils.log("Netowrk : " + network + " CanLoad : " + canShow + " count : " + adCount);
		return canShow;
	}

	/**
	 * Keeps the inflated banner in mInHouseAd so MoPub failure can reuse it; tapping it opens a
	 * store listing.
	 */
	private View loadDummyAd() {
		mInHouseAd = getLayoutInflater().inflate(R.layout.dummy_banner_ad, null);
		mInHouseAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchMoney();
			}
		});
		return mInHouseAd;
	}

	/**
	 * If no app can handle the view intent, the exception is printed and nothing else happens.
	 */
	private void launchMoney() {
		Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?" +
				"id=expense.tracker"));
		try {
			startActivity(appIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new MoPub banner on each call; on load it replaces the holder's content and calls
	 * onAdLoadedBase, on failure it restores the in-house view. MoPub loads are not counted and
	 * its clicks are not timed.
	 */
	void loadMopub() {
		mMopubAdView = new MoPubView(this);
		mMopubAdView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
		mMopubAdView.setBannerAdListener(new MoPubView.BannerAdListener() {
			@Override
			public void onBannerLoaded(MoPubView moPubView) {
				Utils.log("MoPub loaded");
				if (mAdHolder != null) {
					mAdHolder.removeAllViews();
					mAdHolder.addView(mMopubAdView);
					onAdLoadedBase();
				}
			}

			@Override
			public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
				Utils.log("MoPub failed... showing InHouse ad");
				if (mAdHolder != null) {
					mAdHolder.removeAllViews();
					mAdHolder.addView(mInHouseAd);
				}
			}

			@Override
			public void onBannerClicked(MoPubView moPubView) {

			}

			@Override
			public void onBannerExpanded(MoPubView moPubView) {

			}

			@Override
			public void onBannerCollapsed(MoPubView moPubView) {

			}
		});
		mMopubAdView.loadAd();
	}

	/**
	 * With the SDK ready and from 0, a banner is requested at once; otherwise initialization
	 * starts and the listener from initSdkListener requests the banner when it finishes. An
	 * ExceptionInInitializerError there is swallowed, leaving the placeholder showing.
	 */
	void initMopubAndRequest(int from) {
		if (MoPub.isSdkInitialized()) {
			if(from == 1){

			}else if(from == 0){
				loadMopub();
			}
		} else {
			try {
				MoPub.initializeSdk(this, sdkConfiguration, initSdkListener());
			}catch (ExceptionInInitializerError e){}
		}
	}

	private SdkInitializationListener initSdkListener() {
		return new SdkInitializationListener() {
			@Override
			public void onInitializationFinished() {
				Utils.log("mopub init complete");
				loadMopub();
			}
		};
	}

	/**
	 * A load counts toward Facebook's daily cap of 5 before the view is shown; an error goes
	 * straight to MoPub; a click starts the 120-minute cooldown.
	 */
	void loadFacebook() {
		mFBAdView = new com.facebook.ads.AdView(this, "YOUR_FB_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
		mFBAdView.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				Utils.log("FaceBook ad failed... requesting MoPub");
				initMopubAndRequest(0);
			}

			@Override
			public void onAdLoaded(Ad ad) {
				Utils.log("FaceBook loaded...");
				incrementAdCount(FB);
				if (mAdHolder != null) {
					mAdHolder.removeAllViews();
					mAdHolder.addView(mFBAdView);
					onAdLoadedBase();
				}
			}

			@Override
			public void onAdClicked(Ad ad) {
				markAdClickTime(FB);
			}

			@Override
			public void onLoggingImpression(Ad ad) {

			}
		});
		mFBAdView.loadAd();
	}

	/**
	 * On failure, tries Facebook if canLoadBanner allows it, else MoPub. Both a click and an
	 * opened ad store the click time, starting the 20-minute cooldown.
	 */
	void loadAdmob() {
		mAdmobAdView = new AdView(this);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdmobAdView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		mAdmobAdView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
		mAdmobAdView.loadAd(adRequest);
		mAdmobAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				Utils.log("Admob loaded...");
				if (mAdHolder != null) {
					mAdHolder.removeAllViews();
					mAdHolder.addView(mAdmobAdView);
					onAdLoadedBase();
				}
				// Counted even when mAdHolder is null, so the daily cap still advances.
				incrementAdCount(ADMOB);
				super.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Utils.log("Admob ad failed : " + errorCode);
				if (canLoadBanner(FB)) {
					loadFacebook();
				} else {
					initMopubAndRequest(0);
				}
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdClicked() {
				Utils.log("Admob clicked");
				markAdClickTime(ADMOB);
				super.onAdClicked();
			}

			@Override
			public void onAdOpened() {
				Utils.log("Admob opened");
				markAdClickTime(ADMOB);
				super.onAdOpened();
			}
		});
	}

	/**
	 * Hook for subclasses, called after the placeholder and after any network banner is placed in
	 * the holder.
	 */
	public void onAdLoadedBase() {
	}

	/**
	 * Converts dp to pixels rounding half up: at density 2.0, 50 dp gives 50 * 2 + 0.5 = 100.5,
	 * cast to 100.
	 */
	public int dip2px(float dipValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Container for banners; every ad callback checks it for null before touching it.
	 */
	private ViewGroup mAdHolder;

	/**
	 * Preferences are opened first because the checks below read them; a null holder loads
	 * nothing. The 50 dp minimum keeps the slot's height steady while banners swap.
	 */
	public void setAdHolder(ViewGroup holder) {

		this.mAdHolder = holder;
		mSP = getSharedPreferences("app", MODE_PRIVATE);
		if (mAdHolder != null) {
			mAdHolder.removeAllViews();
			mAdHolder.setMinimumHeight(dip2px(50));
			mAdHolder.addView(loadDummyAd());
			mAdHolder.setVisibility(View.VISIBLE);
			onAdLoadedBase();

			// Picks the first network whose cooldown and cap allow a request; MoPub has no check
			// here and is the last resort.
			if (canLoadBanner(ADMOB)) {
				loadAdmob();
			} else if (canLoadBanner(FB)) {
				loadFacebook();
			} else {
				initMopubAndRequest(0);
			}
		}


	}

}
