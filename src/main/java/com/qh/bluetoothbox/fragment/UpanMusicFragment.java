/*
 * Shows and controls the playlist of a USB drive on a connected Bluetooth box. On first view it
 * gets a music manager from the activity's static connection manager. When the manager reports
 * ready, the fragment either reuses a list cached in a local database for the same device address,
 * or fetches the playlist in batches of up to five through a handler loop and then stores the list
 * and the address. Manager listeners update the title, the times, the seek bar and the play/pause
 * icon, and a self-reposting handler message refreshes the position. Two popups set the volume and
 * a group of effect toggles whose states are kept in shared preferences and combined into a bit
 * mask sent to the device.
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
import com.qh.bluetoothbox.controller.uPanMusicDbHelper;

import java.util.ArrayList;
import java.util.List;

import myswitch.ToggleButton;

public class UpanMusicFragment  extends Fragment implements OnClickListener{
	private MainActivity mainActivity;
	/**
	 * Index of the entry the device reports as playing, taken from entry.index in the
	 * entry-changed listener; it stays -1 until the first report.
	 */
	public static int currID = -1;
	private SeekBar playtimeSeekBar;
	private TextView currtime; 
	private TextView totlatime;
	private TextView music_name;
	private ImageView im_play;
	private ListView musicList_ListView;
	private TFMusicListAdapter myadapter;
	/**
	 * Stays null until the manager is ready, then is replaced by the cached list or a fresh empty
	 * one. The batch listener appends to it, and onResume clears it when no USB drive is present.
	 */
	public List<PListEntry> mPListEntryList;
	private static final int MESSAGE_REFRESH_UI = 0x01;
	private static final int MESSAGE_GET_PLISTENTRYLOOP = 4;
	private ProgressDialog mProgressDialog;
	private PopupWindow pop;
	private PopupWindow soundPopWindows;
	private onMainSoundVolueChangleListener volumeListener;
	/**
	 * Last play state reported by the manager, and -1 before any report. onClick sends play() only
	 * when this is 2 and pause() otherwise; updateStateChanged shows the pause icon only for 1.
	 */
	public int mPlayStatePreset = -1;
	private IMusicManager mMusicManager;
	/**
	 * One slot per effect row, seven in all. Each slot holds the switch currently bound to that
	 * row, so that the master row can enable or disable the others.
	 */
	private ToggleButton[] mToggleButton = new ToggleButton[7];
	/**
	 * Preferences file "toggleState", set in onCreateView and read and written by the effect
	 * toggle listener under the keys eq0 to eq6.
	 */
	private SharedPreferences sharedPreferences;
	
	/**
	 * Receives each batch requested by the MESSAGE_GET_PLISTENTRYLOOP step and appends it.
	 * Appending keeps the entry order right only because the next batch is requested after this
	 * one arrives.
	 */
	private OnPListEntryReadyListener mOnPListEntryReadyListener = new OnPListEntryReadyListener() {

		@Override
		public void onReady(List<PListEntry> entry) {
			mPListEntryList.addAll(entry);
			if (mProgressDialog.isShowing()) {
				// Shows progress as the device's total count and the number loaded so far.
				mProgressDialog.setMessage(getString(R.string.card_music_count)
						+ mMusicManager.getPListSize()
						+ "\n"
						+ getString(R.string.card_music_loaded)
						+ mPListEntryList.size()
						+ "\n"
						+ getString(R.string.card_music_loading));
			}
			myadapter.notifyDataSetChanged();
			// Each batch that arrives asks for the next one, and the loop ends when the local list
			// size equals getPListSize().
			mMhHandler.sendEmptyMessage(MESSAGE_GET_PLISTENTRYLOOP);
		}

	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The dialog is created once per fragment instance. setPreperCardMode replaces this first
		// message before it shows the dialog.
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setCanceledOnTouchOutside(true);
			mProgressDialog.setMessage(""+getResources().getString(R.string.demo_error));
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.upanmusicfragment, container,false);
	  mainActivity = (MainActivity) getActivity();
		init(v);
		// The manager is requested only once per fragment instance. Later view re-creations reuse
		// it, and get the list's adapter back and the time display running again.
		if (mMusicManager == null) {
			setPreperCardMode();
		} else {
			musicList_ListView.setAdapter(myadapter);
			mMhHandler.sendEmptyMessage(MESSAGE_REFRESH_UI);
		}
		musicList_ListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions start at 0 while the manager's indexes start at 1, as the
				// getPList start index size()+1 also shows; a tap on the first row selects entry
				// 1.
				mMusicManager.select(position+1);

			}
		});
		//设置电池显示
				mainActivity.setOnbatteryChangeListener(new batteryChangeListener() {
					
					@Override
					public void batteryChangle(int battery) {
						// Battery level from the activity goes straight to the image level; init
						// sets the first level.
						mBatteryImageView.setImageLevel(battery);
						
					}
				});
			// The toggle listener reads these preferences, so they must be loaded before the
			// effect popup can be used.
			sharedPreferences = mainActivity.getSharedPreferences("toggleState", Context.MODE_PRIVATE);
	return v;
	}
 
	/**
	 * Does nothing when the activity has no connection manager. Otherwise it shows the progress
	 * dialog, requests the music manager with a ready callback, and registers the entry and UI
	 * listeners on the returned manager.
	 */
	public void setPreperCardMode() {
		if (MainActivity.mBluzManager != null) {
			if (mProgressDialog != null) {
				mProgressDialog.setMessage(getResources().getString(R.string.music_is_preparing_the_list));
				mProgressDialog.show();
			}
			// 通过静态连接管理器对象，可以读取数据
			mMusicManager = MainActivity.mBluzManager
					.getMusicManager(new OnManagerReadyListener() {

						// 管理器数据准备后调用
						@Override
						public void onReady() {
							// Drops entries from an earlier session before deciding where the new
							// list comes from.
							if (mPListEntryList != null) {
								mPListEntryList.clear();
								if (myadapter != null) {
									myadapter.notifyDataSetChanged();
								}
							}
							// The stored address is written only when a full list has been
							// fetched. A match means the database list may belong to this device.
							String DeviceAddressStr = mainActivity.getBluzConnector().getConnectedDevice().getAddress();
							String oldAddress =  mainActivity.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("UpanDeviceAddress", "");
							if(oldAddress.equals(DeviceAddressStr)){
								uPanMusicDbHelper mDbHelper = new uPanMusicDbHelper(mainActivity);
								mPListEntryList = mDbHelper.getAllMusic(mDbHelper);
								// An empty or missing cache is fetched from the device.
								if(mPListEntryList == null||mPListEntryList.size()==0){
									if(mProgressDialog != null && mProgressDialog.isShowing()){
										mProgressDialog.setCancelable(true);
									}
									 mPListEntryList = new ArrayList<PListEntry>();
							         myadapter = new TFMusicListAdapter(
							        		 mainActivity, mPListEntryList);

							         musicList_ListView.setAdapter(myadapter);
									mMhHandler.sendEmptyMessage(MESSAGE_GET_PLISTENTRYLOOP);
								}else if(mMusicManager==null||mPListEntryList.size() == mMusicManager.getPListSize()){
							         musicList_ListView.setEnabled(true);
							         myadapter = new TFMusicListAdapter(
							        		 mainActivity, mPListEntryList);

							         musicList_ListView.setAdapter(myadapter);
							         if(mProgressDialog != null && mProgressDialog.isShowing()){
									         mProgressDialog.dismiss();
							         }
								}
								else{
									if(mProgressDialog != null && mProgressDialog.isShowing()){
										mProgressDialog.setCancelable(false);
									}
									 mPListEntryList = new ArrayList<PListEntry>();
							         myadapter = new TFMusicListAdapter(
							        		 mainActivity, mPListEntryList);

							         musicList_ListView.setAdapter(myadapter);
									mMhHandler.sendEmptyMessage(MESSAGE_GET_PLISTENTRYLOOP);
								}
							}else{
								if(mProgressDialog != null && mProgressDialog.isShowing()){
									mProgressDialog.setCancelable(false);
								}
								 // A fresh empty list and adapter make the loop's first request
								 // start at entry 1.
								 mPListEntryList = new ArrayList<PListEntry>();
						         myadapter = new TFMusicListAdapter(
						        		 mainActivity, mPListEntryList);
						         musicList_ListView.setAdapter(myadapter);
								mMhHandler.sendEmptyMessage(MESSAGE_GET_PLISTENTRYLOOP);
							}
						}
					});
			mMusicManager
					.setOnMusicEntryChangedListener(new OnMusicEntryChangedListener() {

						// 音乐播放条目变化时调用
						@Override
						public void onChanged(MusicEntry entry) {

							// Stores the index so other code can see which entry is playing, then
							// updates the times and the title.
							currID = entry.index;
							refreshUIWidget(entry);
							music_name.setText(entry.name);
							if (myadapter != null)
								myadapter.notifyDataSetChanged();
						}
					});
		// Loop changes reported by the device are passed back to the manager unchanged.
		mMusicManager.setOnMusicUIChangedListener(new OnMusicUIChangedListener() {

			@Override
			public void onLoopChanged(int currentLoop) {

				mMusicManager.setLoopMode(currentLoop);
			}

			@Override
			public void onStateChanged(int playState) {
				// Kept so the play button knows whether to send play or pause.
				mPlayStatePreset = playState;
				updateStateChanged(mPlayStatePreset);
			}
		});
			
		}
	}
	

	
	
	
	/**
	 * Sets the time labels and the seek bar range from the manager's position and duration, then
	 * starts the repeating position refresh. A null entry changes nothing.
	 */
	private void refreshUIWidget(MusicEntry entry){
		if (entry != null) {
			currtime.setText(MusicData.showTime(mMusicManager
					.getCurrentPosition()));
			totlatime.setText("/"+MusicData.showTime(mMusicManager.getDuration()));
			playtimeSeekBar.setMax(mMusicManager.getDuration());
			playtimeSeekBar.setProgress(mMusicManager.getCurrentPosition());
			mMhHandler.sendEmptyMessage(MESSAGE_REFRESH_UI);

		}
	}
	/**
	 * State 1 shows the pause image, as if playing; any other state shows the play image.
	 */
	private void updateStateChanged(int playState) {
		// 更新play/pause
		if (playState == 1) {
			im_play.setImageResource(R.drawable.pasue);
		} else {
			im_play.setImageResource(R.drawable.play);
		}
	}
	
	
	
	/**
	 * Built on the thread that creates the fragment, so messages run there and may touch views.
	 */
	Handler mMhHandler =  new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MESSAGE_REFRESH_UI:
				currtime.setText(MusicData.showTime(mMusicManager.getCurrentPosition()));
				playtimeSeekBar.setProgress(mMusicManager.getCurrentPosition());
				// The handler reposts itself every 300 ms, so the position display keeps updating
				// after a single send, until onDestroyView removes these messages.
				mMhHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH_UI, 300);
				break;
			case MESSAGE_GET_PLISTENTRYLOOP:
				// One loop step requests the next batch. With a device count of 12 and 10 loaded,
				// left is 2, so entries 11 and 12 are requested; with none loaded, entries 1 to 5
				// are requested.
				if (mPListEntryList.size() < mMusicManager.getPListSize()) {
					int left = mMusicManager.getPListSize() - mPListEntryList.size();
					mMusicManager.getPList(mPListEntryList.size() + 1,
							left>= 5 ? 5 : left,
							mOnPListEntryReadyListener);
				}
			  else if (mPListEntryList.size() == mMusicManager.getPListSize()) {
		         musicList_ListView.setEnabled(true);
					   String DeviceAddressStr = mainActivity.getBluzConnector().getConnectedDevice().getAddress();
				      SharedPreferences sp = mainActivity.getSharedPreferences("setting", Context.MODE_PRIVATE);
				      Editor ed = sp.edit();
				      // The address is saved so the next ready callback for this device can try
				      // the database first.
				      ed.putString("UpanDeviceAddress", DeviceAddressStr);
				      ed.commit();
			         if(mProgressDialog != null && mProgressDialog.isShowing()){
			        	 mProgressDialog.setCanceledOnTouchOutside(true);
			        	 mProgressDialog.setCancelable(false);
					    
			         }
				      uPanMusicDbHelper mDbHelper = new uPanMusicDbHelper(mainActivity);
					    // The fetched list is written to the database. The next ready callback
					    // compares its size with the device's count.
					    mDbHelper.setMusic(mPListEntryList,mDbHelper);
				      if(mProgressDialog != null
								&& mProgressDialog.isShowing()){
								mProgressDialog.cancel();
							}
			  }
			  break;
			}
		};
	};
	private ImageView mBatteryImageView;
	/**
	 * Needs mainActivity set beforehand, since it reads batteryLevel. It binds the four controls
	 * to this fragment's onClick and stores the views the other methods update.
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
		  musicList_ListView  = (ListView) v.findViewById(R.id.mymusic_list);
		  mBatteryImageView = (ImageView) v.findViewById(R.id.battery);
		  mBatteryImageView.setImageLevel(mainActivity.batteryLevel);
		 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_Button_Image:
				// Back pops the fragment back stack, once for each entry counted when each pass of
				// the loop begins.
				if(getFragmentManager().getBackStackEntryCount() == 0){
					return;
				}else{
					for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
						getFragmentManager().popBackStack();
					}
				}
			break;
		case R.id.play_mode_imageView:
				showSoundPopWind();
			
			break;
		// The play button toggles based on the last reported state. Before any report the state is
		// -1, so the first tap sends pause.
		case R.id.play:
			if(mMusicManager == null){
				Toast.makeText(mainActivity, R.string.link_error, Toast.LENGTH_SHORT).show();
				return;
			}
			if (mPlayStatePreset == 2) {
				mMusicManager.play();
			} else {
				mMusicManager.pause();
			}
			break;
		case R.id.seetin_eq:
			showEqSettingWind();
			break;

		default:
			break;
		}
	}
	

	@Override
	public void onPause() {
		super.onPause();
		if(mProgressDialog != null  && mProgressDialog.isShowing()){
	             mProgressDialog.dismiss();
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The activity flag is set while this screen is resumed and cleared in onDestroyView.
		mainActivity.isCard = true;
		// When no USB drive is present, the shown list is emptied so old entries are not offered
		// for selection.
		if(!mainActivity.hasUsb){
			if(mPListEntryList!=null && mPListEntryList.size()!=0){
					mPListEntryList.clear();	
					if(myadapter != null){
						myadapter.notifyDataSetChanged();
					}
			}
		}
		
		
	}
	
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mainActivity.removeMainSoundVolueChangleListener();
		mainActivity.setOnbatteryChangeListener(null);
		mMhHandler.removeMessages(MESSAGE_REFRESH_UI);
		if(mProgressDialog != null  && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		// The EQ window closes with the screen, e.g. when the box disconnects, so none of its
		// switches is left to reach a released manager.
		if(pop != null){
			pop.dismiss();
		}
		mainActivity.isCard = false;
	}
	
	//The sound pop windows
	private void showSoundPopWind() {
		if(MainActivity.mBluzManager == null){
			Toast.makeText(mainActivity, R.string.no_link_error, Toast.LENGTH_SHORT).show();
		}else{
		if (soundPopWindows == null) {
			final View view = LayoutInflater.from(mainActivity).inflate(R.layout.sound_pop_windows, null);
			soundPopWindows = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			soundPopWindows.setFocusable(true);
			final SeekBar mSeekBar  = (SeekBar) view.findViewById(R.id.pop_sound_seekbar);
			// Slider range 0 to 14; its progress is passed to setVolume as is.
			mSeekBar.setMax(14);
			mSeekBar.setProgress(mainActivity.currentSound);
			mSeekBar
			.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Volume is sent only when the drag ends, so intermediate positions are never
					// sent to the device.
					if (MainActivity.mBluzManager != null) {
						MainActivity.mBluzManager
								.setVolume(seekBar.getProgress());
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
			// Device-side volume changes move the slider while the popup shows. The listener is
			// registered each time the popup is shown and is cleared on dismiss.
			volumeListener = new onMainSoundVolueChangleListener() {

				@Override
				public void soundChangle(int volune) {
					if(mSeekBar!=null){
					mSeekBar.setProgress(volune);
					}
				}
			};
			
			

			// The background is set before the popup is shown.
			soundPopWindows.setBackgroundDrawable(new PaintDrawable(getResources().getColor(R.color.white)));
			soundPopWindows
					.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {

							if(mainActivity!=null){
							mainActivity
									.setMainSoundVolueChangleListener(null);
							}
						
						}
					});
			soundPopWindows.setOutsideTouchable(false);

		}
		// Dismissing clears the activity's volume listener, so it is registered again on each
		// show. The slider is then synced to the activity's current volume.
		mainActivity.setMainSoundVolueChangleListener(volumeListener);
		volumeListener.soundChangle(mainActivity.currentSound);
		// Placed at the left edge, the list's height down from the window's top.
		soundPopWindows.showAtLocation(musicList_ListView, Gravity.NO_GRAVITY, 0, musicList_ListView.getHeight());
	}
	}
	
	
	//The EQSet pop windows
	private ArrayList<String> Amlist = new ArrayList<String>();
	/**
	 * Returns without a connection manager. The seven labels are filled once, and their order
	 * matches the preference keys eq0 to eq6 and the mask bits below. A new popup is built on each
	 * call and replaces pop, so onDestroyView dismisses the latest one.
	 */
	private void showEqSettingWind() {
		if(MainActivity.mBluzManager == null){
			return;
		}
		if(Amlist.size() == 0){
			Amlist.add(getResources().getString(R.string.EDA_sound));
			Amlist.add(getResources().getString(R.string.Bass_boost));
			Amlist.add(getResources().getString(R.string.The_high_strengthen));
			Amlist.add(getResources().getString(R.string.Many_parameters_equalizer));
			Amlist.add(getResources().getString(R.string.Dynamic_range_control));
			Amlist.add(getResources().getString(R.string.Sound_effects_to_enhance));
			Amlist.add(getResources().getString(R.string.Sound_less));
		}
		final View popView = LayoutInflater.from(mainActivity).inflate(R.layout.seteq_layout, null);
		pop = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		pop.setAnimationStyle(R.style.popwin_anim_style);

		pop.setFocusable(true);
		pop.setBackgroundDrawable(new PaintDrawable(getResources().getColor(
				R.color.white)));
		pop.setOutsideTouchable(false);
		ListView mListView = (ListView) popView.findViewById(R.id.myeqset_list);
		EqSetAdapter mEqSetAdapter = new EqSetAdapter();
		mListView.setAdapter(mEqSetAdapter);
		pop.showAtLocation(currtime, Gravity.BOTTOM, 0,
				-(popView.getHeight() / 2));
	}

	
	/**
	 * Binds one switch per effect label, restores each switch's saved state, and turns every
	 * change into a new effect mask sent to the device.
	 */
	private class EqSetAdapter extends BaseAdapter{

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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The holder keeps the row's views on a recycled convertView so they are not looked up
			// again.
			final Holder holder;
			if(convertView == null){
				holder = new Holder();
				convertView = LayoutInflater.from(mainActivity).inflate(R.layout.eqset_listitem, null);
				holder.name = (TextView) convertView.findViewById(R.id.eqname);
				holder.toggleButton = (ToggleButton) convertView.findViewById(R.id.state_toggleButton);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			// The slot is set on every bind, so it holds the switch now showing its row, and a slot
			// whose switch was recycled to another row is emptied; a row not laid out yet has none.
			for (int j = 0; j < 7; j++) {
				if(mToggleButton[j] == holder.toggleButton)
					mToggleButton[j] = null;
			}
			mToggleButton[position]=holder.toggleButton;
			holder.name.setText(Amlist.get(position));
			//读取toggleButton状态
			SharedPreferences preferences = mainActivity.getSharedPreferences("toggleState", Context.MODE_PRIVATE);
			// A row never switched reads false and shows as off.
			boolean isOpen = preferences.getBoolean("eq"+position, false);
			//设置显示
			if(isOpen ){
				holder.toggleButton.setToggleOn();
			}else {
				holder.toggleButton.setToggleOff();
			}
			// Toggles 1 to 6 follow the master switch, also when bound after it changed.
			holder.toggleButton.setEnabled(position == 0 || preferences.getBoolean("eq0", false));
			holder.toggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
				@Override
					public void onToggle(boolean on) {
					// surround and spkCompensation stay 0 in this method, so their bits are never
					// set from here.
					int vbass = 0;
					int treble = 0;
					int surround =0;
					int spkCompensation = 0;
					int peq = 0;
					int mdrc = 0;
					int daeEnhancement = 0;
					int daeOpts = 0;
						if (on) {
							if(position==0){
								// A row not laid out yet has no slot; it takes the master's
								// state when it is bound.
								for (int j = 1; j < 7; j++) {
									if(mToggleButton[j] != null)
										mToggleButton[j].setEnabled(true);
							}
							}
							// The new state is saved before the mask is built, so the mask
							// includes this change.
							sharedPreferences.edit().putBoolean("eq"+position, true).commit();
						} else {
							if(position==0){
								for (int j = 1; j < 7; j++) {
									if(mToggleButton[j] != null)
										mToggleButton[j].setEnabled(false);
							}}
						sharedPreferences.edit().putBoolean("eq"+position, false).commit();
							
						}
						// Combine the stored states of the effect toggles into the DAE option
						// mask; with the master switch off the mask is 0, every effect off.
						if(sharedPreferences.getBoolean("eq0", false)){
							// Rows 1 to 6 map to the values 1, 2, 16, 32, 64 and 128, all distinct
							// bits, so their sum equals their bitwise OR. For example, rows 0, 1,
							// 3 and 6 on give 1 + 16 + 128 = 145.
							vbass = sharedPreferences.getBoolean("eq1", false)?1:0;
							treble = sharedPreferences.getBoolean("eq2", false)?2:0;
							peq = sharedPreferences.getBoolean("eq3", false)?16:0;
							mdrc = sharedPreferences.getBoolean("eq4", false)?32:0;
							  daeEnhancement = sharedPreferences.getBoolean("eq5", false)?64:0;
							daeOpts =
									vbass +
									treble +
									surround +	
									spkCompensation +
									peq +
									mdrc +
									daeEnhancement+(sharedPreferences.getBoolean("eq6", false)?128:0);
							// The combined mask is sent through the activity's connection manager.
							MainActivity.mBluzManager.setDAEEQMode(daeOpts);
						}else{
							MainActivity.mBluzManager.setDAEEQMode(0);
						}
				}
			});
			
			return convertView;
		}
		/**
		 * The two views of an effect row, stored as the row's tag.
		 */
		private class Holder{
			private TextView name;
			private ToggleButton toggleButton;
		}
		
	}
	
}
