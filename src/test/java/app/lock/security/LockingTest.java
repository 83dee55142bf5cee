/*
 * Robolectric tests of locking. The MainActivity switch starts or stops AppLockService, and
 * without usage access it shows a dialog instead. The service is expected to open AppLockActivity
 * when a locked package comes to the front. The service reacts to the screen, reload and allow
 * broadcasts. The lock screen's PIN, back and pause handling are checked, and package changes
 * reach AppChangeReceiver. Usage events are added to the shadow UsageStatsManager, and real time
 * passes so the service can poll them.
 */
package app.lock.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The locking switch, AppLockService watching the front app, AppLockActivity,
 * and the manifest's package change receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class LockingTest {

	static final String CHAT = "com.example.chat";
	static final String BANK = "com.example.bank";

	Application mApp;
	DbManager mDb;
	ServiceController<AppLockService> mService;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mDb = new DbManager(mApp);
		// A stored PIN for the lock screens to compare typed digits with.
		PinTest.prefs().edit().putString("pin", "1357").commit();
	}

	@After
	public void tearDown() {
		// Destroys the service so its receivers and timed checks don't carry into the next test.
		if (mService != null) {
			mService.destroy();
		}
	}

	private void usageAccess(int mode) {
		// Sets this app's usage-stats app op, which decides whether MainActivity starts the
		// service or asks for access.
		shadowOf((AppOpsManager) mApp.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), mApp.getPackageName(), mode);
	}

	private AppLockService startService() {
		// Create, then one start command with flags 0 and start id 1, as the system would deliver
		// it.
		mService = Robolectric.buildService(AppLockService.class).create().startCommand(0, 1);
		return mService.get();
	}

	/** The package comes to the front, then the service gets time for two ticks. */
	private void resume(String pack) throws InterruptedException {
		// Adds a resumed event stamped now. The sleep is real time because the service checks on
		// its own timer, and idling then delivers the main-thread work it posted.
		shadowOf((UsageStatsManager) mApp.getSystemService(Context.USAGE_STATS_SERVICE))
				.addEvent(pack, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
		Thread.sleep(1600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void broadcast(Intent intent) {
		mApp.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app the last lock screen was opened for, or null; forgets the others. */
	private String lockedFor() {
		String forApp = null;
		Intent next;
		// Drains every started activity. Each must be AppLockActivity started with NEW_TASK, and
		// the last one's app is returned.
		while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
			assertEquals(AppLockActivity.class.getName(), next.getComponent().getClassName());
			assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			forApp = next.getStringExtra("forapp");
		}
		return forApp;
	}

	private ActivityController<AppLockActivity> lockScreen(String forApp) {
		Intent i = new Intent(mApp, AppLockActivity.class).putExtra("forapp", forApp);
		return Robolectric.buildActivity(AppLockActivity.class, i).setup();
	}

	@Test
	public void switchRunsServiceInForegroundWithNotification() {
		usageAccess(AppOpsManager.MODE_ALLOWED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Switch onOff = activity.findViewById(R.id.on_off);
		// With usage access allowed, the switch starts checked and the service is started.
		assertTrue(onOff.isChecked());
		assertEquals(AppLockService.class.getName(),
				shadowOf(mApp).getNextStartedService().getComponent().getClassName());

		Notification n = shadowOf(startService()).getLastForegroundNotification();
		assertEquals(mApp.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(mApp.getString(R.string.running_status), n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("app_locker", n.getChannelId());
		assertEquals(LaunchActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Turning the switch off stops the service and stores enabled as false, so a new
		// MainActivity shows it off.
		onOff.performClick();
		assertEquals(AppLockService.class.getName(),
				shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		assertFalse(PinTest.prefs().getBoolean("enabled", true));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(((Switch) activity.findViewById(R.id.on_off)).isChecked());
	}

	@Test
	public void withoutUsageAccessTheDialogOpensItsSettings() {
		// Without usage access the permission dialog appears, even after recreate, and no service
		// is started.
		usageAccess(AppOpsManager.MODE_IGNORED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Turning the screen recreates the dialog fragment along with the activity.
		MainActivity activity = controller.recreate().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.provide_permission), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(shadowOf(mApp).getAllStartedServices().stream().noneMatch(
				i -> i.getComponent().getClassName().equals(AppLockService.class.getName())));
	}

	@Test
	public void lockedAppIsCoveredUntilUnlockedThenUntilAnotherAppComes() throws Exception {
		mDb.addPackage(CHAT);
		mDb.addPackage(BANK);
		startService();
		resume(CHAT);
		assertEquals(CHAT, lockedFor());

		// Two lock screens for one app: unlocking either one finishes both and broadcasts
		// ALLOW_APP with that app.
		ActivityController<AppLockActivity> other = lockScreen(CHAT);
		AppLockActivity activity = lockScreen(CHAT).get();
		PinTest.type(activity, "1357");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(other.get().isFinishing());
		Intent allowed = shadowOf(mApp).getBroadcastIntents().stream()
				.filter(i -> AppLockService.ALLOW_APP.equals(i.getAction())).findFirst().get();
		assertEquals(CHAT, allowed.getStringExtra("forapp"));

		// The allowed app stays open until another app comes to the front; after that it is locked
		// again.
		resume(CHAT);
		assertNull(lockedFor());
		resume("com.example.free");
		assertNull(lockedFor());
		resume(CHAT);
		assertEquals(CHAT, lockedFor());
	}

	@Test
	public void lockScreenKeepsWrongPinAndSendsBackHome() {
		ActivityController<AppLockActivity> controller = lockScreen(BANK);
		AppLockActivity activity = controller.get();
		// A wrong PIN leaves the screen open and sends no broadcast.
		PinTest.type(activity, "1111");
		assertFalse(activity.isFinishing());
		assertTrue(shadowOf(mApp).getBroadcastIntents().isEmpty());

		// Back sends the user to the home screen, and pausing also finishes the lock screen.
		activity.onBackPressed();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(activity.isFinishing());

		AppLockActivity left = lockScreen(BANK).pause().get();
		assertTrue(left.isFinishing());
	}

	@Test
	public void screenOffStopsChecksUntilUserPresent() throws Exception {
		mDb.addPackage(BANK);
		startService();
		// After screen off, a locked app in front opens nothing; checks go on again after the user
		// present broadcast.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		resume(BANK);
		assertNull(lockedFor());
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		resume(BANK);
		assertEquals(BANK, lockedFor());
	}

	@Test
	public void reloadPicksUpLockChanges() throws Exception {
		// The lock is stored after the service has started, so only the reload broadcast can make
		// it seen; removing it and reloading again stops the lock screen.
		startService();
		mDb.addPackage(BANK);
		broadcast(new Intent(AppLockService.RELOAD));
		resume(BANK);
		assertEquals(BANK, lockedFor());

		mDb.removePackage(BANK);
		broadcast(new Intent(AppLockService.RELOAD));
		resume(BANK);
		assertNull(lockedFor());
	}

	@Test
	public void packageChangesRescanAppsAndAreLogged() throws Exception {
		startService();
		AppsTest.install("com.example.new", "New", true);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new"));
		// Sent with a package data URI, this broadcast is expected to make the stored list include
		// the new app.
		broadcast(added);
		assertEquals("com.example.new", mDb.loadApps().get(0).pack);

		// The host registers manifest receivers without their data scheme, so the manifest entry is
		// resolved through the package manager and handed the broadcast.
		for (String action : new String[]{Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED,
				Intent.ACTION_PACKAGE_REPLACED}) {
			added.setAction(action);
			List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(added, 0);
			// Each of the three actions has to resolve to AppChangeReceiver, and calling it
			// directly logs the action under tag "a1".
			assertEquals(AppChangeReceiver.class.getName(), receivers.get(0).activityInfo.name);
			ShadowLog.clear();
			((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance())
					.onReceive(mApp, added);
			assertEquals("appchange receiver : " + action, ShadowLog.getLogsForTag("a1").get(0).msg);
		}
	}
}
