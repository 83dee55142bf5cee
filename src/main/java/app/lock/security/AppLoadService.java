/*
 * Builds the list of launchable installed apps on a background thread started at creation. It
 * saves the list through DbManager, broadcasts APPS_RELOADED and then stops itself. onDestroy sets
 * mDestroyed, which the loop checks before each app, so a stopped service ends early and does not
 * save a partial list.
 */
package app.lock.security;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AppLoadService extends Service {
	public static final String APPS_RELOADED = "app.lock.security.APPS_LOADED";
	boolean mDestroyed = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		loaderThread();
		super.onCreate();
	}

	private void loaderThread() {
		new Thread() {
			@Override
			public void run() {
				loadApps();
				// Sent after saving, so receivers that read the database see the new list.
				sendBroadcast(new Intent(APPS_RELOADED));
				stopSelf();
				super.run();
			}

		}.start();
	}

	@Override
	public void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}

	private void loadApps() {
		PackageManager packageManager = getPackageManager();
		List<ApplicationInfo> list = packageManager
				.getInstalledApplications(PackageManager.GET_META_DATA);
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		DbManager dbManager=new DbManager(this);
		int count = list.size();
		String ourPack=this.getPackageName();
		for (int i = 0; i < count; i++) {
			if(mDestroyed){
				break;
			}
			AppInfo app = new AppInfo();
			ApplicationInfo applicationInfo = list.get(i);
			Intent launchIntent = packageManager
					.getLaunchIntentForPackage(applicationInfo.packageName);
			// Only packages with a launcher intent are listed, and this app's own package is left
			// out.
			if (launchIntent != null) {
				try {
					PackageInfo pInfo = packageManager.getPackageInfo(
							applicationInfo.packageName, PackageManager.GET_ACTIVITIES);
					app.pack = pInfo.packageName;
					app.name = pInfo.applicationInfo.loadLabel(packageManager)
							.toString();
					if(!TextUtils.equals(pInfo.packageName, ourPack)){
						apps.add(app);
					}
							
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		if(!mDestroyed){
			dbManager.saveApps(apps);
		}
		Utils.Log("A1", "total apps - " + apps.size());
	}
}
