/*
 * Shows a now-playing screen for one entry of a track list and drives the activity's track player
 * from it. The caller hands in the list and a start index through setAlbum_id. onCreateView then
 * registers a status listener on the activity, whose callbacks fill in the cover, title,
 * announcer, times and seek positions, and keep play_id in step when the player switches track.
 * Taps on the transport buttons and the seek bar go back to the activity's player manager, and the
 * volume icon opens a popup that sends levels to the Bluetooth box manager. isInside is set in
 * onResume and cleared in onPause, and it decides whether the buffering dialog may appear.
 */
package com.qh.bluetoothbox.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.bean.MusicData;
import com.qh.bluetoothbox.controller.OnmPlayerStatusListener;
import com.qh.bluetoothbox.view.RoundedImageView;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.util.List;

@SuppressLint("NewApi")
public class FMCloassifyFourFragment extends Fragment implements
		View.OnClickListener {

	private MainActivity mainActivity;
	private ImageView backImg, volumn;
	private TextView currtime, totlatime, musicName, musicAuthor;
	private ImageButton nextImage, playImage, previousImage;
	private SeekBar mSeekBar;
	/**
	 * onSoundSwitch moves this to follow the player, so the next onPlayStart shows the new track's
	 * cover and text.
	 */
	private int play_id;
	private List<Track> list = null;
	private RoundedImageView im_Album;
	private DisplayImageOptions options;
	private ProgressDialog progressDialog;
	private ImageLoader imageLoader;
	/**
	 * True only between onResume and onPause; onBufferingStart shows the loading dialog only while
	 * it is true.
	 */
	private boolean isInside;
	private Animation operatingAnim;
	private PopupWindow soundPopWindows;

	/**
	 * position is kept as play_id, the index into Tracklist that every cover, title and author
	 * lookup uses. This must be called with a non-null list before onResume, which calls
	 * list.isEmpty().
	 */
	public void setAlbum_id(List<Track> Tracklist, int position) {
		this.list = Tracklist;
		this.play_id = position;
	}

	/**
	 * The dialog is created on first use and reused after that; onSoundPrepared and
	 * onBufferingStop dismiss it.
	 */
	private void showDialogMothed() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(mainActivity);
			progressDialog.setMessage(mainActivity.getResources().getString(
					R.string.card_music_loading));
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fm_play, container,
				false);
		// The cast requires the host to be MainActivity, whose player manager, listeners and
		// Bluetooth manager this screen uses throughout.
		mainActivity = (MainActivity) getActivity();

		backImg = (ImageView) view.findViewById(R.id.back_Button_Image);
		backImg.setOnClickListener(this);
		musicName = (TextView) view.findViewById(R.id.main_music_musicName);
		musicAuthor = (TextView) view.findViewById(R.id.main_music_musicAtho);
		currtime = (TextView) view.findViewById(R.id.play_current_time);
		totlatime = (TextView) view.findViewById(R.id.play_total_time);
		nextImage = (ImageButton) view.findViewById(R.id.music_foward);
		nextImage.setOnClickListener(this);
		previousImage = (ImageButton) view.findViewById(R.id.music_rewind);
		previousImage.setOnClickListener(this);
		im_Album = (RoundedImageView) view.findViewById(R.id.im_amble);
		playImage = (ImageButton) view.findViewById(R.id.music_play);
		playImage.setOnClickListener(this);
		mSeekBar = (SeekBar) view.findViewById(R.id.play_seekbar);
		volumn = (ImageView) view.findViewById(R.id.play_mode_imageView);
		volumn.setOnClickListener(this);

		// Covers are cached on disk, decoded as RGB_565 and faded in over 300 ms, and the default
		// drawable is shown when the URI is empty or loading fails.
		options = new DisplayImageOptions.Builder()
				// 设置图片Uri为空的时候显示的图片
				.showImageForEmptyUri(R.drawable.download_recommend)
				// 设置图片加载失败的时候显示的图片
				.showImageOnFail(R.drawable.download_recommend)
				// 设置加载前是否重置视图
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		imageLoader = ImageLoader.getInstance();
		// These callbacks are how playback state reaches this screen, and they update views
		// directly, so they rely on the bindings made above.
		mainActivity.setOnmPlayerStatusListener(new OnmPlayerStatusListener() {
			@Override
			public void onPlayStop() {
				im_Album.clearAnimation();
				playImage.setBackgroundResource(R.drawable.play1);
			}

			@Override
			public void onPlayStart() {
				// The cover is loaded first, and mImageLoadingListener starts the spinning
				// animation only once the bitmap has arrived.
				imageLoader.displayImage(
						list.get(play_id).getCoverUrlLarge(), im_Album,
						options, mImageLoadingListener);
				musicName.setText(list.get(play_id).getTrackTitle());
				musicAuthor.setText(list.get(play_id).getAnnouncer()
						.getNickname());
				playImage.setBackgroundResource(R.drawable.pause1);
				mainActivity.mXimaplayed_id = MainActivity.mXimaplay_id;

			}

			@Override
			public void onPlayProgress(int currPos, int duration) {
				// The position is scaled to 0 to 100, so currPos 30000 of duration 120000 gives
				// 25.
				mSeekBar.setProgress((int) ((float) (currPos * 100) / duration));
				currtime.setText(MusicData.showTime(currPos));
				totlatime.setText(MusicData.showTime(duration));
			}

			@Override
			public void onPlayPause() {
				im_Album.clearAnimation();
				playImage.setBackgroundResource(R.drawable.play1);
			}

			@Override
			public void onSoundPrepared() {
				// Controls that onBufferingStart disabled come back once the sound is ready or
				// buffering ends.
				setBnEnable(true);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

			}

			// 切歌
			@Override
			public void onSoundSwitch(PlayableModel oldModel,
					PlayableModel newModel) {

				PlayableModel model = mainActivity.mPlayerManager
						.getCurrSound();
				// Both the activity's static index and play_id take the position of the current
				// sound in list, which indexOf finds by Track equality.
				if (model != null && model instanceof Track) {
					Track info = (Track) model;
					MainActivity.mXimaplay_id = list.indexOf(info);
					play_id = list.indexOf(info);
				}
			}

			@Override
			public void onBufferingStop() {
				setBnEnable(true);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onBufferingStart() {
				setBnEnable(false);
				// Skipped while the fragment is paused, so buffering in the background raises no
				// dialog.
				if (isInside)
					showDialogMothed();
			}

			@Override
			public void onBufferProgress(int progrss) {

				// The buffer level goes on the secondary track, which leaves the primary progress
				// for the play position.
				mSeekBar.setSecondaryProgress(progrss);
			}

			@Override
			public void onSoundPlayComplete() {
			}

			@Override
			public boolean onError(XmPlayerException exception) {
				return false;
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The bar's position becomes a fraction of its maximum, so progress 40 of max 100
				// seeks to 0.4 of the track.
				mainActivity.mPlayerManager
						.seekToByPercent((float) seekBar.getProgress()
								/ seekBar.getMax());
			}
		});
		return view;
	}

	/**
	 * The animation is loaded once and reused. Clearing it before starting restarts it from the
	 * beginning if it was already running, and the stop and pause callbacks clear it again.
	 */
	private void startRotateAnimation() {
		if (operatingAnim == null) {
			operatingAnim = AnimationUtils.loadAnimation(mainActivity,
					R.anim.tips);

			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			operatingAnim.setFillAfter(true);
		}
		im_Album.clearAnimation();
		im_Album.startAnimation(operatingAnim);
	}

	/**
	 * Turns all transport controls and the seek bar off or on together, so nothing can be pressed
	 * while the player buffers.
	 */
	private void setBnEnable(boolean isEnable) {
		nextImage.setEnabled(isEnable);
		playImage.setEnabled(isEnable);
		previousImage.setEnabled(isEnable);
		mSeekBar.setEnabled(isEnable);
	}

	private ImageLoadingListener mImageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {

		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			startRotateAnimation();
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_Button_Image) {
			getFragmentManager().popBackStack();
		} else if (v.getId() == R.id.music_rewind) {
			// Previous and next do nothing when the player reports no sound in that direction.
			if (mainActivity.mPlayerManager.hasPreSound()) {
				mainActivity.mPlayerManager.playPre();
			}
		} else if (v.getId() == R.id.music_foward) {
			if (mainActivity.mPlayerManager.hasNextSound()) {
				mainActivity.mPlayerManager.playNext();
			}
		} else if (v.getId() == R.id.music_play) {

			// Play toggles on the player's current state; the icon changes later, in onPlayStart
			// or onPlayPause.
			if (mainActivity.mPlayerManager.isPlaying()) {
				mainActivity.mPlayerManager.pause();
			} else {
				mainActivity.mPlayerManager.play();
			}
		} else if (v.getId() == R.id.play_mode_imageView) {
			showSoundPopWind();
		}
	}

	private void showSoundPopWind() {

		// Volume needs a connected box, and without the manager the popup is never built.
		if (MainActivity.mBluzManager == null) {
			Toast.makeText(mainActivity, R.string.no_link_error,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The popup, its background, its dismiss handler and its seek bar listener are built once
		// and reused on later shows.
		if (soundPopWindows == null) {
			View view = LayoutInflater.from(mainActivity).inflate(
					R.layout.sound_pop_windows, null);

			soundPopWindows = new PopupWindow(view,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			soundPopWindows.setFocusable(true);
			final SeekBar soundSeekBar = (SeekBar) view
					.findViewById(R.id.pop_sound_seekbar);
			// Volume steps run from 0 to 14, and a level is sent only when the finger lifts, not
			// while the user drags.
			soundSeekBar.setMax(14);
			soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The connection can drop while the popup is open, so the manager is checked
					// again before sending.
					if (MainActivity.mBluzManager != null)
						MainActivity.mBluzManager.setVolume(seekBar
								.getProgress());
				}
			});
			soundPopWindows.setBackgroundDrawable(new PaintDrawable(
					getResources().getColor(R.color.white)));
			soundPopWindows.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					if (mainActivity != null) {
						mainActivity
								.setMainSoundVolueChangleListener(null);
					}
				}
			});
			soundPopWindows.setOutsideTouchable(false);
		}
		// Each show sets the bar to the box's volume and registers again for the volume changes
		// the activity reports, which move the bar while the popup is up. Dismissing clears the
		// listener.
		final SeekBar soundSeekBar = (SeekBar) soundPopWindows.getContentView()
				.findViewById(R.id.pop_sound_seekbar);
		soundSeekBar.setProgress(mainActivity.currentSound);
		mainActivity
				.setMainSoundVolueChangleListener(new MainActivity.onMainSoundVolueChangleListener() {
					@Override
					public void soundChangle(int volune) {
						if (soundSeekBar != null)
							soundSeekBar.setProgress(volune);
					}
				});

		final int[] location = new int[2];
		volumn.getLocationOnScreen(location);
		// The popup sits at the icon's screen top, shifted left by one icon width, so an icon at x
		// 600 that is 80 wide gives x 520.
		soundPopWindows.showAtLocation(volumn, Gravity.NO_GRAVITY, location[0]
				- volumn.getWidth(), location[1]);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onResume() {
		super.onResume();
		// playMusic(1) is called only when the activity's own media player is playing.
		if (mainActivity.mMediaPlayer != null) {
			if (mainActivity.mMediaPlayer.isPlaying()) {
				mainActivity.playMusic(1);
			}
		}
		// When the player is already playing, the cover, title, author and pause icon are filled
		// from play_id here, without waiting for a status callback.
		if (!list.isEmpty() && mainActivity.mPlayerManager != null
				&& mainActivity.mPlayerManager.isPlaying()) {
			imageLoader.displayImage(list.get(play_id).getCoverUrlLarge(),
					im_Album, options, mImageLoadingListener);
			musicName.setText(list.get(play_id).getTrackTitle());
			musicAuthor.setText(list.get(play_id).getAnnouncer().getNickname());
			playImage.setBackgroundResource(R.drawable.pause1);
		}
		isInside = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared so that buffering callbacks after this point show no dialog.
		isInside = false;
	}

}
