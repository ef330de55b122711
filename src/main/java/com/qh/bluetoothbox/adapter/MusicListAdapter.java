/*
 * Binds each MusicData of the given list to a row showing its name and artist, reusing rows
 * through a Holder kept in the view's tag. Whether a row is highlighted depends only on the static
 * MainActivity.play_id at the moment the row is bound, so a changed play_id shows once the list
 * redraws. The MainActivity passed in is used both to inflate rows and to look up colours.
 */
package com.qh.bluetoothbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.bean.MusicData;

import java.util.List;

/**
 * Lists the phone's own music with name and artist, highlighting the row at MainActivity.play_id.
 */
public class MusicListAdapter extends BaseAdapter {

	private List<MusicData> list;
	private MainActivity context;

	public MusicListAdapter(List<MusicData> list, MainActivity context) {
		this.list = list;
		this.context = context;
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
		// Only a brand-new row inflates the layout and looks up its views; a recycled row gets
		// them back from the tag.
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
		// The music is taken by position, and play_id is compared with that position rather than
		// with musicID, so play_id 2 highlights the third row of this list.
		MusicData music = list.get(position);
		holder.name.setText(music.getMusicName());
		holder.artist.setText(music.getMusicArtist());

		// Both branches set both colors, so a reused view does not keep another row's highlight.
		int color = position == MainActivity.play_id ? R.color.muaic_item_select
				: R.color.black;
		// The colour resource id chosen above is turned into an actual colour through the
		// activity's resources.
		holder.name.setTextColor(context.getResources().getColor(color));
		holder.artist.setTextColor(context.getResources().getColor(color));
		return convertView;
	}

	class Holder {
		private TextView name, artist;
	}
}
