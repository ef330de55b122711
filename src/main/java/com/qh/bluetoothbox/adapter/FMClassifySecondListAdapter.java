/*
 * Shows albums as rows of a cover image and an album title. Covers are loaded by URL through
 * afinal's FinalBitmap, which shows finds_hot_sound while loading and on failure. Rows are
 * recycled through a Holder stored as the view's tag. The list is held by reference, so changes to
 * it appear after the adapter is told its data changed.
 */
package com.qh.bluetoothbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qh.bluetoothbox.R;
import com.ximalaya.ting.android.opensdk.model.album.Album;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class FMClassifySecondListAdapter extends BaseAdapter {
	private ArrayList<Album> list;
	private LayoutInflater layoutInflater;
	private FinalBitmap mFinalBitmap;

	public FMClassifySecondListAdapter(Context context, ArrayList<Album> list) {
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
		// Each adapter gets its own FinalBitmap, configured here before any row is bound.
		mFinalBitmap = FinalBitmap.create(context); 
		mFinalBitmap.configLoadfailImage(R.drawable.finds_hot_sound);
		mFinalBitmap.configLoadingImage(R.drawable.finds_hot_sound);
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
		// The id is the position, so it is stable only while the list order stays the same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = layoutInflater.inflate(
					R.layout.fragment_fm_classify_second_list_item, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.fm_second_image);
			holder.name = (TextView) convertView
					.findViewById(R.id.fm_second_text);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Album bean = list.get(position);
		holder.name.setText(bean.getAlbumTitle());
		// Runs on every bind so that a recycled row loads this album's cover rather than keeping
		// the old one.
		mFinalBitmap.display(holder.imageView, bean.getCoverUrlLarge());
		return convertView;
	}

	private class Holder {
		private ImageView imageView;
		private TextView name;
	}

}
