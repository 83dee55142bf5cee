/*
 * Robolectric tests for the app lists. AppLoadService fills the store from the launchable
 * installed apps. MainActivity shows one combined list, with a locked section above all apps.
 * AppsListActivity keeps its two fragments in step when apps are locked or unlocked. Other tests
 * cover DbManager's lock and app storage, the adapters' header and row layout, the menu, and the
 * intruder switch. Helpers install packages into the shadow package manager and find laid-out rows
 * by their package tag.
 */
package app.lock.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Loading the installed apps, the combined list, the two fragments and the intruder setting,
 * with the store and the row layouts they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

	Application mApp;
	DbManager mDb;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mDb = new DbManager(mApp);
		// Runs AsyncTask work inline on the calling thread, so loads finish before the asserts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Only packages with a MAIN/LAUNCHER activity are expected in the stored list, so launchable
	 * adds that filter.
	 */
	static void install(String pack, String label, boolean launchable) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pack;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pack;
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		if (launchable) {
			ComponentName main = new ComponentName(pack, pack + ".Main");
			pm.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(main, filter);
		}
	}

	static AppInfo app(String pack, String name) {
		AppInfo info = new AppInfo();
		info.pack = pack;
		info.name = name;
		return info;
	}

	/** Lays the list out and returns the last row tagged with the package. */
	static View row(RecyclerView list, String pack) {
		// Idles first so pending adapter changes apply, then lays the list out at a fixed 480 by
		// 2000 pixels so rows exist as children.
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		View found = null;
		// Keeps the last match. A locked package appears twice, and the later row, in the all-apps
		// section, is returned.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (pack.equals(list.getChildAt(i).getTag())) {
				found = list.getChildAt(i);
			}
		}
		assertNotNull(pack, found);
		return found;
	}

	static int check(View row) {
		// The resource id the lock icon was inflated from tells the checked box from the blank
		// one.
		return shadowOf(((ImageView) row.findViewById(R.id.locked_status)).getDrawable()).getCreatedFromResId();
	}

	private void waitForAppsLoaded() throws InterruptedException {
		// Registers for APPS_RELOADED before the service is created so the broadcast isn't missed.
		// It then polls up to 100 times at 50 ms, about 5 seconds, idling the main looper so the
		// receiver runs.
		final boolean[] loaded = {false};
		mApp.registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context c, Intent i) {
				loaded[0] = true;
			}
		}, new IntentFilter(AppLoadService.APPS_RELOADED));
		Robolectric.buildService(AppLoadService.class).create();
		for (int i = 0; i < 100 && !loaded[0]; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(loaded[0]);
	}

	@Test
	public void loadServiceStoresLaunchableAppsButThisOne() throws Exception {
		install("com.example.zeta", "Zeta", true);
		install("com.example.alpha", "Alpha", true);
		install("com.example.hidden", "Hidden", false);
		waitForAppsLoaded();
		ArrayList<AppInfo> apps = mDb.loadApps();
		// Hidden has no launcher activity and is left out; the rest come back sorted by label,
		// Alpha before Zeta.
		assertEquals(2, apps.size());
		assertEquals("com.example.alpha", apps.get(0).pack);
		assertEquals("Zeta", apps.get(1).name);
	}

	@Test
	public void mainListLoadsAppsAndTogglesLocks() throws Exception {
		install("com.example.alpha", "Alpha", true);
		install("com.example.beta", "Beta", true);
		// Still locked after it was uninstalled: it has no row.
		mDb.addPackage("com.example.gone");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shadowOf(mApp).getAllStartedServices().stream().anyMatch(
				i -> i.getComponent().getClassName().equals(AppLoadService.class.getName())));
		waitForAppsLoaded();
		RecyclerView list = activity.findViewById(R.id.apps_list);
		assertEquals(3, list.getAdapter().getItemCount());

		// Clicking a row in all apps locks it, stores it, and sends the reload broadcast checked
		// below.
		row(list, "com.example.beta").performClick();
		assertTrue(mDb.loadLockedApps().contains("com.example.beta"));
		java.util.List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		assertEquals("com.applock.RELOAD", sent.get(sent.size() - 1).getAction());
		// header, Beta, header, Alpha, Beta
		assertEquals(5, list.getAdapter().getItemCount());
		View locked = row(list, "com.example.beta");
		assertEquals(R.drawable.ic_check_box_grey600_24dp, check(locked));
		assertEquals("Alpha", ((android.widget.TextView) row(list, "com.example.alpha").findViewById(R.id.app_name)).getText());
		assertEquals(View.VISIBLE, locked.findViewById(R.id.lock_text).getVisibility());
		// A reload after the apps are loaded again keeps one row per locked app.
		mApp.sendBroadcast(new Intent(AppLoadService.APPS_RELOADED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, list.getAdapter().getItemCount());
		locked = row(list, "com.example.beta");

		// Clicking the row in the locked section unlocks it. Only the uninstalled lock is left,
		// and the list goes back to 3 items with a blank box.
		locked.performClick();
		assertEquals(Arrays.asList("com.example.gone"), mDb.loadLockedApps());
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals(R.drawable.ic_check_box_outline_blank_grey600_24dp, check(row(list, "com.example.beta")));
	}

	@Test
	public void mainListRowLayout() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.AppsAdapter adapter = activity.mAdapter;
		// Replaces the activity's lists directly, so the adapter counts come only from these
		// values.
		activity.mAppInfo = new ArrayList<>(Arrays.asList(app("a", "A"), app("b", "B"), app("c", "C")));
		activity.mLockedApps = new ArrayList<>();
		activity.mLockedAppInfo = new ArrayList<>();
		// With no locks: one header (type 0) and three rows (type 1).
		assertEquals(4, adapter.getItemCount());
		assertEquals(0, adapter.getItemViewType(0));
		assertEquals(1, adapter.getItemViewType(1));

		activity.mLockedApps.add("b");
		activity.mLockedAppInfo.add(activity.mAppInfo.get(1));
		// One lock adds a locked header and its row: header, b, header, a, b, c.
		assertEquals(6, adapter.getItemCount());
		assertEquals(Arrays.asList(0, 1, 0, 1, 1, 1), Arrays.asList(adapter.getItemViewType(0),
				adapter.getItemViewType(1), adapter.getItemViewType(2), adapter.getItemViewType(3),
				adapter.getItemViewType(4), adapter.getItemViewType(5)));
	}

	@Test
	public void allAppsRowLayout() {
		AllAppsFragment fragment = new AllAppsFragment();
		// The fragment isn't attached, so the adapter that setAppsList fills is made by hand.
		fragment.mAdapter = fragment.new AppsAdapter();
		fragment.setAppsList(new ArrayList<>(Arrays.asList(app("x.one", "One"), app("x.two", "Two"))));
		// Two plain packages share one header: 1 + 2 = 3.
		assertEquals(3, fragment.mAdapter.getItemCount());
		assertEquals(1, fragment.mAdapter.getItemViewType(2));

		fragment.setAppsList(new ArrayList<>(Arrays.asList(app("com.whatsapp", "WhatsApp"), app("x.one", "One"))));
		// header, WhatsApp, header, One
		assertEquals(4, fragment.mAdapter.getItemCount());
		assertEquals(0, fragment.mAdapter.getItemViewType(2));
		assertEquals(1, fragment.mAdapter.getItemViewType(3));
	}

	@Test
	public void dbManagerKeepsOneLockPerPackageAndSortsApps() {
		mDb.addPackage("p.one");
		// Adding the same package twice stores one lock.
		mDb.addPackage("p.one");
		mDb.addPackage("p.two");
		mDb.removePackage("p.two");
		assertEquals(Arrays.asList("p.one"), mDb.loadLockedApps());

		// The second save replaces the first, so Old is gone and the result is sorted by name.
		mDb.saveApps(new ArrayList<>(Arrays.asList(app("p.old", "Old"))));
		mDb.saveApps(new ArrayList<>(Arrays.asList(app("p.b", "Banana"), app("p.a", "Apple"))));
		ArrayList<AppInfo> apps = mDb.loadApps();
		assertEquals(2, apps.size());
		assertEquals("Apple", apps.get(0).name);
		assertEquals("p.b", apps.get(1).pack);
	}

	@Test
	public void appsListKeepsBothFragmentsInStep() {
		// The apps are only saved, not installed, so the activity takes its lists straight from
		// the store.
		mDb.saveApps(new ArrayList<>(Arrays.asList(app("com.whatsapp", "WhatsApp"),
				app("com.example.notes", "Notes"), app("com.example.maps", "Maps"))));
		AppsListActivity activity = Robolectric.buildActivity(AppsListActivity.class).setup().get();
		LockedAppsFragment locked = activity.mLockedAppsFragment;
		AllAppsFragment all = activity.mAllAppsFragment;
		// The empty view shows while nothing is locked.
		assertEquals(View.VISIBLE, locked.mNoApps.getVisibility());

		row(all.mAppslist, "com.whatsapp").performClick();
		assertEquals(String.format(activity.getString(R.string.app_locked), "WhatsApp"),
				ShadowToast.getTextOfLatestToast());
		row(all.mAppslist, "com.example.notes").performClick();
		assertEquals(View.GONE, locked.mNoApps.getVisibility());
		// Both locks from All apps reached the locked fragment's own list through the listener.
		assertEquals(2, locked.mAppInfo.size());
		assertEquals(R.drawable.ic_check_box_grey600_24dp, check(row(locked.mAppslist, "com.whatsapp")));

		// Unlocking in the locked list updates the store, that list, and the all-apps fragment's
		// lock names and check box.
		row(locked.mAppslist, "com.whatsapp").performClick();
		assertEquals(Arrays.asList("com.example.notes"), mDb.loadLockedApps());
		assertEquals(1, locked.mAppInfo.size());
		assertFalse(all.mLockedApps.contains("com.whatsapp"));
		assertEquals(R.drawable.ic_check_box_outline_blank_grey600_24dp, check(row(all.mAppslist, "com.whatsapp")));

		// Unlocking in All apps takes the row out of Locked apps.
		row(all.mAppslist, "com.example.notes").performClick();
		assertTrue(locked.mAppInfo.isEmpty());
		assertEquals(View.VISIBLE, locked.mNoApps.getVisibility());
	}

	@Test
	public void appsListMenuOpensTheOtherScreens() {
		AppsListActivity activity = Robolectric.buildActivity(AppsListActivity.class).setup().get();
		// Parallel arrays: item i must open screens[i], and none may carry the first-run extra.
		int[] items = {R.id.lock_settings, R.id.change_pin, R.id.intruder_alert};
		Class<?>[] screens = {MainActivity.class, PINSetupActivity.class, IntruderActivity.class};
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertFalse(next.hasExtra("launchapp"));
		}
	}

	@Test
	public void intruderSwitchIsStoredAndShownInTitle() {
		IntruderActivity activity = Robolectric.buildActivity(IntruderActivity.class).setup().get();
		assertTrue(activity.getSupportActionBar().getTitle().toString().endsWith(activity.getString(R.string.off)));
		((Switch) activity.findViewById(R.id.on_off)).performClick();
		// The switch writes to the default preferences, not prefs "app", and the title suffix
		// follows it.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("intruder_alert", false));
		assertTrue(activity.getSupportActionBar().getTitle().toString().endsWith(activity.getString(R.string.on)));
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// With home-as-up set, the home item finishes the activity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
