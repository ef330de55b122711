/*
 * Shows the alarms held by the box's alarm manager in a list and lets the user delete or add them.
 * onCreateView fetches the manager once through properAlarmMode and keeps it in a static field so
 * later views reuse it, then fills the list. A long press deletes an alarm after confirmation and
 * rebuilds the adapter from the manager's list, while the add button opens the settings page only
 * when fewer than four alarms exist. The manager's UI-change callback opens AlarmToTimeFragment
 * whenever it reports state 1.
 */
package com.qh.bluetoothbox.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IAlarmManager;
import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.adapter.AlarmListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Static, so the list view, alarm manager and ring entry are shared by every instance of this
	 * fragment and outlive a single view.
	 */
	private static ListView mMyalarmList;
	public static IAlarmManager mAlarmManager;
	public List<BluzManagerData.AlarmEntry> mlist = new ArrayList<BluzManagerData.AlarmEntry>();
	private AlarmListAdapter mAlarmAdapter;
	private BluzManager mBluzManager;
	private MainActivity mMainActivity;
	public static  BluzManagerData.RingEntry mRingEntry;
   private ProgressDialog progressDialog;
   private static AlarmFragment  instance; 
   /**
	 * 单例
	 */
	public synchronized static AlarmFragment getInstance() {

		if (instance == null) {
			instance = new AlarmFragment();
		}
		return instance;
	}
   private ImageView mBatteryImageView;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alarm_mian, container, false);
		mMyalarmList = (ListView) view.findViewById(R.id.alarm_list);
		view.findViewById(R.id.im_back).setOnClickListener(this);
		view.findViewById(R.id.tv_addalarm).setOnClickListener(this);
		mBluzManager = MainActivity.mBluzManager;
		mMainActivity = (MainActivity) getActivity();
		mBatteryImageView = (ImageView) view.findViewById(R.id.battery);
		mBatteryImageView.setImageLevel(mMainActivity.batteryLevel);
		// The manager is requested only while the static field is null, so later visits skip the
		// progress dialog and reuse it. RefushMyAlarmList then reads the list straight away, and
		// onReady refills it once the manager reports ready.
		if (mAlarmManager == null) {
			properAlarmMode();
		}
		RefushMyAlarmList();
		mMyalarmList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View itemView, int position, long id) {

						final  BluzManagerData.AlarmEntry entry = mlist.get(position);
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.police)
								.setMessage(R.string.alarm_del)
								.setPositiveButton(R.string.OK,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												mAlarmManager.remove(entry);
												// After removal the list is read back from the
												// manager and a new adapter is set, so the view
												// shows what the manager holds rather than a locally
												// edited copy.
												mlist = mAlarmManager.getList();
												mAlarmAdapter = new AlarmListAdapter(
														getActivity(), mlist);
												mAlarmAdapter
														.notifyDataSetChanged();
												mMyalarmList
														.setAdapter(mAlarmAdapter);
												dialog.dismiss();

											}
										}).setNegativeButton(R.string.Cannel, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												
											}
										}).create().show();
						return true;
					}

				});
		mMainActivity.setOnbatteryChangeListener(new MainActivity.batteryChangeListener(){

			@Override
			public void batteryChangle(int battery) {
				mBatteryImageView.setImageLevel(battery);
			}
			
		});
		return view;
	}

	private void properAlarmMode() {
		if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(getResources().getString(R.string.demo_error));
        }
        // The dialog is dismissed as soon as getAlarmManager returns, below, not when onReady
        // fires.
        progressDialog.show();
		 mAlarmManager = mBluzManager.getAlarmManager(new BluzManagerData.OnManagerReadyListener() {

			@Override
			public void onReady() {

				 // The first ring in the manager's ring list is kept in the static mRingEntry; the
				 // adapter is replaced only when the alarm list is non-empty.
				 mRingEntry = mAlarmManager.getRingList().get(0);
				 mlist = mAlarmManager.getList();
				if (mlist.size() != 0) {
					mAlarmAdapter = new AlarmListAdapter(getActivity(), mlist);
					mMyalarmList.setAdapter(mAlarmAdapter);
				}
			}
		});
		 if(progressDialog != null && progressDialog.isShowing()){
         	progressDialog.dismiss();
         }
		mAlarmManager.setOnAlarmUIChangedListener(new BluzManagerData.OnAlarmUIChangedListener() {

			@Override
			public void onStateChanged(int show) {

				if (show == 1) {
					
					mMainActivity.getFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame,
							new AlarmToTimeFragment())
					.addToBackStack(null).commitAllowingStateLoss();
					
					
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_back:
			if(getFragmentManager().getBackStackEntryCount()!=0){
				// popBackStack only queues a pop, so the count re-read on each pass stays the same
				// and one pop is queued per back-stack entry.
				for (int i = 0; i <getFragmentManager().getBackStackEntryCount(); i++) {
					getFragmentManager().popBackStack();
				}
			}
		
			break;
		case R.id.tv_addalarm:

			// At most four alarms are allowed: with three in the list the settings page opens, and
			// with four a toast says none can be added.
			if (mlist.size() < 4) {
				getFragmentManager().beginTransaction()
						.replace(R.id.content_frame, new AlarmSeetingFragment())
						.addToBackStack(null).commitAllowingStateLoss();
			} else {
				Toast.makeText(getActivity(), R.string.cannot_add,
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Rebuilds the adapter from the manager's current list. It needs mAlarmManager and the list
	 * view to be set, so it runs after onCreateView has done both.
	 */
	public void RefushMyAlarmList() {

		mlist = mAlarmManager.getList();
		mAlarmAdapter = new AlarmListAdapter(getActivity(), mlist);
		mAlarmAdapter.notifyDataSetChanged();
		mMyalarmList.setAdapter(mAlarmAdapter);

	}

	@Override
	public void onPause() {
		super.onPause();
	}


}
