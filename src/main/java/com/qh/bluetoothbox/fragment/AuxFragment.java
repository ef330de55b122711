/*
 * Controls line-in (aux) playback: a play/pause image mutes or unmutes through the aux manager,
 * and a seek bar sets the volume through the shared BluzManager. The aux manager is fetched once,
 * when the activity reports line-in, and its state callback sets mMuteState and the button icon;
 * onResume redraws from that stored state. Volume changes reported by the activity move the bar,
 * and losing line-in shows a toast.
 */
package com.qh.bluetoothbox.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IAuxManager;
import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.controller.LineinChangleListener;

public class AuxFragment extends Fragment implements View.OnClickListener {

	private ImageView Line_Play;
	private SeekBar mSoundVolueSeekBar;
	private BluzManager mBluzManager;
	/**
	 * Last aux state: 2 shows the play icon, any other value shows the pause icon; starts at 1.
	 */
	public int mMuteState = 1;
	public IAuxManager mIAuxManager;
	private MainActivity mainActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_aux, container, false);
		mainActivity = (MainActivity) getActivity();
		mBluzManager = MainActivity.mBluzManager;
		Line_Play = (ImageView) v.findViewById(R.id.aux_play);
		Line_Play.setOnClickListener(this);
		mSoundVolueSeekBar = (SeekBar) v.findViewById(R.id.play_SeekBar_volm);
		v.findViewById(R.id.im_back).setOnClickListener(this);
		// Without line-in at creation mIAuxManager stays null, so the play button only flips its
		// icon.
		if (mIAuxManager == null && mainActivity.hasLinein) {
			setLineInModePrefresh();
		}
		mainActivity.setOnLineinChangeListener(new LineinChangleListener() {

			@Override
			public void setLineinChangle(boolean has) {
				// Only losing line-in is reported; gaining it does nothing here, and the aux
				// manager is not fetched again.
				if (!has) {
					Toast.makeText(mainActivity,
							R.string.no_please_line, Toast.LENGTH_SHORT).show();
				}
			}
		});
		mSoundVolueSeekBar.setMax(14);
		mSoundVolueSeekBar.setProgress(mainActivity.currentSound);
		mSoundVolueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Volume 0 to 14 is sent once, when the finger lifts.
				if (mBluzManager != null) {
					mBluzManager.setVolume(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mSoundVolueSeekBar.setProgress(progress);
			}
		});
		mainActivity
				.setMainSoundVolueChangleListener(new MainActivity.onMainSoundVolueChangleListener() {

					@Override
					public void soundChangle(int volue) {
						// Keeps the bar in step with volume changes made elsewhere.
						mSoundVolueSeekBar.setProgress(volue);
					}
				});
		return v;
	}

	/**
	 * 获取Aux管理器并注册状态监听
	 */
	private void setLineInModePrefresh() {
		if (MainActivity.mBluzManager != null) {
			mIAuxManager = MainActivity.mBluzManager.getAuxManager(null);
			mIAuxManager.setOnAuxUIChangedListener(mOnAuxUIChangedListener);
		}
	}

	/**
	 * Aux状态改变
	 */
	private BluzManagerData.OnAuxUIChangedListener mOnAuxUIChangedListener = new BluzManagerData.OnAuxUIChangedListener() {

		@Override
		public void onStateChanged(int state) {
			updateStateChanged(state);
		}
	};

	/**
	 * 更新播放键UI
	 * 
	 * @param state
	 */
	private void updateStateChanged(int state) {
		mMuteState = state;
		if (mMuteState == 2) {
			Line_Play.setImageResource(R.drawable.play);
		} else {
			Line_Play.setImageResource(R.drawable.pasue);
		}

	}

	/**
	 * 恢复时刷新播放键状态
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateStateChanged(mMuteState);
	}

	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_back:
			// popBackStack only queues the pop, so the count stays fixed during the loop and one
			// pop is queued per entry, clearing the whole stack rather than only this screen.
			if (getFragmentManager().getBackStackEntryCount() != 0) {
				for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
					getFragmentManager().popBackStack();
				}
			}
			break;

		case R.id.aux_play:
			// Acts only in mode 3. The icon is flipped from the stored state before mute is sent
			// (state 1 shows play), while mMuteState itself changes only when the manager reports
			// back.
			if (mainActivity.currentMode == 3) {
				if (mMuteState == 1) {// 播放状态 需要pause
					setPlayOrPauseButton(true);

				} else {
					setPlayOrPauseButton(false);
				}
				if (mIAuxManager != null) {
					mIAuxManager.mute();
				}

			}

			break;
		default:
			break;
		}
	}

	/**
	 * 切换播放键图标
	 * 
	 * @param b
	 *            true显示play图标 false显示pasue图标
	 */
	private void setPlayOrPauseButton(boolean b) {
		if (b) {
			Line_Play.setImageResource(R.drawable.play);
		} else {
			Line_Play.setImageResource(R.drawable.pasue);
		}
	}

}
