/*
 * Runs as a foreground service that watches which app is in front and starts AppLockActivity for
 * any package in the locked list loaded from DbManager. onCreate builds a Handler whose messages
 * call checkFrontApp, loads the list, registers one receiver for both package changes and the
 * app's control broadcasts, and enters the foreground. startTimer then posts a message every 500
 * ms. checkFrontApp compares the newest front package with the locked list and with mJustUnlocked.
 * UNLOCK_APP, screen-off, user-present and RELOAD broadcasts change those fields and start or stop
 * the timer. monitorUsageEvents and monitorProcesses are alternative polling loops that run until
 * mStopMonitor is set.
 */
package app.lock.security;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * The receiver and the handler are both created in onCreate on the service's main thread, so
 * checkFrontApp and onReceive read and write the same fields on that thread.
 */
public class AppLockService extends Service {
    /**
     * Received with a "forapp" extra naming the unlocked package; the service answers by
     * broadcasting ALLOW_APP with the same extra.
     */
    public static final String UNLOCK_APP = "com.applock.UNLOCK";
    public static final String RELOAD = "com.applock.RELOAD";
    public static final String ALLOW_APP = "com.applock.ALLOWAPP";

    BroadcastReceiver mBroadcastReceiver;

    Timer mTimer;
    Handler mHandler;

    /**
     * Set by screen-off and onDestroy and cleared by user-present; while set, a RELOAD does not
     * restart the timer, and the two monitor loops exit.
     */
    boolean mStopMonitor = false;
    boolean mMonitoring = false;
    /**
     * Set on unlock; each monitor loop sleeps one second once and then clears it.
     */
    boolean mCauseDelay = false;

    /**
     * A package in the locked list that may stay in front without the lock screen; cleared as soon
     * as some other package, other than this app, is seen in front.
     */
    String mJustUnlocked;
    /**
     * Holds the package for which the lock screen was last shown, and is cleared together with
     * mJustUnlocked.
     */
    String mJustLocked;
    String mThisApp;

    ActivityManager mAm;

    String mAppToLock = "";

    /**
     * Package names compared by exact string match in toBeLocked; replaced as a whole on each
     * RELOAD.
     */
    ArrayList<String> mLockedApps;
    UsageStatsManager mUsageStatsManager;

    @Override
    public void onCreate() {

        Utils.Log("a1", "Monitor service started");
        // Every message runs checkFrontApp whatever its what value, so the timer only needs to
        // send an empty message.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                checkFrontApp();
                super.handleMessage(msg);
            }
        };
        mThisApp = getPackageName();
        DbManager dbSql = new DbManager(this);
        mAm = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

        mLockedApps = dbSql.loadLockedApps();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The usage-event code paths are guarded by the same SDK check, so this field is only
            // read where it was set.
            mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        }
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Utils.Log("a1", "action  : " + intent.getAction());

                String action = intent.getAction();
                // Records the unlocked package so later checks let it through, and sets the delay
                // flag used by the monitor loops.
                if(UNLOCK_APP.equals(intent.getAction())) {
                    mJustUnlocked = intent.getStringExtra("forapp");
                    mCauseDelay = true;

                    Intent allowIntent = new Intent(ALLOW_APP);
                    allowIntent.putExtra("forapp", mJustUnlocked);
                    sendBroadcast(allowIntent);
                } else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // Cancelling stops the polling while the screen is off; USER_PRESENT starts it
                    // again.
                    mStopMonitor = true;
                    if(mTimer != null) {
                        mTimer.cancel();
                    }
                } else if(RELOAD.equals(intent.getAction())) {

                    // Re-reads the list from the database: an empty list stops polling, while a
                    // non-empty one restarts the timer unless the screen is off.
                    DbManager dbSql = new DbManager(AppLockService.this);
                    mLockedApps = dbSql.loadLockedApps();
                    if(mLockedApps.size() == 0){
                        if(mTimer!=null)
                            mTimer.cancel();
                    }else{
                        if(!mStopMonitor)
                        startTimer();
                    }
                } else if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {

                    // Unlocking the device clears the stop flag and restarts polling.
                    mStopMonitor = false;
                    startTimer();
                }else if(
                    Intent.ACTION_PACKAGE_REMOVED.equals(action) ||
                    Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action) ||
                            Intent.ACTION_PACKAGE_CHANGED.equals(action)
                ) {
                    // Any install, removal, update or component change rebuilds the stored list of
                    // launchable apps.
                    loadApps();
                }
            }
        };

        // Package broadcasts carry a package: data URI, so this filter needs the "package" scheme.
        // It is kept apart from the control filter because a filter with a scheme does not match
        // the data-less control intents.
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");

        registerReceiver(mBroadcastReceiver, packageFilter);

        IntentFilter intentFilter = new IntentFilter(UNLOCK_APP);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(RELOAD);
        // Not exported, so RELOAD and UNLOCK_APP are accepted only from this app, while the system
        // still delivers screen-off and user-present.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Notification id 1; the service stays in the foreground until it is destroyed.
        startForeground(1, displayNotification(this));

    }

    @Override
    public IBinder onBind(Intent t) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.Log("a1", "on start command");

        // Each start request replaces any running timer, so repeated starts never leave two timers
        // ticking.
        startTimer();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancelled Timer cannot schedule again, so a fresh one is built on every call.
     */
    void startTimer() {
        if(mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // First tick after 1000 ms, then one every 500 ms.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread. The message makes mHandler run checkFrontApp on
                // the thread that built the handler in onCreate. An empty or unloaded list skips
                // the tick.
                if(mLockedApps != null && mLockedApps.size() > 0) {
                    mHandler.sendEmptyMessage(1);
                }
            }
        }, 1000, 500);
    }

    @Override
    public void onDestroy() {
        // Setting the flag also ends the while loops in monitorUsageEvents and monitorProcesses.
        mStopMonitor = true;
        if(mTimer != null) {
            mTimer.cancel();
        }
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Polls with no pause other than the one-second unlock delay and returns only once
     * mStopMonitor is set, so it blocks whichever thread calls it.
     */
    private void monitorUsageEvents() {

        String packageName;
        // Reused across passes and cleared before each query so old events do not survive.
        SortedMap<Long, UsageEvents.Event> sort = new TreeMap<>();

        while(!mStopMonitor) {

            mMonitoring = true;

            //This delay is given in the starting, if comes from unlocking an app

            try {
                if(mCauseDelay) {
                    Thread.sleep(1000);
                    mCauseDelay = false;
                }
            } catch (InterruptedException e) {
                Utils.Log("A1", e.getMessage()+"");
                e.printStackTrace();
            }

            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                long end = System.currentTimeMillis();
                // Look back 10 seconds and take the event with the newest timestamp. A newest
                // event of any type other than ACTIVITY_RESUMED means no app is taken.
                long begin = end - 10000;
                UsageEvents usageEvents = mUsageStatsManager.queryEvents(begin, end);

                if (usageEvents != null) {
                    UsageEvents.Event event = new UsageEvents.Event();
                    sort.clear();
                    do {
                        usageEvents.getNextEvent(event);
                        sort.put(event.getTimeStamp(), event);
                    } while (usageEvents.getNextEvent(event));

                    if (!sort.isEmpty()) {
                        UsageEvents.Event lastEvent = sort.get(sort.lastKey());
                        packageName = lastEvent.getPackageName();
                        if (UsageEvents.Event.ACTIVITY_RESUMED != lastEvent.getEventType()) {
                            packageName = null;
                        }
                    } else {
                        packageName = null;
                    }
                }else {
                    packageName = null;
                }
            } else {
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                packageName = tasks.get(0).topActivity.getPackageName();
            }

            // System UI such as the notification shade is ignored, so pulling it down neither
            // locks nor clears the unlock.
            if(!TextUtils.isEmpty(packageName)) {
                if(!TextUtils.equals("com.android.systemui", packageName)) {
                    // A locked package is shown the lock screen unless it was just unlocked. Any
                    // other package except this app clears mJustUnlocked, so leaving an unlocked
                    // app locks it again next time. The lock screen itself, being this app, clears
                    // nothing.
                    if (toBeLocked(packageName) && !TextUtils.equals(mJustUnlocked, packageName)) {
                        showLockScreen(packageName);
                    } else if (!TextUtils.equals(mJustUnlocked, packageName) && !mThisApp.equals(packageName)) {
                        mJustUnlocked = null;
                    }
                }
            }
        }

        mMonitoring = false;
    }

    /**
     * Takes the first entry of the running-process list as the front app on Lollipop and later,
     * and the top task's package before that.
     */
    private void monitorProcesses() {

        String packageName;

        while(!mStopMonitor) {

            mMonitoring = true;

            //This delay is given in the starting, if comes from unlocking an app

            try {
                if(mCauseDelay) {
                    Thread.sleep(1000);
                    mCauseDelay = false;
                }
            } catch (InterruptedException e) {
                Utils.Log("A1", e.getMessage()+"");
                e.printStackTrace();
            }

            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ActivityManager.RunningAppProcessInfo> services = am.getRunningAppProcesses();

                if (services.get(0).processName.equals(("com.android.documentsui"))) {
                    // The documents UI process is treated as the downloads UI package, so locking
                    // that package also covers the documents UI.
                    packageName = "com.android.providers.downloads.ui";

                } else
                    packageName = services.get(0).processName;
            } else {
                List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                if(componentInfo != null) {
                    packageName = componentInfo.getPackageName();
                } else {
                    packageName = null;
                }
            }

            // Unlike the usage-event loop, the clear check below runs even right after the lock
            // screen was shown, and a null name reaches both checks.
            if (toBeLocked(packageName) && !TextUtils.equals(mJustUnlocked, packageName)) {
                showLockScreen(packageName);
            }
            if(!TextUtils.equals(mJustUnlocked, packageName) && !getPackageName().equals(packageName)) {
                mJustUnlocked = null;
            }


        }

        mMonitoring = false;

    }

    /**
     * Exact match against the loaded list; a package absent from the list, including null, gives
     * false.
     */
    private boolean toBeLocked(String pkg) {
        Utils.Log("a1", "to be locked : " + mLockedApps.contains(pkg));
        return mLockedApps.contains(pkg);
    }

    public String getFrontProcess() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> services = am.getRunningAppProcesses();
        // Same documents UI mapping as in monitorProcesses.
        if (services.get(0).processName.equals(("com.android.documentsui"))) {
            return "com.android.providers.downloads.ui";
        }
        return services.get(0).processName;
    }

    /**
     * Returns the package with the latest last-used time among daily stats reported for the last
     * ten seconds, or null if there are none. For example, A used at 1000 and B at 2500 gives B;
     * equal times keep the later entry in the list.
     */
    public String getRecentApps(Context context) {
        String topPackageName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            long time = System.currentTimeMillis();
            // We get usage stats for the last 10 seconds
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);
            // Sort the stats by the last time used
            if (stats != null) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();

                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(),
                            usageStats);
                }
                if (!mySortedMap.isEmpty()) {
                    topPackageName =  mySortedMap.get(
                            mySortedMap.lastKey()).getPackageName();
                }
            }
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            ComponentName componentInfo = tasks.get(0).topActivity;
            topPackageName = componentInfo.getPackageName();
        }
        return topPackageName;
    }


    public void showLockScreen(String pkg) {
        Utils.Log("a1", "showing lock screen ****");
        Intent intent = new Intent(this, AppLockActivity.class);
        intent.putExtra("forapp", pkg);
        // Starting an activity from a service context needs NEW_TASK because there is no calling
        // activity task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Called for each timer tick through mHandler.
     */
    private void checkFrontApp() {

        mMonitoring = true;

        String packageName = null;
        int eventType = 0;
        SortedMap<Long, UsageEvents.Event> sort = new TreeMap<>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            long end = System.currentTimeMillis();
            // Only a two-second window is read, so each app opening is acted on for about four
            // ticks. Once the lock activity resumes, its own event is the newest and later ticks
            // see this app, which neither locks nor clears anything.
            long begin = end - 1000 * 2;
            UsageEvents usageEvents = mUsageStatsManager.queryEvents(begin, end);
            if (usageEvents != null) {
                sort.clear();
                while (usageEvents.hasNextEvent()) {
                    UsageEvents.Event usageEvent = new UsageEvents.Event();
                    usageEvents.getNextEvent(usageEvent);
                    int type = usageEvent.getEventType();

                    // Only events of type ACTIVITY_RESUMED or -1 are kept. Keys are timestamps, so
                    // of two events with the same timestamp the later one read replaces the earlier.
                    if (type == UsageEvents.Event.ACTIVITY_RESUMED || type == -1) {
                        sort.put(usageEvent.getTimeStamp(), usageEvent);
                    }
                }

                Utils.Log("a1", " size : " + sort.size());

                // The largest timestamp key is the most recent kept event.
                if (!sort.isEmpty()) {

                    UsageEvents.Event event = sort.get(sort.lastKey());
                    packageName = event.getPackageName();
                    eventType = event.getEventType();

                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> tasks = mAm.getRunningTasks(1);
            packageName =  tasks.get(0).topActivity.getPackageName();
            // No usage event available below Lollipop
            eventType = -1;
        }

        Utils.Log("a1", packageName + " eventType : " + eventType + " justUnlocked : " + mJustUnlocked);
        if(!TextUtils.isEmpty(packageName)) {
            if (!TextUtils.equals("com.android.systemui", packageName)) {
                // Locks only when the package is in the list, was not just unlocked and came from
                // a resumed or -1 event; mJustLocked records it.
                if (toBeLocked(packageName) && !TextUtils.equals(mJustUnlocked, packageName) &&
                        (eventType == -1 || eventType == UsageEvents.Event.ACTIVITY_RESUMED)) {

                    mJustLocked = packageName;
                    showLockScreen(packageName);
                } else if (!TextUtils.equals(mJustUnlocked, packageName) && !mThisApp.equals(packageName)) {
                    mJustLocked = null;
                    mJustUnlocked = null;
                }
            }
        }
    }

    /**
     * Starter notification
     * */
    public Notification displayNotification(Context context) {
        // Passed to the builder as the notification channel id.
        String CHANNEL_ID = "app_locker";

        Intent resultIntent = new Intent(context, LaunchActivity.class);
        // Tapping the notification opens LaunchActivity.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(getString(R.string.running_status))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(false)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setLargeIcon(BitmapFactory.decodeResource(
                                context.getResources(), R.mipmap.ic_launcher))
                        .setContentIntent(resultPendingIntent)
                        .setOngoing(true)
                        .setChannelId(CHANNEL_ID);
        return mBuilder.build();
    }

    /**
     * Rebuilds the app list that DbManager stores: every installed package with a launcher intent,
     * except this app, as package name plus label.
     */
    private void loadApps() {

        PackageManager manager = getPackageManager();
        List<ApplicationInfo> apps = manager.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<AppInfo> applist = new ArrayList<AppInfo>();
        DbManager dbSql = new DbManager(this);
        int appsSize = apps.size();

        String myPackage = getPackageName();
        for (int n = 0; n < appsSize; n++) {
            AppInfo app = new AppInfo();
            ApplicationInfo info = apps.get(n);
            Intent launchable = manager.getLaunchIntentForPackage(info.packageName);
            // Packages with no launch intent, such as background-only components, are left out.
            if (launchable == null) continue;

            try {
                PackageInfo pack = manager.getPackageInfo(info.packageName, PackageManager.GET_ACTIVITIES);
                app.pack = pack.packageName;
                app.name = pack.applicationInfo.loadLabel(manager).toString();
                if(!TextUtils.equals(pack.packageName, myPackage))
                    applist.add(app);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        dbSql.saveApps(applist);
    }
}
