/*
 * Builds the screen from the stored app list and locked package names read through DbManager. It
 * picks out the AppInfo of each locked package, then gives each of two fragments its own copy of
 * the locked names, the package manager and one shared AddRemoveListener, and places both in their
 * containers in one transaction. The listener sends a lock to the locked fragment only and an
 * unlock to both fragments, looking up the AppInfo by package in the full list. The options menu
 * opens three other screens.
 */
package app.lock.security;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * The screen after unlocking: the locked apps above all apps. Each fragment gets its own copy of
 * the locked packages, and the AddRemoveListener keeps the two in step.
 */
public class AppsListActivity extends BaseActivity {

    /**
     * Kept so the listener can reach both fragments after init; the tests read them too.
     */
    LockedAppsFragment mLockedAppsFragment;
    AllAppsFragment mAllAppsFragment;
    /**
     * Full stored list; findApp searches it, so it must be set before any listener call.
     */
    ArrayList<AppInfo> mAppInfo;

    /**
     * Called by a fragment after it has locked or unlocked a package on its own list.
     */
    public interface AddRemoveListener {
        void lockApp(String pack);

        void removeApp(String pack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_list);
        // Runs after setContentView, because it looks up the locked_apps and all_apps containers.
        init();
        setAdHolder(findViewById(R.id.ad_holder));
    }

    private void init() {
        DbManager dbManager = new DbManager(this);
        mAppInfo = dbManager.loadApps();
        ArrayList<String> lockedApps = dbManager.loadLockedApps();
        ArrayList<AppInfo> lockedAppInfo = new ArrayList<>();
        // Walks the full list, so locked apps keep its order. A locked name with no stored app
        // gets no AppInfo: locked [a, gone] with apps [a, b] gives [a].
        for (AppInfo info : mAppInfo) {
            if (lockedApps.contains(info.pack)) {
                lockedAppInfo.add(info);
            }
        }
        // One listener instance serves both fragments, so either one's change reaches the other.
        AddRemoveListener listener = new AddRemoveListener() {
            @Override
            public void lockApp(String pack) {
                // The fragment that locked the package has already updated its own list, so only
                // the locked list is told. findApp returns null for a package not in mAppInfo.
                mLockedAppsFragment.lockApp(pack, findApp(pack));
            }

            @Override
            public void removeApp(String pack) {
                // Each fragment ignores a package it has already removed.
                AppInfo info = findApp(pack);
                // An unlock can start in either fragment, so both are told.
                mLockedAppsFragment.unLockApp(pack, info);
                mAllAppsFragment.unLockApp(pack, info);
            }
        };

        mLockedAppsFragment = new LockedAppsFragment();
        // Each fragment gets a separate copy, so one fragment's edits don't reach the other's list
        // except through the listener.
        mLockedAppsFragment.mLockedApps = new ArrayList<>(lockedApps);
        mLockedAppsFragment.mAppInfo = lockedAppInfo;
        mLockedAppsFragment.mPackageManager = getPackageManager();
        mLockedAppsFragment.mAR = listener;

        mAllAppsFragment = new AllAppsFragment();
        mAllAppsFragment.mLockedApps = new ArrayList<>(lockedApps);
        mAllAppsFragment.mPackageManager = getPackageManager();
        mAllAppsFragment.mAR = listener;
        // The all-apps list goes through setAppsList, which the tests show builds the adapter's
        // header and row layout from it.
        mAllAppsFragment.setAppsList(mAppInfo);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.locked_apps, mLockedAppsFragment)
                .replace(R.id.all_apps, mAllAppsFragment)
                .commit();
    }

    /**
     * Linear search that returns the first AppInfo whose package matches, or null;
     * TextUtils.equals also matches two nulls.
     */
    private AppInfo findApp(String pack) {
        for (AppInfo info : mAppInfo) {
            if (TextUtils.equals(info.pack, pack)) {
                return info;
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.apps_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.lock_settings) {
            startActivity(new Intent(this, MainActivity.class));
        } else if (item.getItemId() == R.id.change_pin) {
            startActivity(new Intent(this, PINSetupActivity.class));
        } else if (item.getItemId() == R.id.intruder_alert) {
            startActivity(new Intent(this, IntruderActivity.class));
        } else {
            // Ids not handled here go to the base class, whose result is passed back.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
