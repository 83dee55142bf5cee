/*
 * Lists apps in a two-section RecyclerView and lets the user toggle which ones are locked.
 * setAppsList splits the given apps into a fixed set of special packages, shown first under a
 * common-apps header, and the rest, shown under an all-apps header. It has to run before the list
 * binds or is tapped, since both read mAppInfo. A row tap flips the package in mLockedApps, the
 * database and the optional listener, redraws that row's checkbox and broadcasts a reload to the
 * lock service.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AllAppsFragment extends Fragment {

	AppsAdapter mAdapter;
	RecyclerView mAppslist;
	private ArrayList<AppInfo> mAppInfo;
	ArrayList<AppInfo> mSpecialApps=new ArrayList<AppInfo>();
	View.OnClickListener mClickListener;
	PackageManager mPackageManager;
	ArrayList<String> mLockedApps;
	DbManager mDbManager;
	AppsListActivity.AddRemoveListener mAR;

	/**
	 * Packages matched exactly against AppInfo.pack in setAppsList; a match moves the app into the
	 * top section.
	 */
	static ArrayList<String> mSpecialPackages = new ArrayList<String>();
	static {
		mSpecialPackages.add("com.whatsapp");
		mSpecialPackages.add("com.google.android.gm");
		mSpecialPackages.add("com.facebook.katana");
		mSpecialPackages.add("com.facebook.orca");
		mSpecialPackages.add("com.sec.android.gallery3d");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		mDbManager = new DbManager(getContext());
		mClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each app row carries its package name as a tag, set in onBindViewHolder; the
				// matching AppInfo, searched in both sections, supplies only the name for the
				// toast.
				String pack = (String) v.getTag();
				AppInfo app = null;
				for (AppInfo item : mAppInfo) {
					if (TextUtils.equals(item.pack, pack)) {
						app = item;
						break;
					}

				}
				if (app == null) {
					for (AppInfo item : mSpecialApps) {
						if (TextUtils.equals(item.pack, pack)) {
							app = item;
							break;
						}

					}
				}

				// Membership in mLockedApps decides which way the toggle goes; the list, database
				// and listener are updated together so they stay in step.
				if (mLockedApps.contains(pack)) {
					mLockedApps.remove(pack);
					mDbManager.removePackage(pack);
					if (mAR != null) {
						mAR.removeApp(pack);

					}
					// The tapped row's checkbox is redrawn in place instead of rebinding the whole
					// list.
					ImageView imgView = v.findViewById(R.id.locked_status);
					imgView.setImageResource(R.drawable.ic_check_box_outline_blank_grey600_24dp);
					Toast.makeText(
							getActivity(),
							String.format(getString(R.string.app_unlocked),
									app.name), Toast.LENGTH_SHORT).show();
				} else {
					mLockedApps.add(pack);
					mDbManager.addPackage(pack);
					if (mAR != null) {
						mAR.lockApp(pack);

					}
					ImageView imgView = v.findViewById(R.id.locked_status);
					imgView.setImageResource(R.drawable.ic_check_box_grey600_24dp);
					Toast.makeText(getActivity(),
							String.format(getString(R.string.app_locked), app.name),
							Toast.LENGTH_SHORT).show();

				}
				// setPackage limits delivery of the reload broadcast to this app's own receivers.
				Intent reload = new Intent(AppLockService.RELOAD);
				reload.setPackage(getActivity().getPackageName());
				getActivity().sendBroadcast(reload);
			}
		};
		mAdapter = new AppsAdapter();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mAppslist = (RecyclerView) inflater.inflate(R.layout.apps_list, null);
		mAppslist.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		mAppslist.setAdapter(mAdapter);
		return mAppslist;
	}

	public void setAppsList(ArrayList<AppInfo> apps) {
		// Both lists are cleared and refilled rather than replaced, so each call leaves exactly
		// the apps passed in, split between the two sections.
		if(mAppInfo==null){
			mAppInfo=new ArrayList<AppInfo>();
		}
		mAppInfo.clear();
		mSpecialApps.clear();
		for(AppInfo item:apps){
			if(mSpecialPackages.contains(item.pack)){
				mSpecialApps.add(item);
			}else{
				mAppInfo.add(item);
			}
		}
	
		
	}

	/**
	 * With 3 special apps and 10 others, position 0 is the common-apps header, 1 to 3 are special
	 * apps, 4 is the all-apps header and 5 to 14 are the other apps, for a count of 15. With no
	 * special apps, 0 is the all-apps header and app i sits at position i+1.
	 */
	class AppsAdapter extends RecyclerView.Adapter<AppView> {
		@Override
		public AppView onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(parent
					.getContext());
			View view;
			if (viewType == 0) {
				view = layoutInflater.inflate(R.layout.header_view, parent,
						false);
			} else {

				view = layoutInflater.inflate(R.layout.app_view, parent, false);
			}

			return new AppView(view);
		}

		@Override
		public void onBindViewHolder(AppView holder, int position) {
			// headerview2pos stays 0 when there are no special apps; position 0 is handled before
			// the comparison, so in that case no second header exists.
			int headerview2pos = 0;
			int size = mSpecialApps.size();
			if (size > 0) {
				
				headerview2pos=size+1;
			}
			if (position == 0) {
				if (mSpecialApps.size() > 0) {
					holder.mTitle.setText(R.string.common_apps);
				} else {
					holder.mTitle.setText(R.string.all_apps);
				}
			} else {
				if (position == headerview2pos) {
					holder.mTitle.setText(R.string.all_apps);
				} else {

					AppInfo item;
					if (mSpecialApps.size() > 0
							&& (position-1 < mSpecialApps.size())) {
						item = mSpecialApps.get(position-1);
						Utils.Log("a1", "locked item - "
								+ item.name);
					} else {
						// Subtracts the first header, then the special apps and their header: with
						// 3 special apps, position 5 gives 5 - 1 - 4 = 0.
						int pos = position-1;
						if(mSpecialApps.size()>0){
							pos=pos-(mSpecialApps.size()+1);
						}
						Utils.Log("a1", "pos - " + position+ " newpos : "+pos+" locked : "+mSpecialApps.size());
						item = mAppInfo.get(pos);
						Utils.Log("a1", "item - " + item.name);
					}

					// The icon view's tag records which package it should show, so ImageLoader can
					// discard a result once the row has been reused for another app.
					holder.mAppIcon.setTag(item.pack);
					new ImageLoader(holder.mAppIcon, item.pack, mPackageManager).execute();
					holder.mAppName.setText(item.name);
					holder.mRoot.setTag(item.pack);
					holder.mRoot.setOnClickListener(mClickListener);

					if (mLockedApps.contains(item.pack)) {
						holder.mCheckBox.setImageResource(R.drawable.ic_check_box_grey600_24dp);
					} else {
						holder.mCheckBox
								.setImageResource(R.drawable.ic_check_box_outline_blank_grey600_24dp);
					}

				}
			}

		}

		@Override
		public int getItemCount() {
			// One header per non-empty section, so 0, 1 or 2 headers are added to the app count;
			// before setAppsList runs, mAppInfo is null and the count is 0.
			int headerViewCount = (mAppInfo == null || mAppInfo.size() == 0 ? 0
					: 1) + (mSpecialApps == null || mSpecialApps.size() == 0 ? 0
					: 1);

			return	(mSpecialApps == null || mSpecialApps.size() == 0 ? 0
					: mSpecialApps.size())
					+ (mAppInfo == null || mAppInfo.size() == 0 ? 0
							: mAppInfo.size()) + headerViewCount;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0)
				return 0;

			// The second header exists only when the special section is non-empty, matching
			// headerview2pos in onBindViewHolder.
			if ((mSpecialApps.size() > 0)
					&& (position == mSpecialApps.size() + 1)) {
				return 0;
			}

			return 1;
		}
	}

	/**
	 * Fields whose ids are absent from the inflated layout stay null; header rows use only mTitle,
	 * and app rows use the other views.
	 */
	class AppView extends RecyclerView.ViewHolder {

		TextView mAppName, mTitle;
		ImageView mAppIcon, mCheckBox;
		View mRoot;

		public AppView(View itemView) {
			super(itemView);
			mRoot = itemView;
			mAppName = itemView.findViewById(R.id.app_name);
			mAppIcon = itemView.findViewById(R.id.app_icon);
			mCheckBox = itemView.findViewById(R.id.locked_status);
			mTitle = itemView.findViewById(R.id.title);
		}

	}

	/**
	 * These update only the in-memory locked set and rebind every row; the database and the lock
	 * service are not touched here.
	 */
	public void lockApp(String pack, AppInfo info) {
		mLockedApps.add(pack);
		mAdapter.notifyDataSetChanged();
	}
	
	public void unLockApp(String pack,AppInfo info){
		mLockedApps.remove(pack);
		mAdapter.notifyDataSetChanged();
	}
	

	/**
	 * Fetches a package icon off the main thread and applies it in onPostExecute.
	 */
	public class ImageLoader extends AsyncTask<Void, Void, Drawable> {
		String pack;
		ImageView imgView;
		PackageManager pm;

		public ImageLoader(ImageView view, String pack, PackageManager pm) {
			this.imgView = view;
			this.pack = pack;
			this.pm = pm;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			try {
				// A package that has been removed since listing yields null, which leaves the
				// current image unchanged.
				return pm.getApplicationIcon(pack);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// Rows are recycled, so the tag check drops icons fetched for an earlier occupant of
			// this view.
			if (imgView.getTag().equals(pack)) {
				imgView.setVisibility(View.VISIBLE);
				if (result != null) {
					imgView.setImageDrawable(result);
				}
			}
			super.onPostExecute(result);
		}
	}

}
