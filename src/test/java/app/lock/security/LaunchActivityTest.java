/*
 * Starts LaunchActivity as the launcher would, and checks that it finishes and what it opens next.
 * Without a stored PIN it opens PINSetupActivity in first-run mode and creates the "app_locker"
 * notification channel; with a PIN in prefs "app" it opens LockScreen.
 */
package app.lock.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: LaunchActivity as the launcher opens it, once without and once with a PIN.
 * Run alone with -Dtest=LaunchActivityTest, it reports which screen opened.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	/**
	 * Shared by both tests. It prints the short class name of the opened screen, marked when the
	 * first-run extra is set.
	 */
	private Intent launch() {
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("Security opened " + next.getComponent().getShortClassName()
				+ (next.getBooleanExtra("launchapp", false) ? " (first run)" : ""));
		return next;
	}

	@Test
	public void noPinOpensFirstRunSetup() {
		Intent next = launch();
		assertEquals(PINSetupActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("launchapp", false));
		// The channel has to exist once launch returns, before any service posts to it.
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		assertNotNull(nm.getNotificationChannel("app_locker"));
	}

	@Test
	public void storedPinOpensLockScreen() {
		// Stored before launch, because LaunchActivity decides on its PIN check.
		RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE)
				.edit().putString("pin", "1234").commit();
		assertEquals(LockScreen.class.getName(), launch().getComponent().getClassName());
	}
}
