/*
 * Binds each box playlist entry, a BluzManagerData.PListEntry, to a row with its name and artist,
 * recycling rows through a Holder in the view's tag. The highlighted row is found by comparing
 * each entry's own index field, not its row position, with a static currID: UpanMusicFragment's
 * when MainActivity.currentMode is 2, TFMusicFraegment's otherwise. The context must be a
 * MainActivity, since getView casts it to read currentMode.
 */
package com.qh.bluetoothbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actions.ibluz.manager.BluzManagerData;
import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.fragment.TFMusicFraegment;
import com.qh.bluetoothbox.fragment.UpanMusicFragment;

import java.util.List;

/**
 * Lists the box's card or USB playlist with name and artist. The playing entry is the one whose
 * index equals the currID of the screen for MainActivity.currentMode (1 card, 2 USB).
 */
public class TFMusicListAdapter extends BaseAdapter {

	private Context context;
	private List<BluzManagerData.PListEntry> list;

	public TFMusicListAdapter(Context context,
			List<BluzManagerData.PListEntry> list) {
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
			holder.artist = (TextView) convertView
					.findViewById(R.id.music_list_item_author);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Name and artist are reset on each call because a recycled row still holds another
		// entry's text.
		BluzManagerData.PListEntry entry = list.get(position);
		holder.name.setText(entry.name);
		holder.artist.setText(entry.artist);

		// Any mode other than 2, not only 1, falls through to TFMusicFraegment.currID.
		int currID = ((MainActivity) context).currentMode == 2 ? UpanMusicFragment.currID
				: TFMusicFraegment.currID;
		// Matching uses entry.index, not position: with currID 5 the entry whose index is 5 is
		// highlighted wherever it stands in the list, and every other row is set back to black.
		int color = entry.index == currID ? R.color.muaic_item_select
				: R.color.black;
		holder.name.setTextColor(context.getResources().getColor(color));
		holder.artist.setTextColor(context.getResources().getColor(color));
		return convertView;
	}

	class Holder {
		private TextView name, artist;
	}
}
