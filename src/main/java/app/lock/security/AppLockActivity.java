/*
 * Lock screen shown for the app named by the forapp extra. Unlocking, through unlock() or the
 * allow button, broadcasts UNLOCK_APP to this app with allow set and that package. Revoke and back
 * send the user to the home screen. An ALLOW_APP broadcast naming the same package closes the
 * screen, and pausing closes it too unless an unlock or back press has already cleared
 * mShouldFinish.
 */
package app.lock.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

public class AppLockActivity extends LockbaseActivity {
	BroadcastReceiver mBroadcastReceiver;
	boolean mShouldFinish=true;
	String mForApp="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void init() {
		super.init();
		mForApp=getIntent().getStringExtra("forapp");
		mPattern = findViewById(R.id.patternView);
		findViewById(R.id.allow).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike unlock(), this does not finish the screen; it stays open until an
				// ALLOW_APP broadcast for mForApp arrives or the screen is paused.
				Intent allow=new Intent(AppLockService.UNLOCK_APP);
				allow.putExtra("allow", true);
				allow.putExtra("forapp", mForApp);
				allow.setPackage(getPackageName());
				sendBroadcast(allow);
				
			}
		});
		findViewById(R.id.revoke).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent home=new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(home);
				finish();
				
			}
		});
		mBroadcastReceiver=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String forApp=intent.getStringExtra("forapp");
			// TextUtils.equals treats two nulls as equal, so a screen with no forapp extra closes
			// on any ALLOW_APP broadcast that carries none.
			if( TextUtils.equals(forApp, mForApp)){
				finish();
			}
				
			}
		};
		IntentFilter filter=new IntentFilter(AppLockService.ALLOW_APP);
		// Not exported, so only broadcasts from this app reach the receiver.
		ContextCompat.registerReceiver(this, mBroadcastReceiver, filter,
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {
		if(mShouldFinish) {
			finish();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		Utils.Log("a2", "app lock screen destroy    ");
		super.onDestroy();
	}

	@Override
	public void unlock() {
		// Marks the exit as deliberate so that onPause does not call finish again.
		mShouldFinish=false;
		Intent allow=new Intent(AppLockService.UNLOCK_APP);
		allow.putExtra("allow", true);
		allow.putExtra("forapp", mForApp);
		allow.setPackage(getPackageName());
		sendBroadcast(allow);
		finish();
	}

	@Override
	public void onBackPressed() {
		mShouldFinish=false;
		Intent home=new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
		finish();
		super.onBackPressed();
	}
}
