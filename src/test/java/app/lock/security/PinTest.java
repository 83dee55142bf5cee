/*
 * Drives the PIN setup, email setup and lock screen activities under Robolectric by clicking their
 * keypad and save buttons, then checks what they leave behind: the "pin" and "email" keys in the
 * "app" preferences, the latest toast, the dot drawables, the next started intent and whether the
 * activity is finishing. The static helpers turn a key string into clicks and read preferences and
 * dots, so each test is a short script of typing and assertions. Only the lock-screen test writes
 * a PIN before starting its activity.
 */
package app.lock.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting the PIN, the recovery email and unlocking this app.
 */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

	/**
	 * Ordered by digit value, so DIGITS[d] is the button id for digit d.
	 */
	static final int[] DIGITS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
			R.id.six, R.id.seven, R.id.eight, R.id.nine};

	/** Taps the keypad: a digit, or '<' for the delete key. */
	static void type(Activity activity, String keys) {
		for (char c : keys.toCharArray()) {
			// c - '0' turns '7' into 7; keys must hold only digits and '<', because a letter such
			// as 'a' gives index 49 and throws ArrayIndexOutOfBoundsException.
			activity.findViewById(c == '<' ? R.id.back : DIGITS[c - '0']).performClick();
		}
	}

	static SharedPreferences prefs() {
		// Opens the same private "app" file whose "pin" and "email" keys the tests assert on.
		return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
	}

	static int dot(Activity activity, int id) {
		// Gives the resource id the dot's background was inflated from, so tests compare it with
		// R.drawable.entered_pin or empty_pin rather than comparing drawables.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private PINSetupActivity pinSetup(boolean firstRun) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PINSetupActivity.class);
		if (firstRun) {
			// Without this extra the activity opens as a PIN change, which
			// changePinHasUpButtonAndJustCloses checks.
			i.putExtra("launchapp", true);
		}
		// setup() takes the activity through create, start and resume, so its views exist and
		// accept clicks.
		return Robolectric.buildActivity(PINSetupActivity.class, i).setup().get();
	}

	private String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.title_pin)).getText().toString();
	}

	@Test
	public void firstRunStoresPinAndOpensEmailSetup() {
		PINSetupActivity activity = pinSetup(true);
		assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		type(activity, "1234");
		assertEquals(activity.getString(R.string.confirm_pin), title(activity));
		// The same four digits entered again confirm the PIN, which is stored as the string
		// "1234".
		type(activity, "1234");
		assertEquals("1234", prefs().getString("pin", null));
		assertEquals(activity.getString(R.string.pin_confirmed), ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmailSetupActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("launchapp", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mismatchStartsOverAndDeleteTakesBackADigit() throws Exception {
		PINSetupActivity activity = pinSetup(true);
		type(activity, "1234");
		// Lets pending main-looper work run before the dots are checked; after a complete first
		// entry num1 shows empty again.
		Thread.sleep(700);
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.empty_pin, dot(activity, R.id.num1));
		// A different second entry is rejected: a toast, the title back to set_pin, and nothing
		// stored.
		type(activity, "4321");
		assertEquals(activity.getString(R.string.pin_mismatch), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.set_pin), title(activity));
		assertNull(prefs().getString("pin", null));

		// Two digits and a delete leave one filled dot: num1 entered, num2 empty.
		type(activity, "12<");
		assertEquals(R.drawable.entered_pin, dot(activity, R.id.num1));
		assertEquals(R.drawable.empty_pin, dot(activity, R.id.num2));
		type(activity, "567");
		// 1 plus 567 made the first entry 1567, so repeating 1567 confirms it, showing the deleted
		// 2 was not counted.
		type(activity, "1567");
		assertEquals("1567", prefs().getString("pin", null));
	}

	@Test
	public void changePinHasUpButtonAndJustCloses() {
		PINSetupActivity activity = pinSetup(false);
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Eight digits in one call: the first four set the PIN and the next four confirm 9876.
		type(activity, "98769876");
		assertEquals("9876", prefs().getString("pin", null));
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void emailSetupStoresValidAddressOnly() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EmailSetupActivity.class);
		i.putExtra("launchapp", true);
		EmailSetupActivity activity = Robolectric.buildActivity(EmailSetupActivity.class, i).setup().get();
		EditText email = activity.findViewById(R.id.email);
		// Empty text and an address with no domain are both refused: an error on the field, no
		// "email" key, activity left open.
		for (String bad : new String[]{"", "owner@"}) {
			email.setText(bad);
			activity.findViewById(R.id.save).performClick();
			assertNotNull(email.getError());
			assertFalse(prefs().contains("email"));
			assertFalse(activity.isFinishing());
		}
		email.setText("owner@example.com");
		activity.findViewById(R.id.save).performClick();
		assertEquals("owner@example.com", prefs().getString("email", null));
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lockScreenOpensAppListOnStoredPinOnly() {
		// commit() writes synchronously, so the PIN is stored before the lock screen is built.
		prefs().edit().putString("pin", "2468").commit();
		LockScreen activity = Robolectric.buildActivity(LockScreen.class).setup().get();
		type(activity, "246");
		assertEquals(R.drawable.entered_pin, dot(activity, R.id.num3));
		type(activity, "9");
		assertEquals(activity.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
		// The fourth digit completes 2469, which is wrong, so all dots return to empty.
		assertEquals(R.drawable.empty_pin, dot(activity, R.id.num1));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		// "1<" adds and removes a digit, so the entry that counts is exactly 2468.
		type(activity, "1<2468");
		assertEquals(AppsListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
