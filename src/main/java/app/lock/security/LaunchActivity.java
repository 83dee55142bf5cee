/*
 * Entry screen with no UI: it sends the user to PIN setup when no PIN is stored in the "app"
 * preferences, otherwise to the lock screen, makes sure the notification channel exists, and
 * finishes so it leaves no entry in the back stack.
 */
package app.lock.security;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

public class LaunchActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences("app", Context.MODE_PRIVATE);
		// A missing pin and an empty one both count as no PIN.
		if (TextUtils.isEmpty(sp.getString("pin", ""))) {
			Intent i = new Intent(this, PINSetupActivity.class);
			i.putExtra("launchapp", true);
			startActivity(i);

		} else {
			Intent i = new Intent(this, LockScreen.class);
			startActivity(i);
		}
		createNotificationChannel(this);
		finish();
	}

	private void createNotificationChannel(Context c) {

		// Channels exist only from API 26, so older versions skip this; recreating the same id on
		// later launches updates the channel rather than adding another.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.app_name);
			String description = name + "";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel("app_locker", "Reminders", importance);
			channel.setDescription(description);
			NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

}
