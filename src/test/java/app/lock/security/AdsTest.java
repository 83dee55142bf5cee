/*
 * Robolectric tests of the banner chain that AppsListActivity starts through BaseActivity. After
 * the main looper runs, each network's view has been created, yet the in-house banner is the only
 * child left in the holder, and clicking it opens a store page. Further tests drive canLoadBanner
 * through three preference keys per network (last click time, day of year and show count), and
 * check that getAdShowCount resets a count stored for another day.
 */
package app.lock.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * The banner chain in BaseActivity, and the rules that gate each network.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * One minute in milliseconds. The product fits in an int before it widens to long.
	 */
	static final long MINUTE = 60 * 1000;

	AppsListActivity mActivity;
	SharedPreferences mSP;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(AppsListActivity.class).setup().get();
		mSP = PinTest.prefs();
	}

	/**
	 * Records a click minutesAgo minutes back and sets today as the day, so the count is read as
	 * is and not reset.
	 */
	private void clickedAndShown(String network, long minutesAgo, int count) {
		mSP.edit().putLong(network + "_lastClick", System.currentTimeMillis() - minutesAgo * MINUTE)
				.putInt(network + "_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
				.putInt(network + "_adcount", count).commit();
	}

	@Test
	public void inHouseBannerStaysAfterEveryNetworkFails() {
		ViewGroup holder = mActivity.findViewById(R.id.ad_holder);
		assertEquals(View.VISIBLE, holder.getVisibility());
		assertSame(mActivity.mInHouseAd, holder.getChildAt(0));
		// Runs the queued main-thread work so every network gets its turn to load and fail.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(mActivity.mAdmobAdView);
		assertNotNull(mActivity.mFBAdView);
		assertNotNull(mActivity.mMopubAdView);
		assertEquals(1, holder.getChildCount());
		assertSame(mActivity.mInHouseAd, holder.getChildAt(0));

		holder.getChildAt(0).performClick();
		Intent store = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=expense.tracker", store.getDataString());
	}

	@Test
	public void recentClickOrDailyCountSkipsANetwork() {
		// Limits as tested: ADMOB is blocked 19 minutes after a click, allowed at 21 minutes with
		// 9 shows, and blocked at 10 shows. FB needs 120 minutes and fewer than 5 shows. "mopub"
		// passes at 21 minutes even with 50 shows.
		clickedAndShown(BaseActivity.ADMOB, 19, 0);
		assertFalse(mActivity.canLoadBanner(BaseActivity.ADMOB));
		clickedAndShown(BaseActivity.ADMOB, 21, 9);
		assertTrue(mActivity.canLoadBanner(BaseActivity.ADMOB));
		clickedAndShown(BaseActivity.ADMOB, 21, 10);
		assertFalse(mActivity.canLoadBanner(BaseActivity.ADMOB));

		clickedAndShown(BaseActivity.FB, 119, 0);
		assertFalse(mActivity.canLoadBanner(BaseActivity.FB));
		clickedAndShown(BaseActivity.FB, 121, 4);
		assertTrue(mActivity.canLoadBanner(BaseActivity.FB));
		clickedAndShown(BaseActivity.FB, 121, 5);
		assertFalse(mActivity.canLoadBanner(BaseActivity.FB));

		clickedAndShown("mopub", 21, 50);
		assertTrue(mActivity.canLoadBanner("mopub"));
		clickedAndShown("mopub", 19, 0);
		assertFalse(mActivity.canLoadBanner("mopub"));
	}

	@Test
	public void showCountStartsAgainOnANewDay() {
		clickedAndShown(BaseActivity.ADMOB, 0, 7);
		assertEquals(7, mActivity.getAdShowCount(BaseActivity.ADMOB));
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// Yesterday, or day 2 on the first day of the year, so the stored day differs from today
		// and stays a valid day.
		mSP.edit().putInt(BaseActivity.ADMOB + "_day", today == 1 ? 2 : today - 1).commit();
		// Reading a stale count returns 0 and writes back today with a zero count, as the next two
		// asserts check.
		assertEquals(0, mActivity.getAdShowCount(BaseActivity.ADMOB));
		assertEquals(today, mSP.getInt(BaseActivity.ADMOB + "_day", -1));
		assertEquals(0, mSP.getInt(BaseActivity.ADMOB + "_adcount", -1));
	}
}
