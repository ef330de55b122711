/*
 * Runs an FM radio screen against the device's radio manager. It tunes by a frequency bar, by
 * steps of 100, or by moving through a saved station list, and it mirrors the activity's volume
 * and battery level. setPreperRadioMode must run first to get the manager; its ready callback
 * fills the shared static station list from the device when that list is empty, saves it to the
 * database and sets the channel label. While a manager exists, a handler-posted runnable redraws
 * the label and bar every second until the view is destroyed. A scan shows a progress dialog whose
 * dismissal cancels the scan, and the scan result replaces the stored list.
 */
package com.qh.bluetoothbox.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IRadioManager;
import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.adapter.RadioListAdapter;
import com.qh.bluetoothbox.controller.RadioMyListDbHelper;
import com.qh.bluetoothbox.view.RadioDel_ListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RadioFragment extends Fragment implements View.OnClickListener {
	private SeekBar SoundVolueSeekBar, Radio_SeeKBar;

	/**
	 * Static, so the list outlives view recreation. Scan, delete and getAllRadios replace the
	 * object instead of editing it, so each replacement is followed by building a new adapter
	 * around the new list.
	 */
	public static List<BluzManagerData.RadioEntry> mARListEntryList = new ArrayList<BluzManagerData.RadioEntry>();

	private RadioDel_ListView mYList;
	private IRadioManager mRadioManager;
	private TextView currentChannle;
	/**
	 * Set only in the manager's ready callback, and static, so it stays true for later fragment
	 * instances; no code here sets it back to false.
	 */
	private static boolean isReady;
	private boolean mScan = false;
	/**
	 * Index into mARListEntryList of the station last picked by a list tap or by the whole-station
	 * previous and next buttons.
	 */
	public static int play_id = 0;
	public ProgressDialog mProgressDialog;
	private static RadioListAdapter alladapter;

	/**
	 * Counts mute toggles, starting odd. The mute button increments it, so an even value means one
	 * extra toggle since start; view creation then toggles back and increments. Example: 3, one
	 * tap gives 4, the next ready view creation calls switchMute and leaves 5.
	 */
	private static int mnuteIndex = 3;
	private ImageView mBatteryImageView;
	private MainActivity mainActivity;
	private BluzManager mBluzManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.radio_fragment, container, false);
		mainActivity = (MainActivity) getActivity();
		init(v);
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getResources().getString(
					R.string.Radio_model_is_preparing));
			mProgressDialog.setCanceledOnTouchOutside(false);

		}
		if ((null != mRadioManager) && isReady) {
			getAllRadios();
			if (mnuteIndex % 2 == 0) {
				mRadioManager.switchMute();
				mnuteIndex++;
			}
		}
		// Starts the once-per-second label and bar refresh.
		SetcurrentChannle();
		alladapter = new RadioListAdapter(getActivity(), mARListEntryList);
		mYList.setAdapter(alladapter);
		if (alladapter == null) {
			Toast.makeText(getActivity(), R.string.noradio_list,
					Toast.LENGTH_SHORT).show();
		} else {
			mYList.setAdapter(alladapter);
		}
		// 音量调节的界面
		SoundVolueSeekBar.setMax(14);
		// Volume range is 0 to 14, seeded from the activity's current value.
		SoundVolueSeekBar.setProgress(mainActivity.currentSound);
		SoundVolueSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Volume is sent to the device only when the finger lifts, not on every
						// progress step.
						if (mBluzManager != null) {
							mBluzManager.setVolume(seekBar.getProgress());
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						SoundVolueSeekBar.setProgress(progress);
					}
				});
		mainActivity
				.setMainSoundVolueChangleListener(new MainActivity.onMainSoundVolueChangleListener() {

					@Override
					public void soundChangle(int volue) {
						SoundVolueSeekBar.setProgress(volue);
					}
				});
		// 频率调节栏
		Radio_SeeKBar.setMax(20500);
		// Progress is an offset from 87500, so the maximum of 20500 reaches 108000. Example:
		// progress 10000 selects 97500, which the label shows as 97.5.
		Radio_SeeKBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (mRadioManager != null) {
							mRadioManager.select(87500 + seekBar.getProgress());
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						Radio_SeeKBar.setProgress(progress);
					}
				});
		// item的点击事件
		mYList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mRadioManager == null) {
					return;
				}
				// The position indexes the static list directly, which matches the rows because
				// the adapter was built on that same list.
				BluzManagerData.RadioEntry radioEntry = mARListEntryList.get(position);
				mYList.setSelection(position);
				play_id = position;
				mRadioManager.select(radioEntry.channel);
				alladapter.notifyDataSetChanged();
			}
		});
		// 设置删除监听
		mYList.setDelButtonClickListener(new RadioDel_ListView.DelButtonClickListener() {
			@Override
			public void clickHappend(int position) {
				RadioMyListDbHelper dbHelper = new RadioMyListDbHelper(
						getActivity());
				SQLiteDatabase database = dbHelper.getReadableDatabase();
				// Rows are deleted by channel value, so every saved row with that channel is
				// removed. The list is then reread from the database and given a new adapter.
				int delId = mARListEntryList.get(position).channel;
				database.execSQL("delete  from myradio where channel = '"
						+ delId + "'");
				mARListEntryList = dbHelper.getAllRadio(dbHelper);
				alladapter = new RadioListAdapter(getActivity(),
						mARListEntryList);
				alladapter.notifyDataSetChanged();
				mYList.setAdapter(alladapter);
			}
		});

		mainActivity
				.setOnbatteryChangeListener(new MainActivity.batteryChangeListener() {

					@Override
					public void batteryChangle(int battery) {
						mBatteryImageView.setImageLevel(battery);
					}
				});
		return v;
	}

	private void SetcurrentChannle() {
		// The runnable reposts itself only while mRadioManager is non-null; if it is null when
		// this posts, nothing runs and the loop never starts.
		mUiHandler.post(mUiRunnable);
	}

	private void init(View v) {
		v.findViewById(R.id.back_Button_Image).setOnClickListener(this);
		v.findViewById(R.id.back_Button_Image1).setOnClickListener(this);
		v.findViewById(R.id.addradio).setOnClickListener(this);
		SoundVolueSeekBar = (SeekBar) v.findViewById(R.id.play_SeekBar);
		v.findViewById(R.id.imgRadio_list).setOnClickListener(this);
		v.findViewById(R.id.play_stume).setOnClickListener(this);
		v.findViewById(R.id.minpre).setOnClickListener(this);
		v.findViewById(R.id.bigpre).setOnClickListener(this);
		v.findViewById(R.id.minnext).setOnClickListener(this);
		v.findViewById(R.id.bignext).setOnClickListener(this);
		mYList = (RadioDel_ListView) v.findViewById(R.id.myradio_addlist);
		currentChannle = (TextView) v.findViewById(R.id.radio_show);
		Radio_SeeKBar = (SeekBar) v.findViewById(R.id.radio_SeekBar);
		mYList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		mBatteryImageView = (ImageView) v.findViewById(R.id.battery);
		mBatteryImageView.setImageLevel(mainActivity.batteryLevel);
	}

	/**
	 * Radio controls and the refresh loop do nothing until this has stored a manager; it takes the
	 * manager from MainActivity's static field.
	 */
	public void setPreperRadioMode() {
		mBluzManager = MainActivity.mBluzManager;
		mRadioManager = mBluzManager
				.getRadioManager(new BluzManagerData.OnManagerReadyListener() {
					@Override
					public void onReady() {
						isReady = true;
						// The device list is copied only into an empty list, so stations already
						// loaded in memory take precedence over the device's list.
						if (mARListEntryList.size() == 0) {
							mARListEntryList.addAll(mRadioManager.getList());
							RadioMyListDbHelper dbhelper = new RadioMyListDbHelper(
									getActivity());
							dbhelper.setAllRadioList(mARListEntryList, dbhelper);
							alladapter.notifyDataSetChanged();
						}
						mRadioManager
								.setOnRadioUIChangedListener(mRadioUIChangedListener);
						Log.v("test", "************--------"+mRadioManager.getCurrentChannel());
						float channelMhz = 0;
						// Only values strictly between 87500 and 108000 are shown as MHz; anything
						// else shows 87.5. Example: 100300 becomes 100.3.
						if (mRadioManager.getCurrentChannel() > 87500
								&& mRadioManager.getCurrentChannel() < 108000) {
							channelMhz = mRadioManager.getCurrentChannel() / 1000f;
							currentChannle.setText("" + channelMhz);
						}else {
							currentChannle.setText("87.5");
						}
					}

				});
	}

	/**
	 * Reads the saved stations into a new list object, then binds a fresh adapter so the rows
	 * follow the replaced list.
	 */
	private void getAllRadios() {
		final RadioMyListDbHelper dbhelper = new RadioMyListDbHelper(
				getActivity());
		mARListEntryList = dbhelper.getAllRadio(dbhelper);
		alladapter = new RadioListAdapter(getActivity(), mARListEntryList);
		alladapter.notifyDataSetChanged();
		mYList.setAdapter(alladapter);
	}

	Handler mUiHandler = new Handler();
	Runnable mUiRunnable = new Runnable() {
		@Override
		public void run() {
			if (mRadioManager != null) {
				float channelMhz = 0;
				// Example: channel 101700 gives 101.7 as the label (the pattern keeps one decimal)
				// and a bar progress of 14200.
				channelMhz = (float) (mRadioManager.getCurrentChannel() / 1000.0);
				int progress = mRadioManager.getCurrentChannel() - 87500;
				DecimalFormat df2 = new DecimalFormat("###.0");
				currentChannle.setText("" + df2.format(channelMhz));
				Radio_SeeKBar.setProgress(progress);
				// Reposts itself one second later; onDestroyView removes the pending callback to
				// end the loop.
				mUiHandler.postDelayed(mUiRunnable, 1000);
			}
		}
	};
	private BluzManagerData.OnRadioUIChangedListener mRadioUIChangedListener = new BluzManagerData.OnRadioUIChangedListener() {
		@Override
		public void onStateChanged(int state) {
			// 3: scanning
			if (state == 3) {
				// Marks a scan in progress so that dismissing the dialog cancels it and
				// onDestroyView cancels it too.
				mScan = true;

				if (mProgressDialog != null) {
					if (!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
				}
			}
		}

		@Override
		public void onChannelChanged(int channel) {
			if (mRadioManager != null) {
				mRadioManager.select(channel);
			}
		}

		@Override
		public void onBandChanged(int band) {
			if (mRadioManager != null) {
				mRadioManager.setBand(band);
			}
		}
	};

	private void searchRadio() {
		if ((null != mRadioManager) && isReady) {
			if (mProgressDialog != null) {
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
					// The listener is attached only when this method opens the dialog. It cancels
					// the scan only while mScan is true.
					mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							if (mScan && mRadioManager != null) {
								mRadioManager.cancelScan();
							}
						}
					});
					mScan = true;
				}
			}
			mRadioManager.scan(mScanCompletionListener);
		}
	}

	private BluzManagerData.OnScanCompletionListener mScanCompletionListener = new BluzManagerData.OnScanCompletionListener() {
		@Override
		public void onCompletion(List<BluzManagerData.RadioEntry> entries) {
			// If the fragment is detached when the scan ends, getString throws; the rest is
			// skipped and the exception is only logged.
			try {
				Toast.makeText(
						getActivity(),
						getString(R.string.search_channel_complet)
								+ entries.size(), Toast.LENGTH_SHORT).show();
				mARListEntryList = entries;
				// Cleared before the dialog is dismissed, so the dismiss listener does not cancel
				// a scan that has already finished.
				mScan = false;
				RadioMyListDbHelper dbhelper = new RadioMyListDbHelper(
						getActivity());
				dbhelper.setAllRadioList(mARListEntryList, dbhelper);
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// Rereads the database so the list and adapter match what was just stored.
				getAllRadios();
			} catch (Exception e) {
				Log.d("debug", "中断返回");
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_Button_Image:
			// popBackStack is asynchronous, so the count does not drop during the loop; the loop
			// pops once per entry present when it starts.
			if (getFragmentManager().getBackStackEntryCount() != 0) {
				for (int i = 0; i < getFragmentManager()
						.getBackStackEntryCount(); i++) {
					getFragmentManager().popBackStack();
				}
			}
			break;
		case R.id.play_stume:
			if (mRadioManager != null) {
				// Keeps the toggle count in step with the device mute state for the parity check
				// in onCreateView, and stops any running scan.
				mnuteIndex++;
				mRadioManager.switchMute();
				mRadioManager.cancelScan();
			}
			break;
		case R.id.minpre:
			if (mRadioManager != null) {
				playRadio(1);
			}
			break;
		case R.id.bigpre:
			// Whole-station steps need a non-empty list; the 100-step tuning buttons do not.
			if (mARListEntryList.size() == 0) {
				Toast.makeText(getActivity(), R.string.time_success_text_string,
						Toast.LENGTH_SHORT).show();
				break;
			} else if (mRadioManager != null) {
				playRadio(0);
			}
			break;
		case R.id.minnext:
			if (mRadioManager != null) {
				playRadio(2);
			}
			break;
		case R.id.bignext:
			if (mARListEntryList.size() == 0) {
				Toast.makeText(getActivity(), R.string.time_success_text_string,
						Toast.LENGTH_SHORT).show();
				break;
			} else if (mRadioManager != null) {
				playRadio(3);
			}
			break;
		case R.id.imgRadio_list:
			searchRadio();
			break;
		}
	}

	/**
	 * Action codes are 0 for the previous saved station, 1 to tune down 100, 2 to tune up 100, and
	 * 3 for the next saved station. Example: at 98000, action 1 selects 97900, shown as 97.9.
	 */
	private void playRadio(int action) {
		int Channel = mRadioManager.getCurrentChannel();
		int newChannel;
		switch (action) {
		case 0:
			// Wraps from the first entry to the last, and goes to the last from a play_id that a
			// deletion or a shorter scan left past the end; onClick blocks this on an empty list.
			if (play_id == 0 || play_id >= mARListEntryList.size()) {
				play_id = mARListEntryList.size() - 1;
				mYList.setSelection(play_id);
			} else {
				play_id--;
				mYList.setSelection(play_id);
			}
			// The list-based cases update play_id, the selection and the adapter together, so the
			// highlighted row follows the station that was selected.
			mYList.setFocusable(true);
			mRadioManager.select(mARListEntryList.get(play_id).channel);
			alladapter.notifyDataSetChanged();
			break;
		case 1:
			newChannel = Channel - 100;
			mRadioManager.select(newChannel);
			alladapter.notifyDataSetChanged();
			break;
		case 2:
			newChannel = Channel + 100;
			mRadioManager.select(newChannel);
			alladapter.notifyDataSetChanged();
			break;
		case 3:
			// Wraps to the first entry from the last one, or from an index left past the end.
			// Example: with 4 entries, play_id 3 becomes 0.
			if (play_id >= mARListEntryList.size() - 1) {
				play_id = 0;
				mYList.setSelection(play_id);
			} else {
				play_id++;
				mYList.setSelection(play_id);
			}
			mYList.setFocusable(true);
			mRadioManager.select(mARListEntryList.get(play_id).channel);
			alladapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mainActivity.removeMainSoundVolueChangleListener();
		// Stops the refresh loop so it no longer writes to this view's widgets after destruction.
		mUiHandler.removeCallbacks(mUiRunnable);
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		// A scan still marked as running is cancelled only when the manager exists and has
		// reported ready.
		if ((null != mRadioManager) && isReady) {
			if (mScan) {
				mRadioManager.cancelScan();
			}
		}
	}

	@Override
	public void onPause() {
		// Closes the list's delete popup before the fragment pauses.
		mYList.dismissPopWindow();
		super.onPause();
	}

}
