/*
 * Shows the time the screen was opened as zero padded HH:MM along with the battery level; tapping
 * the image turns the alarm off through AlarmFragment's shared alarm manager and pops this screen.
 */
package com.qh.bluetoothbox.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actions.ibluz.manager.IAlarmManager;
import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;

public class AlarmToTimeFragment extends Fragment{

	private TextView tv_alarmtime;
	private ImageView off_alarm;
	private IAlarmManager mAlarmManager;
	private ImageView mBatteryImageView;
	private MainActivity mainActivity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.istimealarm, container, false);
		mAlarmManager = AlarmFragment.mAlarmManager;
		mainActivity = (MainActivity) getActivity();
		tv_alarmtime = (TextView) v.findViewById(R.id.ringtime_text);
		off_alarm = (ImageView)v.findViewById(R.id.ringtime_Img);
		mBatteryImageView = (ImageView) v.findViewById(R.id.battery);
		mBatteryImageView.setImageLevel(mainActivity.batteryLevel);
		Time t = new Time();
		t.setToNow();
		int currHour = t.hour;
		int currMinute = t.minute;
		// The time is read once here and is not updated while the screen stays open.
		tv_alarmtime.setText(String.format("%02d", currHour) + ":" + String.format("%02d", currMinute));
		off_alarm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Turns the alarm off first, then removes this screen with one pop.
				mAlarmManager.off();
				getFragmentManager().popBackStack();
			}
		});
		// Later battery changes reported by the activity update the icon.
		mainActivity.setOnbatteryChangeListener(new MainActivity.batteryChangeListener() {

			@Override
			public void batteryChangle(int battery) {
				mBatteryImageView.setImageLevel(battery);
			}
		});
		return v;
	}
}
