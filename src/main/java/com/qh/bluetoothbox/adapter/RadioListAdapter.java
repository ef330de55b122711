/*
 * Lists radio presets as rows labelled FM, followed by the frequency. The row at
 * RadioFragment.play_id is drawn in the selection colour and every other row in black, so that
 * static value must match a position in this list. Rows are recycled through a Holder kept as the
 * view's tag.
 */
package com.qh.bluetoothbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actions.ibluz.manager.BluzManagerData;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.fragment.RadioFragment;

import java.text.DecimalFormat;
import java.util.List;

/**
 * @Description: 电台列表
 */
public class RadioListAdapter extends BaseAdapter {

	private List<BluzManagerData.RadioEntry> list;
	private Context context;

	public RadioListAdapter(Context context,
			List<BluzManagerData.RadioEntry> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the RadioEntry; callers index the list themselves.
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
					R.layout.fragment_music_list_item, null);
			holder.name = (TextView) convertView
					.findViewById(R.id.music_list_item_name);
			holder.channel = (TextView) convertView
					.findViewById(R.id.music_list_item_author);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		BluzManagerData.RadioEntry entry = list.get(position);
		// For a null entry the text is not updated, and the row keeps whatever its recycled view
		// last showed.
		if (entry != null) {
			// The channel is divided by 1000 and printed with one decimal; for example, 87500
			// gives "87.5" and 100000 gives "100.0".
			float currChannle = (float) (entry.channel / 1000.0);
			DecimalFormat df2 = new DecimalFormat("###.0");

			holder.name.setText("FM");
			holder.channel.setText(df2.format(currChannle) + "");
		}

		// Both branches set the colours, because a recycled row may carry the previous row's
		// highlight.
		if (position == RadioFragment.play_id) {
			holder.name.setTextColor(context.getResources()
					.getColor(R.color.muaic_item_select));
			holder.channel.setTextColor(context.getResources().getColor(
					R.color.muaic_item_select));
		} else {
			holder.name.setTextColor(context.getResources().getColor(
					R.color.black));
			holder.channel.setTextColor(context.getResources().getColor(
					R.color.black));
		}

		return convertView;
	}

	class Holder {
		private TextView name, channel;
	}
}
