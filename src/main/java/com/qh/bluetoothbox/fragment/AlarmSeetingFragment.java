/*
 * Lets the user set up a new alarm: four buttons step an hour and minute picker that starts at the
 * current time, seven day labels toggle the repeat flags, and a seek bar sends the volume to the
 * shared BluzManager. On save it reads the alarms already held by AlarmFragment's alarm manager
 * and picks the lowest free slot from 1 to 4. It then fills the reused alarmEntity with the picked
 * time, repeat days and AlarmFragment's current ring, hands it to the manager and asks
 * AlarmFragment to refresh its list. A time earlier today than now, or a fifth alarm, is refused
 * with a toast.
 */
package com.qh.bluetoothbox.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IAlarmManager;
import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmSeetingFragment extends Fragment implements
		View.OnClickListener {

	private TextView mHour, mMinute;
	private TextView mtvSun, mtvMon, mtvTue, mtvWed, mtvThu, mtvFri, mtvSat;
	private SeekBar SoundVolueSeekBar;
	private BluzManager mBluzManager;
	private MainActivity mainActivity;
	/**
	 * Time that save stores; SelectRingTime keeps these equal to currHour and currMinute after
	 * every step.
	 */
	private int alarmHour,alarmMinute;
	/**
	 * Picker values shown in mHour and mMinute, not the clock; they start at the current time and
	 * are stepped by SelectRingTime.
	 */
	private int currHour, currMinute;
	/**
	 * Set above every slot number (1..4) before each save's minimum search, so the search takes
	 * the first candidate it meets; it stays 10 when all four slots are taken.
	 */
	private int alarmIndex = 99;
	/**
	 * Repeat flags by day, index 0 Sunday through 6 Saturday, toggled by the day labels and kept
	 * across saves.
	 */
	private boolean[] alarm_Repate = { false, false, false, false, false,
			false, false };
	/**
	 * alarm_Index[n] is set when slot n+1 is found in the manager's list on save, and cleared
	 * before each save reads that list.
	 */
	private boolean[] alarm_Index = { false, false, false, false };
	/**
	 * One entry object reused for every save; each save sets its time, days, ring, state, index
	 * and title again before passing it on.
	 */
	private BluzManagerData.AlarmEntry alarmEntity = new BluzManagerData.AlarmEntry();
	private IAlarmManager mAlarmManager;
	private AlarmFragment mAlarmFragment;
	private ImageView mBatteryImageView;
	/**
	 * Candidate slot numbers. On each save occupied slots are overwritten with 10 so they lose the
	 * minimum search, and free ones hold their number. Example: slots 1 and 3 taken gives
	 * {10,2,10,4}, so slot 2 is chosen.
	 */
	private int []alarmIndexloop={1,2,3,4};
	private List<BluzManagerData.AlarmEntry> mlist = new ArrayList<BluzManagerData.AlarmEntry>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.alarm_setting, container, false);
		mainActivity = (MainActivity) getActivity();
		init(v);
		// Volume runs 0 to 14 and starts at the activity's current level.
		SoundVolueSeekBar.setMax(14);
		SoundVolueSeekBar.setProgress(mainActivity.currentSound);
		SoundVolueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The volume is sent once when the finger lifts, not on every step of the drag;
				// with no manager the bar still moves but nothing is sent.
				if (mBluzManager != null) {
					mBluzManager.setVolume(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				SoundVolueSeekBar.setProgress(progress);
			}
		});
		// Keeps the battery icon in step with changes the activity reports after creation; init
		// sets its starting level.
		mainActivity.setOnbatteryChangeListener(new MainActivity.batteryChangeListener() {

			@Override
			public void batteryChangle(int battery) {
				mBatteryImageView.setImageLevel(battery);
			}
		});
		return v;
	}

	/**
	 * Wires all clicks to onClick, takes the shared managers from the MainActivity and
	 * AlarmFragment statics, and starts both the picker and the alarm time at the current hour and
	 * minute, shown zero padded (9 becomes "09").
	 */
	private void init(View v) {
		v.findViewById(R.id.im_back).setOnClickListener(this);

		 v.findViewById(R.id.settingcannel).setOnClickListener(this);
		 v.findViewById(R.id.settingsave).setOnClickListener(this);

		v.findViewById(R.id.im_pickaddh).setOnClickListener(this);
		v.findViewById(R.id.im_pickaddm).setOnClickListener(this);
		v.findViewById(R.id.im_pickminsh).setOnClickListener(this);
		v.findViewById(R.id.im_pickminsm).setOnClickListener(this);

		mHour = (TextView) v.findViewById(R.id.timepickhour);
		mMinute = (TextView) v.findViewById(R.id.timepickminute);

		mtvSun = (TextView) v.findViewById(R.id.tv_sun);
		mtvSun.setOnClickListener(this);
		mtvMon = (TextView) v.findViewById(R.id.tv_mon);
		mtvMon.setOnClickListener(this);
		mtvTue = (TextView) v.findViewById(R.id.tv_tue);
		mtvTue.setOnClickListener(this);
		mtvWed = (TextView) v.findViewById(R.id.tv_wed);
		mtvWed.setOnClickListener(this);
		mtvThu = (TextView) v.findViewById(R.id.tv_thu);
		mtvThu.setOnClickListener(this);
		mtvFri = (TextView) v.findViewById(R.id.tv_fri);
		mtvFri.setOnClickListener(this);
		mtvSat = (TextView) v.findViewById(R.id.tv_sat);
		mtvSat.setOnClickListener(this);

		SoundVolueSeekBar = (SeekBar) v.findViewById(R.id.play_SeekBar);
		mBluzManager = MainActivity.mBluzManager;
		mAlarmManager = AlarmFragment.mAlarmManager;
		mAlarmFragment = AlarmFragment.getInstance();
		Time t = new Time();
		t.setToNow();
		currHour = t.hour;
		currMinute = t.minute;
		mHour.setText(""  + String.format("%02d", currHour));
		mMinute.setText(""  + String.format("%02d", currMinute));
		alarmHour = currHour;
		alarmMinute = currMinute;
		mBatteryImageView = (ImageView) v.findViewById(R.id.battery);
		mBatteryImageView.setImageLevel(mainActivity.batteryLevel);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_back:
			getFragmentManager().popBackStack();
			break;
		/*
		 * 1.当闹钟时间早于当前时间，给出提示，不保存，否则保存
		 * 2.闹钟编号只有1~4，取其中尚未被占用的最小编号
		 */
		case R.id.settingsave:
		    // Slot use is rebuilt from the manager's list on every save, so slots taken or freed
		    // since the last save are seen; an entry whose index is not 1 to 4 marks nothing, and
		    // duplicates just mark the same slot again.
		    mlist = AlarmFragment.mAlarmManager.getList();
			int[] mAlarmentityIndex = new int[mlist.size()];
			for (int i = 0; i < mlist.size(); i++) {
				mAlarmentityIndex[i] = mlist.get(i).index;
			}
			alarm_Index = new boolean[] { false, false, false, false };
			for(int i = 0 ; i < mAlarmentityIndex.length ;i ++){
			   if (mAlarmentityIndex[i] == 1) {
				alarm_Index [0] = true;
			   }
		       if (mAlarmentityIndex[i] == 2) {
				alarm_Index [1] = true;
			   }
			   if (mAlarmentityIndex[i] == 3) {
				alarm_Index [2] = true;
			   }
			   if (mAlarmentityIndex[i] == 4) {
				alarm_Index [3] = true;
			   }
			}
			Time t = new Time();
			t.setToNow();
			int currHourSave = t.hour;
			// The check below compares against the clock at save time and accepts any later hour,
			// or the same hour with a minute not before now: at 10:30, the times 10:30, 11:05 and
			// 11:45 pass while 10:29 and 09:50 fail. A time earlier today is refused, not taken as
			// tomorrow.
			int currMinuteSave = t.minute;

			// 判断闹钟时间是否小于当前时间
			if (alarmHour >= currHourSave && alarmMinute >= currMinuteSave
					|| alarmHour == currHourSave && alarmMinute >= currMinuteSave
					|| alarmHour > currHourSave && alarmMinute <= currMinuteSave) {
				int hourDiff;
				int minuteDiff;

				if (currMinuteSave > alarmMinute) {
					if (alarmHour - currHourSave == 1) {
						minuteDiff = 60 - currMinuteSave + alarmMinute;
					} else {
						minuteDiff = 60 - currMinuteSave + alarmMinute;
						hourDiff = alarmHour - currHourSave - 1;
					}
				} else {
					minuteDiff = alarmMinute - currMinuteSave;
					hourDiff = alarmHour - currHourSave;
				}

				// The entry takes the array itself, not a copy, so toggling a day after saving
				// changes the array the entry refers to.
				alarmEntity.hour = alarmHour;
				alarmEntity.minute = alarmMinute;
				alarmEntity.repeat = alarm_Repate;
				// Ring id and source come from AlarmFragment's static mRingEntry as it stands at
				// save time.
				alarmEntity.ringId = AlarmFragment.mRingEntry.id;
				alarmEntity.ringType = AlarmFragment.mRingEntry.source;
				alarmEntity.state = true;
				
				
				for (int i = 0; i < 4; i++) {
					if(alarm_Index[i]){
					 alarmIndexloop[i] = 10;	
					} else {
						alarmIndexloop[i] = i + 1;
					}
				}
				alarmIndex = 99;
				for (int i = 0; i < alarmIndexloop.length; i++) {
					if (alarmIndexloop[i] < alarmIndex) {
						alarmIndex = alarmIndexloop[i];
					}
				}
				// All four slots taken: the alarm is refused, as AlarmFragment refuses a fifth.
				if (alarmIndex > 4) {
					Toast.makeText(getActivity(), R.string.cannot_add, Toast.LENGTH_SHORT).show();
					// This break leaves the whole switch, so nothing is set and no success toast
					// is shown.
					break;
				}
				
				alarmEntity.index = alarmIndex ;
				// Title is the alarm string with the slot number appended; slot 2 gives that
				// string followed by "2".
				alarmEntity.title = getResources().getString(R.string.alarm)+ alarmIndex;

				// Handed to the manager before AlarmFragment is asked to refresh, so the refresh
				// runs after the new entry has been passed on.
				mAlarmManager.set(alarmEntity);
				mAlarmFragment.RefushMyAlarmList();
				Toast.makeText(getActivity(), R.string.time_success, Toast.LENGTH_SHORT)
					.show();
			} else {
			   // Reached for a time earlier than now today; no slot is searched and nothing is
			   // set.
			   Toast.makeText(getActivity(), R.string.time_error,
				Toast.LENGTH_SHORT).show();
		  }
			break;
		case R.id.settingcannel:
			// Cancel acts like back: one pop, and nothing is saved.
			getFragmentManager().popBackStack();
			break;
		// Codes for SelectRingTime: 0 hour up, 1 minute up, 2 hour down, 3 minute down.
		case R.id.im_pickaddm:

			SelectRingTime(1);
			break;
		case R.id.im_pickaddh:
			SelectRingTime(0);
			break;
		case R.id.im_pickminsh:
			SelectRingTime(2);
			break;
		case R.id.im_pickminsm:
			SelectRingTime(3);
			break;
		case R.id.tv_sun:
			// Each label flips its own flag; on shows red text on the selected background, off
			// shows white text on the normal one. Sunday and Saturday have their own drawables,
			// while the weekdays share one pair.
			alarm_Repate[0] = (alarm_Repate[0] ? false : true);
			if (alarm_Repate[0]) {
				mtvSun.setTextColor(Color.RED);
				mtvSun.setBackgroundResource(R.drawable.alarm_button_bg);
			} else {
				mtvSun.setTextColor(Color.WHITE);
				mtvSun.setBackgroundResource(R.drawable.alarm_button_bg_normal);
			}
			break;
		case R.id.tv_mon:
			alarm_Repate[1] = (alarm_Repate[1] ? false : true);
			if (alarm_Repate[1]) {
				mtvMon.setTextColor(Color.RED);
				mtvMon.setBackgroundResource(R.drawable.alarm_bgfive_bg);
			} else {
				mtvMon.setTextColor(Color.WHITE);
				mtvMon.setBackgroundResource(R.drawable.alarm_bgfive);
			}
			break;
		case R.id.tv_tue:
			alarm_Repate[2] = (alarm_Repate[2] ? false : true);
			if (alarm_Repate[2]) {
				mtvTue.setTextColor(Color.RED);
				mtvTue.setBackgroundResource(R.drawable.alarm_bgfive_bg);
			} else {
				mtvTue.setTextColor(Color.WHITE);
				mtvTue.setBackgroundResource(R.drawable.alarm_bgfive);
			}
			break;
		case R.id.tv_wed:
			alarm_Repate[3] = (alarm_Repate[3] ? false : true);
			if (alarm_Repate[3]) {
				mtvWed.setTextColor(Color.RED);
				mtvWed.setBackgroundResource(R.drawable.alarm_bgfive_bg);
			} else {
				mtvWed.setTextColor(Color.WHITE);
				mtvWed.setBackgroundResource(R.drawable.alarm_bgfive);
			}
			break;
		case R.id.tv_thu:
			alarm_Repate[4] = (alarm_Repate[4] ? false : true);
			if (alarm_Repate[4]) {
				mtvThu.setTextColor(Color.RED);
				mtvThu.setBackgroundResource(R.drawable.alarm_bgfive_bg);
			} else {
				mtvThu.setTextColor(Color.WHITE);
				mtvThu.setBackgroundResource(R.drawable.alarm_bgfive);
			}
			break;
		case R.id.tv_fri:
			alarm_Repate[5] = (alarm_Repate[5] ? false : true);
			if (alarm_Repate[5]) {
				mtvFri.setTextColor(Color.RED);
				mtvFri.setBackgroundResource(R.drawable.alarm_bgfive_bg);
			} else {
				mtvFri.setTextColor(Color.WHITE);
				mtvFri.setBackgroundResource(R.drawable.alarm_bgfive);
			}
			break;
		case R.id.tv_sat:
			alarm_Repate[6] = (alarm_Repate[6] ? false : true);
			if (alarm_Repate[6]) {
				mtvSat.setTextColor(Color.RED);
				mtvSat.setBackgroundResource(R.drawable.alarm_bgsix_bg);
			} else {
				mtvSat.setTextColor(Color.WHITE);
				mtvSat.setBackgroundResource(R.drawable.alarm_bgsix);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Steps the picker by one and wraps at the ends: hour 23 up gives 00 and 00 down gives 23,
	 * minute 59 up gives 00 and 00 down gives 59. A minute wrap does not carry into the hour, so
	 * 10:59 plus one minute shows 10:00.
	 */
	private void SelectRingTime(int i) {
		switch (i) {
		case 0:
			if (currHour == 23) {
				currHour = 0;
				mHour.setText("00");
				alarmHour = currHour;
			} else {
				currHour++;
					mHour.setText("" + String.format("%02d", currHour));
					alarmHour = currHour;
			}

			break;
		case 1:
			if (currMinute == 59) {
				currMinute = 0;
				mMinute.setText(""  + String.format("%02d", currMinute));
				alarmMinute = currMinute;
			} else {
				currMinute++;
				mMinute.setText(""  + String.format("%02d", currMinute));
				alarmMinute = currMinute;
			}
			break;
		case 2:
			if (currHour == 0) {
				currHour = 23;
				mHour.setText("23");
				alarmHour = currHour;
			} else {
				currHour--;
				mHour.setText(""  + String.format("%02d", currHour));
				alarmHour = currHour;
			}

			break;
		case 3:
			if (currMinute == 0) {
				currMinute = 59;
				mMinute.setText(""  + String.format("%02d", currMinute));
				alarmMinute = currMinute;
			} else {
				currMinute--;
				mMinute.setText(""  + String.format("%02d", currMinute));
				alarmMinute = currMinute;
			}
			break;
		default:
			break;
		}

	}
}
