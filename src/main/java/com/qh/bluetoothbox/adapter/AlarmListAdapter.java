/*
 * Lists alarm entries in a ListView, one row per entry. Each row shows the time as HH:MM, seven
 * day labels (black when that day repeats, grey when it does not) and an on/off icon. Tapping the
 * icon flips the entry's state flag in place, swaps the icon and sends the whole entry to the
 * alarm manager. That manager is read from AlarmFragment once, in the constructor, so it must be
 * set before the adapter is built. Rows are recycled through a Holder kept as the view's tag.
 */
package com.qh.bluetoothbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IAlarmManager;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.fragment.AlarmFragment;

import java.util.List;

public class AlarmListAdapter extends BaseAdapter {

	private Context context;
	private List<BluzManagerData.AlarmEntry> mlist;
	// 闹钟重复模式
	private boolean[] alarm_Repate = { false, // sunday
			false, // Monday
			false, // Tuesday
			false, // Wednesday
			false, // Thursday
			false, // Friday
			false // Saturday
	};
	/**
	 * Scratch value shared by getView and every click listener; it holds only the last value
	 * loaded, so each listener reloads it from its own entry before use.
	 */
	private boolean state=false;//ture 不开闹钟 false 开启闹钟
	private IAlarmManager mAlarmManager;
	/** The grey alarm_item gives a day that does not repeat; a reused row is set back to it. */
	private static final int DAY_OFF = 0xFF9E9E9E;

	/**
	 * The list is kept by reference, not copied, so entries changed by a click are the caller's
	 * own entries.
	 */
	public AlarmListAdapter(Context context, List<BluzManagerData.AlarmEntry> list) {
		this.context = context;
		this.mlist = list;
		mAlarmManager =  AlarmFragment.mAlarmManager;
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the entry; callers who need the AlarmEntry must index the list
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.alarm_item, null);
			holder.mAlarm_time = (TextView) convertView
					.findViewById(R.id.alarmtime_text);
			holder.sun_tv = (TextView) convertView.findViewById(R.id.sun);
			holder.mon_tv = (TextView) convertView.findViewById(R.id.mon);
			holder.tue_tv = (TextView) convertView.findViewById(R.id.tue);
			holder.wed_tv = (TextView) convertView.findViewById(R.id.wed);
			holder.thu_tv = (TextView) convertView.findViewById(R.id.thu);
			holder.fri_tv = (TextView) convertView.findViewById(R.id.fri);
			holder.sat_tv = (TextView) convertView.findViewById(R.id.sat);
			holder.im_off_on = (ImageView) convertView.findViewById(R.id.open_alarm);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final BluzManagerData.AlarmEntry entry = mlist.get(position);
		// Points the field at the entry's own array. Indexes 0 to 6 must cover Sunday to Saturday,
		// so the array needs at least seven values.
		alarm_Repate = entry.repeat;
		state = entry.state;
		final Holder finalHolder = holder;
		// Each part is zero-padded to two digits; for example, hour 7 and minute 5 give "07:05".
		holder.mAlarm_time.setText(String.format("%02d", entry.hour) + ":"
				+ String.format("%02d", entry.minute));
		
		// Each day sets its colour in both branches, because a recycled row may still carry the
		// previous entry's colours.
		if (alarm_Repate[0] ) {
			holder.sun_tv.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			holder.sun_tv.setTextColor(DAY_OFF);
		} 
		if (alarm_Repate[1]) {
			holder.mon_tv.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			holder.mon_tv.setTextColor(DAY_OFF);
		} 
		if (alarm_Repate[2]) {
			holder.tue_tv.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			holder.tue_tv.setTextColor(DAY_OFF);
		} 
		if (alarm_Repate[3]) {
			holder.wed_tv.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			holder.wed_tv.setTextColor(DAY_OFF);
		} 
		if (alarm_Repate[4]) {
			holder.thu_tv.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			holder.thu_tv.setTextColor(DAY_OFF);
		} 
		if (alarm_Repate[5]) {
			holder.fri_tv.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			holder.fri_tv.setTextColor(DAY_OFF);
		}
		if (alarm_Repate[6]) {
			holder.sat_tv.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			holder.sat_tv.setTextColor(DAY_OFF);
		}
		// Sets the icon on every bind for the same reason: the recycled row's icon may belong to
		// another entry.
		changeAlarmLog(holder,state);

		holder.im_off_on.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// toggle from this row's alarm, not the last row drawn
				state = entry.state;
				// A false state shows alarm_off and becomes true; a true state shows alarm_on and
				// becomes false. This matches the mapping in changeAlarmLog.
				if(!state){
					finalHolder. im_off_on.setImageResource(R.drawable.alarm_off);
					state = state ? false : true;
					entry.state = state;
				}else{
					finalHolder.im_off_on.setImageResource(R.drawable.alarm_on);
					state = state ? false : true;
					entry.state = state;
				}
				// The modified entry is the list element itself, so the list already holds the new
				// state when the manager is told.
				mAlarmManager.set(entry);
			}
		});

		return convertView;
	}

	/**
	 * A true state shows alarm_off; a false state shows alarm_on.
	 */
	public void changeAlarmLog(Holder holder,boolean state) {
		if (state) {
			holder.im_off_on.setImageResource(R.drawable.alarm_off);

		} else {
			holder.im_off_on.setImageResource(R.drawable.alarm_on);
		}
	}

	/**
	 * Holds the views looked up once per inflated row, so recycled rows skip findViewById.
	 */
	class Holder {
		private TextView mAlarm_time, sun_tv, mon_tv, tue_tv,
				wed_tv, thu_tv, fri_tv, sat_tv;
		private ImageView im_off_on;

	}
}
