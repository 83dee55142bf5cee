/*
 * Screen with one switch for the intruder alert setting, storing it as intruder_alert in the
 * default shared preferences and showing on or off in the action bar title.
 */
package app.lock.security;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

public class IntruderActivity extends BaseActivity {

	public static final int KEY_LENGTH = 4;
	Switch mSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intruder_alert);
		init();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button just closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void init() {

		mSwitch = findViewById(R.id.on_off);
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceManager.getDefaultSharedPreferences(IntruderActivity.this).edit()
						.putBoolean("intruder_alert", isChecked).commit();
				getSupportActionBar().setTitle(getString(R.string.intruder_alert) + " - " +
						(isChecked ? getString(R.string.on) : getString(R.string.off)));
			}
		});
		// The listener is attached first, so setChecked with a stored true fires it and rewrites
		// the same value and title; the title is then set explicitly for the case where the state
		// does not change.
		boolean on = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("intruder_alert", false);
		mSwitch.setChecked(on);
		getSupportActionBar().setTitle(getString(R.string.intruder_alert) + " - " +
				(on ? getString(R.string.on) : getString(R.string.off)));
	}
}
