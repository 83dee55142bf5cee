/*
 * Logs the action of every broadcast it receives and does nothing else.
 */
package app.lock.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppChangeReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		
		Utils.Log("a1", "appchange receiver : "+intent.getAction());
		

	}

}
