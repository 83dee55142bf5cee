/*
 * Shows the locked apps as a list and lets the user unlock each one with a tap. mAppInfo holds the
 * rows in adapter order and mLockedApps holds the locked package names. The adapter reads both
 * lists, and it tags each row's root view with its package name so the shared click listener can
 * find that row again. A tap updates both lists and the DbManager store, then broadcasts to the
 * lock service. lockApp and unLockApp let the host screen change the same lists from outside, and
 * checkCount keeps the empty-state text in step after every change.
 */
package app.lock.security;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class LockedAppsFragment extends Fragment {

    DbManager mDbManager;
    /**
     * Package names of locked apps. Membership here decides whether a row shows a checked box and
     * which way a tap toggles it.
     */
    ArrayList<String> mLockedApps;
    /**
     * The rows the adapter draws, indexed by adapter position; onClick searches it by package to
     * get the position it reports as removed.
     */
    ArrayList<AppInfo> mAppInfo;
    PackageManager mPackageManager;
    View.OnClickListener mClickListener;
    RecyclerView mAppslist;
    AppsAdapter mAdapter;
    /**
     * Told about unlocks made from this list; it may be null, so every call is guarded.
     */
    AppsListActivity.AddRemoveListener mAR;

    TextView mNoApps;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        mDbManager = new DbManager(getContext());

        // Each row's root view carries its package name as a tag, set in onBindViewHolder, so one
        // listener serves every row.
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = (String) view.getTag();
                AppInfo found = null;
                int pos = 0;
                // Falls back to the last visited entry and position 0 when no package matches
                for (int i = 0; i < mAppInfo.size(); i++) {
                    AppInfo info = mAppInfo.get(i);
                    found = info;
                    if (TextUtils.equals(tag, info.pack)) {
                        pos = i;
                        break;
                    }
                }
                // An unlock removes the row, so its list position must be found first for
                // notifyItemRemoved to animate the right item. A lock only records the package; it
                // adds no row to mAppInfo here.
                if (mLockedApps.contains(tag)) {
                    mAppInfo.remove(found);
                    mLockedApps.remove(tag);
                    mDbManager.removePackage(tag);
                    ImageView checkBox = view.findViewById(R.id.locked_status);
                    checkBox.setImageResource(R.drawable.ic_check_box_outline_blank_grey600_24dp);

                    mAdapter.notifyItemRemoved(pos);

                    if (mAR != null) {
                        mAR.removeApp(tag);
                    }
                    Toast.makeText(getActivity(), String.format(getString(R.string.app_unlocked), found.name), Toast.LENGTH_SHORT).show();
                } else {
                    mLockedApps.add(tag);
                    mDbManager.addPackage(tag);
                    ImageView checkBox = view.findViewById(R.id.locked_status);
                    checkBox.setImageResource(R.drawable.ic_check_box_grey600_24dp);

                }
                // Sent after every toggle, whichever branch ran, so AppLockService receives its
                // RELOAD action even when nothing was removed.
                getActivity().sendBroadcast(new Intent(AppLockService.RELOAD));

                checkCount();
            }
        };
        mAdapter = new AppsAdapter();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.locked_apps_list, null);
        mAppslist = v.findViewById(R.id.recycler);
        mNoApps = v.findViewById(R.id.no_apps);
        mAppslist.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mAppslist.setAdapter(mAdapter);
        checkCount();
        return v;
    }

    /**
     * Adds a package and its row from outside this fragment, then re-sorts the rows, which relies
     * on AppInfo being Comparable.
     */
    public void lockApp(String pack, AppInfo appInfo) {
        mLockedApps.add(pack);
        mAppInfo.add(appInfo);
        mAdapter.notifyDataSetChanged();
        Collections.sort(mAppInfo);
        checkCount();
    }

    /**
     * Shows the empty-state text when mLockedApps is null or empty and hides it otherwise; it must
     * run after mNoApps is found in onCreateView.
     */
    private void checkCount() {
        if (mLockedApps == null || mLockedApps.size() == 0) {
            mNoApps.setVisibility(View.VISIBLE);
        } else
            mNoApps.setVisibility(View.GONE);
    }

    /**
     * Removes by equality, so the AppInfo passed in must equal the one held in mAppInfo for the
     * row to disappear.
     */
    public void unLockApp(String pack, AppInfo ai) {
        mLockedApps.remove(pack);
        mAppInfo.remove(ai);
        mAdapter.notifyDataSetChanged();
        checkCount();
    }

    /**
     * Fetches one package's icon on a background thread and sets it on the UI thread; an unknown
     * package yields null and keeps the old image.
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
            // Rows are recycled, so by the time the icon arrives this ImageView may be showing
            // another package; the tag check drops icons that no longer match.
            if (imgView.getTag().equals(pack)) {
                imgView.setVisibility(View.VISIBLE);
                if (drawable != null)
                    imgView.setImageDrawable(drawable);
            }
            super.onPostExecute(drawable);
        }
    }


    class AppsAdapter extends RecyclerView.Adapter<AppView> {


        @Override
        public AppView onCreateViewHolder(ViewGroup parent, int viewType) {
            View child = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_view, parent, false);
            return new AppView(child);
        }

        @Override
        public void onBindViewHolder(AppView holder, int position) {
            AppInfo info = mAppInfo.get(position);
            holder.mAppIcon.setTag(info.pack);
            new ImageLoader(holder.mAppIcon, info.pack, mPackageManager).execute();
            holder.mAppName.setText(info.name);
            holder.mRoot.setTag(info.pack);
            holder.mRoot.setOnClickListener(mClickListener);
            if (mLockedApps.contains(info.pack)) {
                holder.mCheckBox.setImageResource(R.drawable.ic_check_box_grey600_24dp);
            } else {
                holder.mCheckBox.setImageResource(R.drawable.ic_check_box_outline_blank_grey600_24dp);
            }
        }

        @Override
        public int getItemCount() {
            // Reports zero rows while mAppInfo is null.
            return mAppInfo == null ? 0 : mAppInfo.size();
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
        }
    }
}
