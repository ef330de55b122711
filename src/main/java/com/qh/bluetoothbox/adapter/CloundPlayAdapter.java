/*
 * Shows recommended categories as rows of a cover image and a category name. Covers are loaded by
 * URL through afinal's FinalBitmap, which shows the musiclog drawable while loading and on
 * failure. Rows are recycled through a Holder kept as the view's tag.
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
import com.ximalaya.ting.android.opensdk.model.category.HumanRecommendCategory;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class CloundPlayAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private ArrayList<HumanRecommendCategory> list;
	private FinalBitmap mFinalBitmap;

	public CloundPlayAdapter(Context context,
			ArrayList<HumanRecommendCategory> list) {
		layoutInflater = LayoutInflater.from(context);
		this.list = list;
		// One FinalBitmap is configured per adapter; both placeholders must be set before the
		// first display call.
		mFinalBitmap = FinalBitmap.create(context);
		mFinalBitmap.configLoadfailImage(R.drawable.musiclog);
		mFinalBitmap.configLoadingImage(R.drawable.musiclog);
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
		// Every row reports id 0, so ids cannot tell rows apart; use the position or getItem
		// instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = layoutInflater.inflate(
					R.layout.fragment_fm_list_item, null);
			holder.fm_image = (ImageView) convertView
					.findViewById(R.id.fm_classify_image);
			holder.fm_name = (TextView) convertView
					.findViewById(R.id.fm_classify_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		HumanRecommendCategory bean = list.get(position);
		holder.fm_name.setText(bean.getCategoryName());
		// Runs on every bind, recycled or not, so a reused row's image view is pointed at this
		// position's cover URL.
		mFinalBitmap.display(holder.fm_image, bean.getCoverUrlLarge());
		return convertView;
	}

	private class Holder {
		private ImageView fm_image;
		private TextView fm_name;
	}

}
