/*
 * Shows the tracks on the connected box's card and controls their playback, with a volume window
 * and an EQ effects window. When the view is created it gets a music manager from MainActivity's
 * shared manager. When that manager is ready, the playlist is loaded from the database if the
 * connected device's address matches the stored one and the stored count still fits. Otherwise a
 * handler loop fetches it in batches and then stores both the list and the address. Manager
 * callbacks set the current track and the play icon, while a repeating handler message moves the
 * time display. The EQ switches persist their states in the "toggleState" preferences and send one
 * combined mask to the manager.
 */
package com.qh.bluetoothbox.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actions.ibluz.manager.BluzManagerData.MusicEntry;
import com.actions.ibluz.manager.BluzManagerData.OnManagerReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnMusicEntryChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnMusicUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnPListEntryReadyListener;
import com.actions.ibluz.manager.BluzManagerData.PListEntry;
import com.actions.ibluz.manager.IMusicManager;
import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.MainActivity.batteryChangeListener;
import com.qh.bluetoothbox.MainActivity.onMainSoundVolueChangleListener;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.adapter.TFMusicListAdapter;
import com.qh.bluetoothbox.bean.MusicData;
import com.qh.bluetoothbox.controller.CardMusicDbHelper;

import java.util.ArrayList;
import java.util.List;

import myswitch.ToggleButton;
import myswitch.ToggleButton.OnToggleChanged;

@SuppressWarnings("deprecation")
public class TFMusicFraegment extends Fragment implements OnClickListener {

	private static final int MESSAGE_REFRESH_UI = 1;

	private SeekBar playtimeSeekBar;
	private TextView currtime, totlatime;
	private ImageView im_play;
	private ListView musicList_ListView;

	/**
	 * Last state from onStateChanged, or -1 before any report. updateStateChanged treats 1 as
	 * playing, and onClick treats 2 as paused, so at -1 a tap pauses.
	 */
	public int mPlayStatePreset = -1;

	private IMusicManager mMusicManager;
	/**
	 * Entries loaded so far, in device order. The adapter is built on this list object, so each
	 * time the list is replaced a new adapter is made and set. Its size also drives the batch
	 * fetch loop.
	 */
	public List<PListEntry> mPListEntryList;
	/**
	 * Static, so the index from the latest onChanged outlives this fragment instance.
	 */
	public static int currID = -1;// 当前播放的歌曲index
	private MainActivity mainActivity;

	/**
	 * pop is made anew on every EQ tap and keeps only the latest window. soundPopWindows is built
	 * once and reused.
	 */
	private PopupWindow pop, soundPopWindows;// 声音音量PopupWindow
	private onMainSoundVolueChangleListener volumeListener;

	private ProgressDialog mProgressDialog;
	private static final int MESSAGE_GET_PLISTENTRYLOOP = 4;
	private TextView music_name;// 显示歌曲信息

	private TFMusicListAdapter myadapter;
	private ImageView mBatteryImageView;

	/**
	 * One slot per EQ row, matching the seven labels in Amlist. Each slot holds the switch
	 * currently bound to that row, or null.
	 */
	private ToggleButton[] mToggleButton = new ToggleButton[7];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog is created once per instance; setPreperCardMode later replaces this message
		// before showing it.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setCanceledOnTouchOutside(true);
			mProgressDialog.setMessage(""
					+ getResources().getString(R.string.demo_error));
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.newtfmusic_layout, container, false);
		// Must be set before init(v), which reads the battery level from it; the host has to be a
		// MainActivity.
		mainActivity = (MainActivity) getActivity();
		init(v);
		// The manager and its listeners are set up only once per fragment instance. A recreated
		// view gets the list's adapter back and its time display running again.
		if (mMusicManager == null) {
			setPreperCardMode();
		} else {
			musicList_ListView.setAdapter(myadapter);
			mMhHandler.sendEmptyMessage(MESSAGE_REFRESH_UI);
		}

		musicList_ListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions start at 0 and device track indexes at 1, so tapping the first
				// row selects track 1.
				mMusicManager.select(position + 1);
			}

		});

		// Registered again with each new view and cleared in onDestroyView.
		mainActivity
				.setOnbatteryChangeListener(new batteryChangeListener() {

					@Override
					public void batteryChangle(int battery) {
						mBatteryImageView.setImageLevel(battery);
					}

				});

		// This is the same "toggleState" file the EQ adapter reads.
		sharedPreferences = mainActivity.getSharedPreferences("toggleState",
				Context.MODE_PRIVATE);

		return v;
	}

	/**
	 * Returns without a manager when MainActivity has none, leaving mMusicManager null so the next
	 * onCreateView tries again. Otherwise it shows the dialog and registers callbacks. The ready
	 * callback then picks one of three paths: the database cache, a full fetch, or a refetch.
	 */
	public void setPreperCardMode() {
		if (MainActivity.mBluzManager == null)
			return;
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(getResources().getString(
					R.string.music_is_preparing_the_list));
			mProgressDialog.show();
		}
		OnManagerReadyListener readyListener = new OnManagerReadyListener() {

			@Override
			public void onReady() {

				// Entries from an earlier box or card are dropped before the source is chosen.
				if (mPListEntryList != null) {
					mPListEntryList.clear();
					if (myadapter != null) {
						myadapter.notifyDataSetChanged();
					}
				}

				String DeviceAddressStr = mainActivity.getBluzConnector()
						.getConnectedDevice().getAddress();
				SharedPreferences sp = mainActivity.getSharedPreferences(
						"setting", Context.MODE_PRIVATE);
				String oldAddress = sp.getString("DeviceAddress", "");
				// A match means the database may hold this box's playlist from an earlier full
				// fetch. The getString default covers the case where no address has been stored
				// yet.
				if (oldAddress.equals(DeviceAddressStr)) {
					CardMusicDbHelper helper = new CardMusicDbHelper(
							mainActivity);
					mPListEntryList = helper.getAllMusic(helper);
					// An empty cache starts a batch fetch into a fresh list, with the dialog left
					// cancelable.
					if (mPListEntryList == null
							|| mPListEntryList.size() == 0) {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.setCancelable(true);
						} 
						mPListEntryList = new ArrayList<PListEntry>();
						myadapter = new TFMusicListAdapter(mainActivity,
								mPListEntryList);
						musicList_ListView.setAdapter(myadapter);
						mMhHandler.sendEmptyMessage(MESSAGE_GET_PLISTENTRYLOOP);
					} else {
						// A cache whose size differs from the device's count is discarded and
						// refetched from track 1. If the manager is still null, this check is
						// skipped and the cache is used.
						if (mMusicManager != null && mPListEntryList.size() != mMusicManager
								.getPListSize()) {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.setCancelable(true);
							} 
							mPListEntryList = new ArrayList<PListEntry>();
							myadapter = new TFMusicListAdapter(mainActivity,
									mPListEntryList);
							musicList_ListView.setAdapter(myadapter);
							mMhHandler.sendEmptyMessage(MESSAGE_GET_PLISTENTRYLOOP);
						} else {
							// The sizes agree, so the cached list is shown directly and no fetch
							// runs.
							musicList_ListView.setEnabled(true);
							myadapter = new TFMusicListAdapter(mainActivity,
									mPListEntryList);
							musicList_ListView.setAdapter(myadapter);
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							} 
						}
					}
				} else {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						// A new device needs a full fetch. The dialog cannot be cancelled until
						// the loop finishes and makes it cancelable.
						mProgressDialog.setCancelable(false);
					}
					mPListEntryList = new ArrayList<PListEntry>();
					myadapter = new TFMusicListAdapter(mainActivity,
							mPListEntryList);
					musicList_ListView.setAdapter(myadapter);
					mMhHandler.sendEmptyMessage(MESSAGE_GET_PLISTENTRYLOOP);
				}
			}
		};

		// The ready listener passed here runs only once the manager is ready; the entry and UI
		// listeners are registered on it right away.
		mMusicManager = MainActivity.mBluzManager.getMusicManager(readyListener);
		mMusicManager
				.setOnMusicEntryChangedListener(new OnMusicEntryChangedListener() {

					@Override
					public void onChanged(MusicEntry entry) {
						// Saved before the adapter is notified, so it can mark the new track when
						// rows are redrawn.
						currID = entry.index;
						refreshUIWidget(entry);
						music_name.setText(entry.name);
						if (myadapter != null) {
							myadapter.notifyDataSetChanged();
						}

					}
				});
		mMusicManager
				.setOnMusicUIChangedListener(new OnMusicUIChangedListener() {
					@Override
					public void onStateChanged(int state) {
						mPlayStatePreset = state;
						updateStateChanged(mPlayStatePreset);
					}

					@Override
					public void onLoopChanged(int mode) {
						// The loop mode reported by the device is passed straight back to the
						// manager.
						mMusicManager.setLoopMode(mode);

					}

				});
	}

	/**
	 * The maximum is set from the duration before the progress, so the position fits the bar's
	 * range. A null entry changes nothing.
	 */
	private void refreshUIWidget(MusicEntry entry) {
		if (entry != null) {
			currtime.setText(MusicData.showTime(mMusicManager
					.getCurrentPosition()));
			totlatime.setText("/"
					+ MusicData.showTime(mMusicManager.getDuration()));
			playtimeSeekBar.setMax(mMusicManager.getDuration());
			playtimeSeekBar.setProgress(mMusicManager.getCurrentPosition());
			mMhHandler.sendEmptyMessage(MESSAGE_REFRESH_UI);

		}
	}

	private void updateStateChanged(int state) {
		if (state == 1) {// 歌曲播放
			// State 1 shows the pause image; every other state shows the play image.
			im_play.setImageResource(R.drawable.pasue);
		} else {
			im_play.setImageResource(R.drawable.play);
		}
	}

	/**
	 * Created without a Looper, so it runs on the thread that builds the fragment, and every view
	 * update below happens there.
	 */
	Handler mMhHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/** 更新当前播放时间 */
			case MESSAGE_REFRESH_UI:
				currtime.setText(MusicData.showTime(mMusicManager
						.getCurrentPosition()));
				playtimeSeekBar.setProgress(mMusicManager.getCurrentPosition());
				// Reschedules itself every 300 ms to move the current time and seek bar, until
				// onDestroyView removes these messages.
				mMhHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH_UI, 300);
				break;

			// One pass requests the next batch, and mOnPListEntryReadyListener sends this message
			// again after appending it. The loop therefore runs until the list size equals the
			// device count, which leads to the save branch.
			case MESSAGE_GET_PLISTENTRYLOOP:
				if (mPListEntryList.size() < mMusicManager.getPListSize()) {
					int left = mMusicManager.getPListSize()
							- mPListEntryList.size();
					// Device playlist indexes are 1-based, so the next fetch starts one past the
					// current count, in batches of at most 5. With 12 tracks and 10 loaded, left
					// is 2 and entries 11 and 12 are requested.
					mMusicManager.getPList(mPListEntryList.size() + 1,
							left < 5 ? left : 5,
							mOnPListEntryReadyListener);
				} else if (mPListEntryList.size() == mMusicManager
						.getPListSize()) {
					// Storing the address here lets the next ready callback for this device take
					// the cache path.
					musicList_ListView.setEnabled(true);
					String DeviceAddressStr = mainActivity.getBluzConnector()
							.getConnectedDevice().getAddress();
					// 存储deviceAddress至sharedpreferences
					SharedPreferences sp = mainActivity.getSharedPreferences(
							"setting", Context.MODE_PRIVATE);
					Editor ed = sp.edit();
					ed.putString("DeviceAddress", DeviceAddressStr);
					ed.commit();
					// 关闭progressdialog 并且存储List到数据库
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						// Made cancelable first so the dialog can be closed even when it was shown
						// as non-cancelable for a new device.
						mProgressDialog.setCanceledOnTouchOutside(true);
						mProgressDialog.setCancelable(true);
					}
					CardMusicDbHelper helper = new CardMusicDbHelper(
							mainActivity);
					// Writes the full list, which the cache path later compares against
					// getPListSize.
					helper.setMusic(mPListEntryList, helper);
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.cancel();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Appends each batch and updates the dialog with the total and loaded counts. It then
	 * refreshes the rows and re-sends the loop message to ask for the next batch.
	 */
	private OnPListEntryReadyListener mOnPListEntryReadyListener = new OnPListEntryReadyListener() {
		@Override
		public void onReady(List<PListEntry> entry) {
			mPListEntryList.addAll(entry);
			if (mProgressDialog.isShowing()) {
				mProgressDialog.setMessage(getString(R.string.card_music_count)
						+ mMusicManager.getPListSize()
						+ "\n"
						+ getString(R.string.card_music_loaded)
						+ mPListEntryList.size()
						+ "\n"
						+ getString(R.string.card_music_loading));
			}
			myadapter.notifyDataSetChanged();
			mMhHandler.sendEmptyMessage(MESSAGE_GET_PLISTENTRYLOOP);
		}
	};

	/**
	 * Routes the EQ, play, back and play-mode buttons to onClick and shows the current battery
	 * level at once.
	 */
	private void init(View v) {
		playtimeSeekBar = (SeekBar) v.findViewById(R.id.play_SeekBar);
		v.findViewById(R.id.seetin_eq).setOnClickListener(this);
		im_play = (ImageView) v.findViewById(R.id.play);
		im_play.setOnClickListener(this);
		v.findViewById(R.id.back_Button_Image).setOnClickListener(this);
		v.findViewById(R.id.play_mode_imageView).setOnClickListener(this);

		currtime = (TextView) v.findViewById(R.id.card_play_current_Text);
		totlatime = (TextView) v.findViewById(R.id.card_play_total_Text);
		music_name = (TextView) v.findViewById(R.id.music_name);
		musicList_ListView = (ListView) v.findViewById(R.id.mymusic_list);
		mBatteryImageView = (ImageView) v.findViewById(R.id.battery);
		mBatteryImageView.setImageLevel(mainActivity.batteryLevel);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.seetin_eq:
			showEqSettingWind();
			break;

		case R.id.play:// 播放/暂停

			if (mMusicManager == null) {
				Toast.makeText(mainActivity, R.string.link_error,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Playing resumes only from state 2; from any other state, including -1, the tap
			// pauses.
			if (mPlayStatePreset == 2) {
				mMusicManager.play();
			} else {
				mMusicManager.pause();
			}
			break;

		case R.id.back_Button_Image:
			if (getFragmentManager().getBackStackEntryCount() != 0) {
				// popBackStack is queued, not immediate, so the count in the condition stays the
				// same and one pop is queued per entry.
				for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
					getFragmentManager().popBackStack();
				}
			}

			break;

		case R.id.play_mode_imageView:
			showSoundPopWind();
			break;

		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A dialog left open would outlive the paused screen.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Stays true from resume until onDestroyView.
		mainActivity.isCard = true;
		// With no card present, entries from an earlier card are cleared from the screen.
		if (!mainActivity.hasCard) {
			if (mPListEntryList != null && mPListEntryList.size() != 0) {
				mPListEntryList.clear();
				if (myadapter != null) {
					myadapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears any volume listener that is still registered from the sound window, the battery
		// listener, and the time display's refresh messages, which touch this view.
		mainActivity.removeMainSoundVolueChangleListener();
		mainActivity.setOnbatteryChangeListener(null);
		mMhHandler.removeMessages(MESSAGE_REFRESH_UI);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// The EQ window closes with the screen, e.g. when the box disconnects, so none of its
		// switches is left to reach a released manager.
		if (pop != null) {
			pop.dismiss();
		}
		mainActivity.isCard = false;
	}

	private void showSoundPopWind() {

		if (MainActivity.mBluzManager == null) {
			Toast.makeText(mainActivity, R.string.no_link_error,
					Toast.LENGTH_SHORT).show();
		} else {
			// The window, seek bar and listeners are built only on the first tap; later taps reuse
			// them.
			if (soundPopWindows == null) {
				View view = LayoutInflater.from(mainActivity).inflate(
						R.layout.sound_pop_windows, null);
				soundPopWindows = new PopupWindow(view,
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				soundPopWindows.setFocusable(true);
				final SeekBar mSeekBar = (SeekBar) view
						.findViewById(R.id.pop_sound_seekbar);
				// The volume range is 0 to 14.
				mSeekBar.setMax(14);
				mSeekBar.setProgress(mainActivity.currentSound);
				mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
						// The volume is sent only when the finger lifts, so dragging issues one
						// setVolume instead of one per step.
						if (MainActivity.mBluzManager != null) {
							MainActivity.mBluzManager.setVolume(seekbar
									.getProgress());
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekbar, int progress,
							boolean fromUser) {
					}
				});

				// Lets volume changes reported by MainActivity move this seek bar while the window
				// is showing.
				volumeListener = new onMainSoundVolueChangleListener() {

					@Override
					public void soundChangle(int volune) {
						if (mSeekBar != null)
							mSeekBar.setProgress(volune);
					}
				};

				soundPopWindows.setBackgroundDrawable(new PaintDrawable(
						getResources().getColor(R.color.white)));
				// 设置popWindows关闭的监听 取消注册音量监听
				soundPopWindows
						.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								// Dismissing the window unregisters the volume listener set up
								// when it was shown.
								if (mainActivity != null) {
									mainActivity
											.setMainSoundVolueChangleListener(null);
								}
							}
						});

				soundPopWindows.setOutsideTouchable(false);
			}
			// Each showing registers the volume listener again and starts from the box's volume.
			mainActivity.setMainSoundVolueChangleListener(volumeListener);
			volumeListener.soundChangle(mainActivity.currentSound);
			// Placed at the window's left edge, with its top at a y offset equal to the list's
			// height.
			soundPopWindows.showAtLocation(musicList_ListView, Gravity.NO_GRAVITY,
					0, musicList_ListView.getHeight());

		}

	}

	// 弹出EQ指令
	private void showEqSettingWind() {
		// Does nothing without a connected manager. The labels are added only once because Amlist
		// is a field, so repeated taps do not duplicate rows.
		if (MainActivity.mBluzManager != null) {
			if (Amlist.size() == 0) {
				Amlist.add(getResources().getString(R.string.EDA_sound));
				Amlist.add(getResources().getString(R.string.Bass_boost));
				Amlist.add(getResources()
						.getString(R.string.The_high_strengthen));
				Amlist.add(getResources().getString(
						R.string.Many_parameters_equalizer));
				Amlist.add(getResources().getString(
						R.string.Dynamic_range_control));
				Amlist.add(getResources().getString(
						R.string.Sound_effects_to_enhance));
				Amlist.add(getResources().getString(R.string.Sound_less));
			}
			View popView = LayoutInflater.from(mainActivity).inflate(
					R.layout.seteq_layout, null);

			// A new window and adapter are made on every tap. Only the latest one is held in pop
			// for onDestroyView.
			pop = new PopupWindow(popView, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			pop.setAnimationStyle(R.style.popwin_anim_style);
			pop.setFocusable(true);
			pop.setBackgroundDrawable(new PaintDrawable(getResources().getColor(
					R.color.white)));
			pop.setOutsideTouchable(false);

			ListView mListView = (ListView) popView.findViewById(R.id.myeqset_list);
			EqSetAdapter mEqSetAdapter = new EqSetAdapter();
			mListView.setAdapter(mEqSetAdapter);
			// popView has not been measured or laid out yet, so getHeight() returns 0 and the y
			// offset is 0.
			pop.showAtLocation(currtime, Gravity.BOTTOM, 0,
					-(popView.getHeight() / 2));
		}
	}

	/**
	 * Row labels in the order that gives each row its "eq" key and its bit in the effect mask.
	 */
	private ArrayList<String> Amlist = new ArrayList<String>();// 数据模型，存EQ指令数据

	/**
	 * The listeners read the stored states back from this file, so on and off match what getView
	 * restores.
	 */
	private SharedPreferences sharedPreferences;

	private class EqSetAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return Amlist.size();
		}

		@Override
		public Object getItem(int position) {
			return Amlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			Holder holder;
			// A recycled row view keeps its Holder in its tag, so the lookups by id happen only
			// once per view.
			if (view == null) {
				holder = new Holder();
				view = LayoutInflater.from(mainActivity).inflate(
						R.layout.eqset_listitem, null);
				holder.name = (TextView) view.findViewById(R.id.eqname);
				holder.toggleButton = (ToggleButton) view
						.findViewById(R.id.state_toggleButton);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			// A slot is filled on every bind, so it holds the switch now showing its row, and a
			// slot whose switch was recycled to another row is emptied; a row not laid out yet
			// has no slot. Rows, slots and keys share the same index, so Amlist order must match
			// the bit mapping below.
			for (int i = 0; i < mToggleButton.length; i++) {
				if (mToggleButton[i] == holder.toggleButton)
					mToggleButton[i] = null;
			}
			mToggleButton[position] = holder.toggleButton;

			holder.name.setText(Amlist.get(position));
			SharedPreferences preferences = mainActivity.getSharedPreferences(
					"toggleState", Context.MODE_PRIVATE);
			// Each row's state is stored under "eq" plus its position; a missing key counts as
			// off.
			boolean isOpen = preferences.getBoolean("eq" + position, false);
			if (isOpen) {

				holder.toggleButton.setToggleOn();
			} else {
				holder.toggleButton.setToggleOff();
			}
			// Rows 1-6 follow the master switch, also when bound after it changed.
			holder.toggleButton.setEnabled(position == 0 || preferences.getBoolean("eq0", false));
			// A new listener is set on every bind, so a recycled switch always acts for the row it
			// shows now.
			holder.toggleButton
					.setOnToggleChanged(new OnToggleChanged() {

						@Override
						public void onToggle(boolean on) {
							if (on) {
								if (position == 0) {
									// The master switch enables or disables only rows 1-6 whose
									// switch is bound at the moment. Rows bound later follow the
									// stored "eq0" flag instead.
									for (int i = 1; i < mToggleButton.length; i++) {
										if (mToggleButton[i] != null)
											mToggleButton[i].setEnabled(true);
									}
								}
								// commit writes synchronously, so the reads below already see this
								// change.
								sharedPreferences.edit()
										.putBoolean("eq" + position, true)
										.commit();
							} else {
								if (position == 0) {
									for (int i = 1; i < mToggleButton.length; i++) {
										if (mToggleButton[i] != null)
											mToggleButton[i].setEnabled(false);
									}
								}
								sharedPreferences.edit()
										.putBoolean("eq" + position, false)
										.commit();
							}
							// The effect mask, read from the stored states of all seven rows, is
							// sent while row 0, the master toggle, is on; turning it off sends 0,
							// every effect off. Each of rows 1-6 adds one bit. Rows 1 and 4 on
							// gives 0x1 | 0x20 = 0x21, and rows 5 and 6 together give 0xC0.
							// surround and spkCompensation are always 0 here.
							if (sharedPreferences.getBoolean("eq0", false)) {
								int vbass = 0, treble = 0, surround = 0, spkCompensation = 0, peq = 0, mdrc = 0, daeEnhancement = 0;
								if (sharedPreferences.getBoolean("eq1", false)) {
									vbass = 0x1;
								}
								if (sharedPreferences.getBoolean("eq2", false)) {
									treble = 0x2;
								}
								if (sharedPreferences.getBoolean("eq3", false)) {
									peq = 0x10;
								}
								if (sharedPreferences.getBoolean("eq4", false)) {
									mdrc = 0x20;
								}
								if (sharedPreferences.getBoolean("eq5", false)) {
									daeEnhancement = 0x40;
								}
								if (sharedPreferences.getBoolean("eq6", false)) {
									daeEnhancement |= 0x80;
								}
								int daeOpts = vbass | treble | surround
										| spkCompensation | peq | mdrc
										| daeEnhancement;
								MainActivity.mBluzManager.setDAEEQMode(daeOpts);
							} else {
								MainActivity.mBluzManager.setDAEEQMode(0);
							}
						}
					});
			return view;
		}

		/**
		 * Caches one row's label and switch so that getView can reuse the view.
		 */
		class Holder {
			private TextView name;
			private ToggleButton toggleButton;
		}
	}
}
