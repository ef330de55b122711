/*
 * Feeds a ListView one row per BlueDeviceSate in the list it was given, showing the device's name
 * and the text that entry's getStateString returns. A row is inflated only when the ListView
 * offers no view to reuse; its two TextViews are then kept in a Holder set as the row's tag, so
 * reused rows skip the lookups. The list is read on every call rather than copied, so changes to
 * it show on the next redraw.
 */
package com.qh.bluetoothbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qh.bluetoothbox.BlueDeviceSate;
import com.qh.bluetoothbox.R;

import java.util.List;

/**
 * Lists the Bluetooth devices found, each with its name and connection state label.
 */
public class BlueListAdapter extends BaseAdapter {

	private Context context;
	private List<BlueDeviceSate> list;

	public BlueListAdapter(Context context, List<BlueDeviceSate> list,
			List<String> connectionAddress) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when entries are added or removed ahead of
		// a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A null convertView means no row is free for reuse, so the layout is inflated and the
		// Holder built once for it.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.bluetooth_list_item, null);
			holder.name = (TextView) convertView
					.findViewById(R.id.bluetooth_list_item_name);
			holder.state = (TextView) convertView
					.findViewById(R.id.bluetooth_list_item_state);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Both fields are set on every call, because a reused row still shows the previous
		// device's text.
		BlueDeviceSate entry = list.get(position);
		holder.name.setText(entry.getDevice().getName());
		holder.state.setText(entry.getStateString(entry));
		return convertView;
	}

	class Holder {
		private TextView name, state;
	}
}
