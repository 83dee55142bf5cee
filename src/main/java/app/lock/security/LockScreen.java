/*
 * When unlocked, opens the app list and finishes the lock screen.
 */
package app.lock.security;

import android.content.Intent;

public class LockScreen extends LockbaseActivity {
	@Override
	public void unlock() {
		Intent i = new Intent(this, AppsListActivity.class);
		startActivity(i);
		finish();

	}
}
