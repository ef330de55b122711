/*
 * Shows the tracks of a TrackList. Each row holds a title, an intro, a play count prefixed with
 * 播放:, the announcer's nickname and a rounded cover loaded by Universal Image Loader. The row
 * whose position equals MainActivity.mXimaplay_id gets the selection colour and every other row
 * gets white. That static value must therefore hold the playing track's position in this same
 * list, and the list must be redrawn when the value changes.
 */
package com.qh.bluetoothbox.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.view.RoundedImageView;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

public class FMClassifyThreeListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private TrackList list;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private Context context ;

	public FMClassifyThreeListAdapter(Context context, TrackList list) {
		inflater = LayoutInflater.from(context);
		this.context= context;
		this.list = list;

		// If the URI is empty or loading fails, the row shows download_recommend.
		// resetViewBeforeLoading clears a recycled row's old cover, loaded images are cached on
		// disk and scaled exactly to the view, RGB_565 uses two bytes per pixel instead of four,
		// and each image fades in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.download_recommend)
				.showImageOnFail(R.drawable.download_recommend)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		// The shared loader singleton must be initialised with a configuration before displayImage
		// runs.
		imageLoader = ImageLoader.getInstance();

	}

	@Override
	public int getCount() {
		// The track list is read through getTracks on every call, so count and rows always come
		// from the same current list.
		return list.getTracks().size();
	}

	@Override
	public Object getItem(int position) {
		return list.getTracks().get(position);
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
			convertView = inflater.inflate(
					R.layout.fragment_fm_classify_three_list_item, null);
			holder.threeImage = (RoundedImageView) convertView
					.findViewById(R.id.three_fm_image);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.three_fm_title);
			holder.content = (TextView) convertView
					.findViewById(R.id.three_fm_content);
			holder.niceName = (TextView) convertView
					.findViewById(R.id.niceName_Text);
			holder.play_Count = (TextView) convertView
					.findViewById(R.id.plays_count_text);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Track bean = list.getTracks().get(position);

		holder.titleText.setText(bean.getTrackTitle());
		holder.content.setText(bean.getTrackIntro());
		// The count is appended as text; for example, 1234 plays gives "播放:1234".
		holder.play_Count.setText("播放:" + bean.getPlayCount() + "");
		// Expects every track to carry an announcer, since its nickname is read directly.
		holder.niceName.setText(bean.getAnnouncer().getNickname());
		imageLoader.displayImage(bean.getCoverUrlLarge(), holder.threeImage,
				options);
		// Both branches set a background, because a recycled row may still show the highlight of a
		// different position.
		if(position==MainActivity.mXimaplay_id){
			convertView.setBackgroundColor(context.getResources()
					.getColor(R.color.muaic_item_select));
			
		}else{
			convertView.setBackgroundColor(Color.WHITE);
		}
		return convertView;
	}

	private class Holder {
		private TextView titleText, content, niceName, play_Count;
		private RoundedImageView threeImage;

	}
}
