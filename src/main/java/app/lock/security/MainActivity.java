/*
 * Main screen with a switch that starts or stops the lock service and one list that shows the
 * locked apps first and then every app, where each row toggles that app's lock. A Loader task
 * reads all apps and the locked packages from DbManager off the UI thread, then swaps them into
 * mAppInfo, mLockedApps and mLockedAppInfo. The adapter maps list positions onto those lists, with
 * header rows between the sections. Turning the switch on needs usage access, which hasPermission
 * checks. When the store holds no apps, AppLoadService is started, and the APPS_RELOADED receiver
 * reruns the Loader.
 */
package app.lock.security;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {

    RecyclerView mAppsListView;
    AppsAdapter mAdapter;
    /**
     * Every app from the store, in the order DbManager returns them; it forms the lower section of
     * the list.
     */
    ArrayList<AppInfo> mAppInfo;
    /**
     * The apps from mAppInfo whose packages are locked, kept in mAppInfo order. It forms the upper
     * section, and its size decides whether that section and its header exist at all.
     */
    ArrayList<AppInfo> mLockedAppInfo;

    /**
     * Locked package names; stays null until the first Loader posts its result.
     */
    ArrayList<String> mLockedApps;

    View.OnClickListener mClickListener;
    DbManager mDbManager;
    Switch mEnabled;

    PackageManager mPackageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
        loadApps();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void loadApps() {
        mPackageManager = getPackageManager();
    }

    /**
     * Sets up the switch, the reload receiver, the adapter and the row click handler, then starts
     * the first Loader. The lists start empty, so the adapter reports zero rows until that Loader
     * posts.
     */
    private void init() {
        mLockedAppInfo = new ArrayList<>();
        mEnabled = findViewById(R.id.on_off);
        mEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                // commit writes the flag synchronously before the service is started or stopped,
                // so the startup check below reads the latest choice.
                getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("enabled", state).commit();
                if (state) {
                    if (hasPermission()) {
                        Intent i = new Intent(MainActivity.this, AppLockService.class);
                        // From Android O (above N_MR1) the service is started with
                        // startForegroundService; older versions use startService.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            startForegroundService(i);
                        else
                            startService(i);
                    } else {
                        showError(null, getString(R.string.provide_permission), getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                            }
                        }, null, null);
                    }

                } else {
                    Intent i = new Intent(MainActivity.this, AppLockService.class);
                    stopService(i);
                }
            }
        });
        // The saved flag defaults to true, so a first launch tries to enable locking. Without
        // usage access only the dialog appears and the switch is not touched. With access,
        // setChecked runs the listener above whenever the state changes, and that listener starts
        // the service.
        if (getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("enabled", true)) {
            if (!hasPermission()) {
                showError(null, getString(R.string.provide_permission), getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    }
                }, null, null);
            } else
                mEnabled.setChecked(true);
        } else
            mEnabled.setChecked(false);

        // Reruns the Loader whenever APPS_RELOADED arrives, so the list refreshes after the app
        // list in the store is rebuilt.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (AppLoadService.APPS_RELOADED.equals(intent.getAction())) {
                    new Loader().execute();
                }
            }
        };
        mDbManager = new DbManager(this);
        registerMyReceiver(mBroadcastReceiver, new IntentFilter(AppLoadService.APPS_RELOADED));
        mAppsListView = findViewById(R.id.apps_list);
        mAppsListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAppInfo = new ArrayList<>();
        mLockedAppInfo = new ArrayList<>();
        mAdapter = new AppsAdapter();
        mAppsListView.setAdapter(mAdapter);
        // The row's package name comes from the tag set in onBindViewHolder. Each tap updates
        // mLockedApps, mLockedAppInfo and the DbManager store together, then redraws the whole
        // list, because rows move between sections.
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = (String) view.getTag();
                if (mLockedApps.contains(tag)) {
                    mLockedApps.remove(tag);
                    // The loop breaks right after the removal. This stops at the first match and
                    // keeps the for-each loop from touching the changed list, which would throw
                    // ConcurrentModificationException.
                    for (AppInfo appInfo : mLockedAppInfo) {
                        if (TextUtils.equals(appInfo.pack, tag)) {
                            mLockedAppInfo.remove(appInfo);
                            break;
                        }
                    }
                    mDbManager.removePackage(tag);
                    ImageView checkBox = view.findViewById(R.id.locked_status);
                    checkBox.setImageResource(R.drawable.ic_check_box_outline_blank_grey600_24dp);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mLockedApps.add(tag);
                    // The locked section is rebuilt from mAppInfo rather than appended to, so it
                    // keeps the same order as the full list.
                    mLockedAppInfo.clear();
                    for (AppInfo appInfo : mAppInfo) {
                        if (mLockedApps.contains(appInfo.pack)) {
                            mLockedAppInfo.add(appInfo);
                        }
                    }
                    mDbManager.addPackage(tag);
                    ImageView checkBox = view.findViewById(R.id.locked_status);
                    checkBox.setImageResource(R.drawable.ic_check_box_grey600_24dp);
                    mAdapter.notifyDataSetChanged();
                }
                // Sent after every toggle, whichever branch ran.
                sendBroadcast(new Intent(AppLockService.RELOAD));
            }
        };

        new Loader().execute();
    }

    /**
     * Reads the usage-stats app-op for this app's uid. Only MODE_ALLOWED returns true, so
     * MODE_DEFAULT and MODE_IGNORED count as denied, and below Lollipop the result is always
     * false.
     */
    private boolean hasPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Same icon loader as the fragment's: it fetches the icon in the background and applies it
     * only if the ImageView's tag still names the same package, because rows are recycled.
     */
    public class ImageLoader extends AsyncTask<Void, Void, Drawable> {
        ImageView imgView;
        String pack;
        PackageManager pm;

        public ImageLoader(ImageView imgView, String pack, PackageManager pm) {
            this.imgView = imgView;
            this.pack = pack;
            this.pm = pm;
        }

        @Override
        protected Drawable doInBackground(Void... voids) {
            try {
                return pm.getApplicationIcon(pack);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (imgView.getTag().equals(pack)) {
                imgView.setVisibility(View.VISIBLE);
                if (drawable != null)
                    imgView.setImageDrawable(drawable);
            }
            super.onPostExecute(drawable);
        }
    }

    /**
     * Rows are laid out as a header, then the locked apps, then a second header, then all apps;
     * both header rows are dropped when nothing is locked. With 2 locked apps out of 5, positions
     * 0 to 8 map as header, locked, locked, header, app 0 to app 4.
     */
    class AppsAdapter extends RecyclerView.Adapter<AppView> {

        @Override
        public AppView onCreateViewHolder(ViewGroup parent, int viewType) {
            View child = null;
            if (viewType == 0) {
                child = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_view, parent, false);
            } else {
                child = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_view, parent, false);
            }
            return new AppView(child);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                if (mLockedAppInfo.size() > 0 && position == mLockedAppInfo.size() + 1) {
                    return 0;
                } else
                    return 1;
            }
        }

        @Override
        public void onBindViewHolder(AppView holder, int position) {
            AppInfo info = null;
            // count is the position of the second header, or 0 when nothing is locked. In that
            // case position 0 is already handled by the first branch, so no second header is
            // drawn.
            int count = mLockedAppInfo.size();
            if (count > 0)
                count = count + 1;

            if (position == 0) {
                // The first header's title depends on mLockedApps, the package names, not on
                // mLockedAppInfo.
                if (mLockedApps.size() > 0)
                    holder.mTitle.setText(R.string.common_apps);
                else
                    holder.mTitle.setText(R.string.all_apps);
            } else if (position == count) {
                holder.mTitle.setText(R.string.all_apps);
            } else {
                if (mLockedAppInfo.size() > 0 && (position - 1) < mLockedAppInfo.size()) {
                    info = mLockedAppInfo.get(position - 1);
                    Utils.Log("a1", "locked item - " + info.name);
                } else {

                    // Example with 2 locked apps: position 4 gives newPos 3 minus 3, which is 0,
                    // the first entry of mAppInfo. With nothing locked, newPos is simply the
                    // position minus 1.
                    int newPos = position - 1;
                    if (mLockedAppInfo.size() > 0) {
                        newPos = newPos - (mLockedAppInfo.size() + 1);
                    }
                    Utils.Log("a1", "pos - " + position + " newpos : " + newPos + " locked : " + mLockedApps.size());
                    info = mAppInfo.get(newPos);
                    Utils.Log("a1", "item - " + info.name);
                }
                holder.mAppIcon.setTag(info.pack);
                new ImageLoader(holder.mAppIcon, info.pack, mPackageManager).execute();
                holder.mAppName.setText(info.name);
                holder.mRoot.setTag(info.pack);
                holder.mRoot.setOnClickListener(mClickListener);
                if (mLockedApps.contains(info.pack)) {
                    holder.mCheckBox.setImageResource(R.drawable.ic_check_box_grey600_24dp);
                    holder.mLockText.setVisibility(View.VISIBLE);
                } else {
                    holder.mCheckBox.setImageResource(R.drawable.ic_check_box_outline_blank_grey600_24dp);
                    holder.mLockText.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            int count = mAppInfo.size();
            if (count == 0)
                count = 0;
            else
                count = count + 1;
            int lockedRows = 0;

            if (mLockedAppInfo.size() != 0)
                lockedRows = mLockedAppInfo.size() + 1;
            return count + lockedRows;
        }
    }

    class AppView extends RecyclerView.ViewHolder {
        ImageView mAppIcon;
        ImageView mCheckBox;
        TextView mAppName;
        TextView mTitle;
        View mRoot;
        TextView mLockText;

        public AppView(View v) {
            super(v);
            mRoot = v;
            mAppName = mRoot.findViewById(R.id.app_name);
            mAppIcon = mRoot.findViewById(R.id.app_icon);
            mCheckBox = mRoot.findViewById(R.id.locked_status);
            mTitle = mRoot.findViewById(R.id.title);
            mLockText = mRoot.findViewById(R.id.lock_text);
        }
    }

    /**
     * Loads a fresh snapshot into its own three lists so the adapter's lists are never changed
     * while the UI thread reads them.
     */
    class Loader extends AsyncTask<Void, Void, Void> {
        ArrayList<String> mLoadedLockedApps;
        ArrayList<AppInfo> mLoadedAppInfo;
        ArrayList<AppInfo> mLoadedLockedAppInfo = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            // Both lists are loaded on a background thread into the task's own lists. They replace
            // the adapter's lists in onPostExecute, on the UI thread, before it redraws.
            mLoadedLockedApps = mDbManager.loadLockedApps();

            long time = System.currentTimeMillis();
            mLoadedAppInfo = loadAppsFromDB();
            // Built in mAppInfo order, the same order the click listener uses when it rebuilds the
            // locked section.
            for (AppInfo info : mLoadedAppInfo) {
                if (mLoadedLockedApps.contains(info.pack)) {
                    mLoadedLockedAppInfo.add(info);
                }
            }
            Utils.Log("A1", "time taken : " + (System.currentTimeMillis() - time));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mLockedApps = mLoadedLockedApps;
            mAppInfo = mLoadedAppInfo;
            mLockedAppInfo = mLoadedLockedAppInfo;
            Utils.Log("A1", "" + mAppInfo.size());
            // An empty store starts AppLoadService; the list fills again only when the receiver
            // set in init gets APPS_RELOADED and runs a new Loader.
            if (mAppInfo.size() == 0) {
                Intent i = new Intent(MainActivity.this, AppLoadService.class);
                startService(i);
            }
            mAdapter.notifyDataSetChanged();
            super.onPostExecute(aVoid);
        }

        private ArrayList<AppInfo> loadAppsFromDB() {
            return mDbManager.loadApps();
        }
    }

}
