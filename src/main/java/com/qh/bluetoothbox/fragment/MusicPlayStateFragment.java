/*
 * Shows the now-playing screen for music that the hosting MainActivity plays, and keeps it in step
 * with that activity's media player, playlist and Bluetooth volume. Taps on the transport buttons
 * and seek bar go to the activity's player. The activity pushes back state changes, album bitmaps
 * and volume changes through listeners this fragment registers. A once-per-second Runnable on the
 * shared Handler refreshes the time labels and progress bar while the player is playing.
 * onDestroyView stops that loop and detaches the listeners.
 */
package com.qh.bluetoothbox.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.MainActivity.MainMusicPlayerSateChangleListener;
import com.qh.bluetoothbox.MainActivity.onAlbumBitMapChangeListener;
import com.qh.bluetoothbox.MainActivity.onMainSoundVolueChangleListener;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.bean.MusicData;
import com.qh.bluetoothbox.view.RoundedImageView;

/**
 * 正在播放界面
 * 
 */
public class MusicPlayStateFragment extends Fragment implements
		OnClickListener {
	private TextView musicName;
	private TextView music_Artist;
	private TextView playCurrentTime;
	private TextView playTotalTime;
	/**
	 * Both posts and removals of runnable go through this one instance, which is what lets
	 * removeCallbacks cancel the refresh loop.
	 */
	private Handler handler = new Handler();
	private ImageView backImg;
	/** 封面图片 */
	private RoundedImageView im_Album;
	/** 播放按钮 */
	private ImageButton playImageButton;
	/**
	 * Set in onCreateView by casting the host, so this fragment works only inside a MainActivity;
	 * every player, playlist and volume access goes through it.
	 */
	private MainActivity mMainActivity;

	private ImageView volumn;
	private SeekBar seekBarView;
	/**
	 * Built on the first volume tap and reused by later taps, so its listeners are attached once.
	 */
	private PopupWindow soundPopWindows;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_fm_play, container, false);
		mMainActivity = (MainActivity) getActivity();
		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {

		playImageButton = (ImageButton) v.findViewById(R.id.music_play);
		playImageButton.setOnClickListener(this);

		backImg = (ImageView) v.findViewById(R.id.back_Button_Image);
		backImg.setOnClickListener(this);
		musicName = (TextView) v.findViewById(R.id.main_music_musicName);
		music_Artist = (TextView) v.findViewById(R.id.main_music_musicAtho);
		playCurrentTime = (TextView) v.findViewById(R.id.play_current_time);
		playTotalTime = (TextView) v.findViewById(R.id.play_total_time);
		im_Album = (RoundedImageView) v.findViewById(R.id.im_amble);

		v.findViewById(R.id.music_rewind).setOnClickListener(this);
		v.findViewById(R.id.music_foward).setOnClickListener(this);

		volumn = (ImageView) v.findViewById(R.id.play_mode_imageView);
		volumn.setOnClickListener(this);

		seekBarView = (SeekBar) v.findViewById(R.id.play_seekbar);

		// Shows whatever cover the activity already holds, so a cover loaded before this view
		// existed still appears.
		if (mMainActivity.getBt() != null)
			im_Album.setImageBitmap(mMainActivity.getBt());

		// Until a track is playing, the labels show the first playlist entry. With an empty list
		// they keep their layout text.
		if (mMainActivity.musicList.size() != 0) {
			musicName.setText(mMainActivity.musicList
					.get(0).getMusicName());
			music_Artist.setText(mMainActivity.musicList
					.get(0).getMusicArtist());
		}

		// Keeps the cover in sync with later bitmaps from the activity; the listener is removed in
		// onDestroyView.
		mMainActivity.setAlbumBitMapChangeListener(new onAlbumBitMapChangeListener() {
			@Override
			public void onAlbumChangle(Bitmap bitmap) {
				im_Album.setImageBitmap(bitmap);
			}
		});

		seekBarView.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A drag only seeks while the player is playing; a drag while paused moves the bar
				// without touching the player.
				if (mMainActivity.mMediaPlayer != null
						&& mMainActivity.mMediaPlayer.isPlaying()) {
					seekBarView.setProgress(seekBar.getProgress());
					// Scales the 0–100 bar position to milliseconds. For example, progress 25 on a
					// 180000 ms track seeks to 25 * 180000 / 100 = 45000.
					mMainActivity.mMediaPlayer.seekTo(seekBar.getProgress()
							* mMainActivity.mMediaPlayer.getDuration() / 100);
					mMainActivity.mMediaPlayer.start();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
			}
		});

		mMainActivity.setMainMusicPlayerSateChangleListener(new MainMusicPlayerSateChangleListener() {
			@Override
			public void onMusicPlayChangle(MediaPlayer mp, boolean isNew) {

			}

			@Override
			public void onSateChange(boolean isPlaying) {
				// While the player is actually playing, either value of isPlaying restarts the
				// loop and rotation. The flag only decides whether the labels are refreshed from
				// play_id.
				if (mMainActivity.mMediaPlayer != null
						&& mMainActivity.mMediaPlayer.isPlaying()) {
					if (isPlaying) {
						musicName.setText(mMainActivity.musicList
								.get(MainActivity.play_id).getMusicName());
						music_Artist.setText(mMainActivity.musicList
								.get(MainActivity.play_id).getMusicArtist());
						playImageButton
								.setBackgroundResource(R.drawable.pause1);
						// Removing before posting keeps a single chain of runnable posts.
						// Otherwise each state change would start another loop, and the labels
						// would be updated several times a second.
						handler.removeCallbacks(runnable);
						handler.post(runnable);
						startRotateAnimation();

					} else {
						playImageButton
								.setBackgroundResource(R.drawable.pause1);
						handler.removeCallbacks(runnable);
						handler.post(runnable);
						startRotateAnimation();
					}
				} else {
					// With no player, or a stopped one, the loop is cancelled, the play icon is
					// shown and the cover stops spinning.
					handler.removeCallbacks(runnable);
					playImageButton.setBackgroundResource(R.drawable.play1);
					im_Album.clearAnimation();
				}
			}
		});

	}

	/**
	 * Loaded once by startRotateAnimation and reused for every later start.
	 */
	private Animation operatingAnim;

	private void startRotateAnimation() {
		// A linear interpolator makes the cover turn at a constant speed. fillAfter keeps the
		// final transform when the animation ends.
		if (operatingAnim == null) {
			operatingAnim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.tips);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			operatingAnim.setFillAfter(true);
		}
		// Clearing first makes a repeated start begin the animation again instead of being ignored
		// while it is running.
		im_Album.clearAnimation();
		im_Album.startAnimation(operatingAnim);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_Button_Image:
				getFragmentManager().popBackStack();
				break;
			case R.id.music_rewind:
				mMainActivity.playMusic(2);
				break;
			case R.id.music_play:
				// The same button toggles: code 1 is sent while playing, 0 otherwise. Rewind sends
				// 2 and forward sends 3.
				if (mMainActivity.mMediaPlayer != null
						&& mMainActivity.mMediaPlayer.isPlaying())
					mMainActivity.playMusic(1);
				else
					mMainActivity.playMusic(0);
				break;
			case R.id.music_foward:
				mMainActivity.playMusic(3);
				break;
			case R.id.play_mode_imageView:
				showSoundPopWind();
				break;
		}
	}

	/**
	 * Fills the time labels and progress bar from the player's position and duration. The strings
	 * are formatted by MusicData.showTime.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (mMainActivity.mMediaPlayer != null
					&& mMainActivity.mMediaPlayer.isPlaying()) {
				int mCurrentPosition = mMainActivity.mMediaPlayer
						.getCurrentPosition();
				int mTotleTime = mMainActivity.mMediaPlayer.getDuration();
				// Percentage of the track played. For example, position 45000 ms of 180000 ms
				// gives 4500000 / 180000 = 25.
				int progress = (mCurrentPosition * 100) / mTotleTime;

				String ctime = MusicData
						.showTime(mCurrentPosition);
				String ctotal = MusicData.showTime(mTotleTime);

				playCurrentTime.setText(ctime);
				playTotalTime.setText(ctotal);
				seekBarView.setProgress(progress);
			}
			// Reposts whether or not the player is playing, so the loop keeps ticking while paused
			// until removeCallbacks cancels it.
			handler.postDelayed(runnable, 1000);
		}
	};

	/**
	 * Sends the volume to the Bluetooth manager only when the finger lifts, not on every step of
	 * the drag.
	 */
	private OnSeekBarChangeListener sound_popSeekBarChange = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (MainActivity.mBluzManager != null) {
				MainActivity.mBluzManager.setVolume(seekBar.getProgress());
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {

		}
	};

	/**
	 * Seek bar inside soundPopWindows; it is assigned together with the popup and set back to the
	 * current volume on each show.
	 */
	private SeekBar mSeekBar;

	private void showSoundPopWind() {
		// Without a connected manager, no popup is shown, only a short error toast.
		if (MainActivity.mBluzManager==null){
			Toast.makeText(mMainActivity, R.string.no_link_error, Toast.LENGTH_SHORT).show();
		} else {
			if (soundPopWindows == null) {
				View view = LayoutInflater.from(mMainActivity).inflate(
						R.layout.sound_pop_windows, null);
				soundPopWindows = new PopupWindow(view,
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				soundPopWindows.setFocusable(true);
				mSeekBar = (SeekBar) view.findViewById(R.id.pop_sound_seekbar);
				// The volume scale is 0 to 14, the same value passed to setVolume.
				mSeekBar.setMax(14);
				mSeekBar.setOnSeekBarChangeListener(sound_popSeekBarChange);

				soundPopWindows.setBackgroundDrawable(new PaintDrawable(
						getResources().getColor(R.color.white)));
				// Dismissal detaches the volume listener, so the activity stops pushing values
				// into a hidden seek bar.
				soundPopWindows.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {
						if (mMainActivity != null) {
							mMainActivity
									.setMainSoundVolueChangleListener(null);
						}
					}
				});

				soundPopWindows.setOutsideTouchable(false);
			}
			// Each time the popup shows, it starts from currentSound; later changes arrive
			// through soundChangle until it is dismissed.
			mSeekBar.setProgress(mMainActivity.currentSound);
			mMainActivity.setMainSoundVolueChangleListener(new onMainSoundVolueChangleListener() {

				@Override
				public void soundChangle(int volune) {
					if (mSeekBar != null) {
						mSeekBar.setProgress(volune);
					}
				}
			});
			// Places the popup one icon width to the left of the volume icon, level with its top
			// edge on screen.
			int[] location = new int[2];
			volumn.getLocationOnScreen(location);
			soundPopWindows.showAtLocation(volumn, Gravity.NO_GRAVITY,
					location[0] - volumn.getWidth(), location[1]);

		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the self-reposting loop once the views it writes to are gone, and detaches the
		// state listener that would post it again and the album listener.
		handler.removeCallbacks(runnable);
		mMainActivity.setMainMusicPlayerSateChangleListener(null);
		mMainActivity.removeAlbumBitMapChangeListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the labels, button and loop when the screen returns. The labels are read from
		// play_id, so play_id must index musicList whenever a player exists.
		if (mMainActivity.mMediaPlayer != null) {
			musicName.setText(mMainActivity.musicList
					.get(MainActivity.play_id).getMusicName());
			music_Artist.setText(mMainActivity.musicList
					.get(MainActivity.play_id).getMusicArtist());

			if (mMainActivity.mMediaPlayer.isPlaying()) {
				playImageButton.setBackgroundResource(R.drawable.pause1);
				handler.removeCallbacks(runnable);
				handler.post(runnable);
				startRotateAnimation();
			} else {
				playImageButton.setBackgroundResource(R.drawable.play1);
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

}
