/*
 * Runs the local-music screen: a track list, a play/pause button, a seek bar with time labels, the
 * album art, the battery icon and a pop-up of seven EQ switches. Playback itself belongs to
 * MainActivity; the fragment reads its player and list and calls playMusic with a code, and it
 * registers listeners so MainActivity can push play-state, album and battery changes back. A
 * one-second self-rescheduling Runnable on the UI thread refreshes the seek bar and times while
 * the player is playing. EQ switch states persist in the "toggleState" preferences, and each
 * change sends a combined bit mask to MainActivity.mBluzManager.
 */
package com.qh.bluetoothbox.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.adapter.MusicListAdapter;
import com.qh.bluetoothbox.bean.MusicData;
import com.qh.bluetoothbox.view.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import myswitch.ToggleButton;

public class LocalMusicFragment extends Fragment implements View.OnClickListener {
    /**
     * One slot per EQ row, indexed like Amlist (0 is the master switch, 1 to 6 the effects), so
     * the master's handler can enable or disable the other rows' switches.
     */
    private ToggleButton[] mToggleButton = new ToggleButton[7];
    private ListView musicList_ListView;
    private MusicListAdapter musicListAdapter;
    private List<MusicData> musicList;
    private SeekBar playtimeSeekBar;
    private ImageView im_play, im_Album,mBatteryImageView;
    private TextView totlatime, currtime, music_name;
    private MainActivity mainActivity;
    /**
     * Created on the UI thread with the fragment, so mUiRunnable runs there and may touch the
     * views directly.
     */
    Handler mUiHandler = new Handler();
    // 接下来的操作就是启动计时器
    Runnable mUiRunnable = new Runnable() {
        @Override
        public void run() {
            if (mainActivity.mMediaPlayer != null
                    && mainActivity.mMediaPlayer.isPlaying()) {
                int position = mainActivity.mMediaPlayer.getCurrentPosition();
                int duration = mainActivity.mMediaPlayer.getDuration();
                // Progress is a percentage matching the seek bar's 0 to 100 scale, e.g. position
                // 30000 ms of duration 120000 ms gives 30000 * 100 / 120000 = 25.
                int progress = position * 100 / duration;
                String position_time = MusicData.showTime(position);
                String duration_time = MusicData.showTime(duration);
                currtime.setText(position_time);
                totlatime.setText("/" + duration_time);
                playtimeSeekBar.setProgress(progress);
                playtimeSeekBar.invalidate();
            }

            // Reschedules itself each second even when nothing is playing; only removeCallbacks
            // ends the chain.
            mUiHandler.postDelayed(mUiRunnable, 1000);
        }
    };
    private PopupWindow pop;
    /**
     * Filled once with the seven EQ row titles on the first EQ pop-up; the size check keeps later
     * openings from adding them again.
     */
    private ArrayList<String> Amlist = new ArrayList<String>();
    /**
     * Same "toggleState" file the EQ adapter reads; it is assigned at the end of onCreateView and
     * written by the switch handlers.
     */
    private SharedPreferences sharedPreferences;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.newmusic_layout, container, false);
        mainActivity = (MainActivity) getActivity();
        init(v);

        // The adapter is built on the activity's own list, so the rows show MainActivity's track
        // data.
        musicList = mainActivity.getMainMusicListData();
        musicListAdapter = new MusicListAdapter(musicList, mainActivity);
        musicList_ListView.setAdapter(musicListAdapter);
        musicList_ListView
                .setOnItemClickListener(new onMusicListItemClickListener());

        playtimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                playtimeSeekBar.setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag only seeks while a track is playing; when paused the bar keeps the
                // dragged value but the player position is unchanged.
                if (mainActivity.mMediaPlayer != null && mainActivity.mMediaPlayer.isPlaying()) {

                    playtimeSeekBar.setProgress(seekBar.getProgress());
                    // Converts the percentage back to milliseconds, e.g. progress 25 with duration
                    // 200000 ms seeks to 25 * 200000 / 100 = 50000.
                    mainActivity.mMediaPlayer.seekTo(seekBar.getProgress() * mainActivity.mMediaPlayer.getDuration() / 100);
                    mainActivity.mMediaPlayer.start();
                }
            }
        });

        mainActivity.setMainMusicPlayerSateChangleListener(new MainActivity.MainMusicPlayerSateChangleListener() {

            // Called by MainActivity when playback starts or stops; true shows the pause icon and
            // runs the ticker, false shows the play icon and stops it.
            public void onSateChange(boolean play) {
                if (play) {
                    im_play.setImageResource(R.drawable.pasue);

                    // Removing before posting keeps only one ticker chain alive if play is
                    // reported twice.
                    mUiHandler.removeCallbacks(mUiRunnable);
                    mUiHandler.post(mUiRunnable);
                    music_name.setText(mainActivity.play_Name);
                } else {
                    im_play.setImageResource(R.drawable.play);

                    mUiHandler.removeCallbacks(mUiRunnable);
                }
                // Rebinds the list rows so they reflect the new playing state.
                musicListAdapter.notifyDataSetChanged();
            }

            // Sets the button background: play icon when there is no player or it is stopped,
            // pause icon otherwise, and on a new track (isNew) also the track title looked up by
            // MainActivity.play_id.
            public void onMusicPlayChangle(MediaPlayer mp, boolean isNew) {
                if (mp == null || !mp.isPlaying()) {
                    im_play.setBackgroundResource(R.drawable.play);
                }else if(isNew){
                    music_name.setText(mainActivity.musicList.get(MainActivity.play_id).getMusicName());
                    im_play.setBackgroundResource(R.drawable.pasue);
                }else{
                    im_play.setBackgroundResource(R.drawable.pasue);
                }
            }
        });
        // Shows album art already loaded before this view existed; later changes arrive through
        // the listener below.
        if(mainActivity.bt!=null){
            im_Album.setImageBitmap(mainActivity.bt);
        }

        mainActivity.setAlbumBitMapChangeListener(new MainActivity.onAlbumBitMapChangeListener() {
            public void onAlbumChangle(Bitmap bt) {
                im_Album.setImageBitmap(bt);
            }
        });

        // The battery image is level-based, so the reported battery level selects which drawable
        // state is shown.
        mainActivity.setOnbatteryChangeListener(new MainActivity.batteryChangeListener() {
            @Override
            public void batteryChangle(int batteryLevel) {
                mBatteryImageView.setImageLevel(batteryLevel);
            }
        });
        sharedPreferences = mainActivity.getSharedPreferences("toggleState", Context.MODE_PRIVATE);
        return v;
    }

    /**
     * Looks up the views, registers this fragment as click handler for back, play, EQ and the
     * control row, and sets the battery icon to the activity's current level.
     */
    private void init(View v) {
        playtimeSeekBar = (SeekBar) v.findViewById(R.id.play_SeekBar);
        v.findViewById(R.id.seetin_eq).setOnClickListener(this);
        im_play = (ImageView) v.findViewById(R.id.play);
        im_play.setOnClickListener(this);
        im_Album = (ImageView) v.findViewById(R.id.album_im);

        v.findViewById(R.id.back_Button_Image).setOnClickListener(this);
        v.findViewById(R.id.cotolr_ll).setOnClickListener(this);
        currtime = (TextView) v.findViewById(R.id.card_play_current_Text);
        totlatime = (TextView) v.findViewById(R.id.card_play_total_Text);
        music_name =(TextView) v.findViewById(R.id.music_name);
        musicList_ListView = (ListView) v.findViewById(R.id.mymusic_list);
        mBatteryImageView = (ImageView) v.findViewById(R.id.battery);
        mBatteryImageView.getDrawable().setLevel(mainActivity.batteryLevel);
    }

    /**
     * Without a connected box (mBluzManager null) only an error dialog is shown; otherwise a new
     * full-width pop-up listing the seven EQ switches opens at the bottom, anchored to the
     * current-time label.
     */
    private void showEqSettingWind() {
        if (MainActivity.mBluzManager == null) {
            showDialog();
        } else {
            if (Amlist.size() == 0) {
                Amlist.add(getResources().getString(R.string.EDA_sound));
                Amlist.add(getResources().getString(R.string.Bass_boost));
                Amlist.add(getResources().getString(R.string.The_high_strengthen));
                Amlist.add(getResources().getString(R.string.Many_parameters_equalizer));
                Amlist.add(getResources().getString(R.string.Dynamic_range_control));
                Amlist.add(getResources().getString(R.string.Sound_effects_to_enhance));
                Amlist.add(getResources().getString(R.string.Sound_less));
            }
            View popView = LayoutInflater.from(mainActivity).inflate(
                    R.layout.seteq_layout, null);
            pop = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            pop.setAnimationStyle(R.style.popwin_anim_style);
            // Focusable so the pop-up takes key and touch input, including back, while it is open.
            pop.setFocusable(true);
            pop.setBackgroundDrawable(new PaintDrawable(
                    getResources().getColor(R.color.white)));
            pop.setOutsideTouchable(false);

            ListView mListView = (ListView) popView
                    .findViewById(R.id.myeqset_list);
            EqSetAdapter mEqSetAdapter = new EqSetAdapter();
            mListView.setAdapter(mEqSetAdapter);
            pop.showAtLocation(currtime, Gravity.BOTTOM, 0,
                    -(popView.getHeight() / 2));
        }
    }

    /**
     * Dispatches on the clicked view's id; unknown ids fall through the switch and do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_Button_Image: {
                getFragmentManager().popBackStack();
            }
            break;
            case R.id.play: {
                // The play button passes code 1 to playMusic while the player is playing and code
                // 0 otherwise, including when no player exists yet.
                if (null != mainActivity.mMediaPlayer
                        && mainActivity.mMediaPlayer.isPlaying()) {
                    mainActivity.playMusic(1);
                } else {
                    mainActivity.playMusic(0);
                }
            }
            break;
            case R.id.seetin_eq: {
                showEqSettingWind();
            }
            break;
            case R.id.cotolr_ll: {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame,
                                new MusicPlayStateFragment()).addToBackStack(null).commitAllowingStateLoss();

            }
            break;
        }
    }

    /**
     * Tapping a track stores its list index as the activity's next track id, then asks playMusic
     * with code 4 to play it.
     */
    private class onMusicListItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            mainActivity.new_play_id = position;
            mainActivity.playMusic(4);
            musicListAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Informs the user that no box is connected; the OK button only closes the dialog.
     */
    private void showDialog() {
        new AlertDialog(getActivity())
                .builder()
                .setTitle(getString(R.string.hint_text))
                .setMsg(getString(R.string.no_link_error))
                .setNegativeButton(getString(R.string.ok_text),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the volume, album, play-state and battery listeners from the activity and stops
        // the ticker once the views go away; the next screen sets its own listeners after this, and
        // onResume starts the ticker again while music plays.
        mainActivity.removeMainSoundVolueChangleListener();
        mainActivity.removeAlbumBitMapChangeListener();
        mainActivity.setMainMusicPlayerSateChangleListener(null);
        mainActivity.setOnbatteryChangeListener(null);
        mUiHandler.removeCallbacks(mUiRunnable);
        // The EQ window closes with the screen, e.g. when the box disconnects, so none of its
        // switches is left to reach a released manager.
        if (pop != null) {
            pop.dismiss();
        }
    }


    /**
     * Restores the button icon, title and ticker from the player's current state, since play-state
     * changes may have happened while this screen was hidden.
     */
    public void onResume() {
        super.onResume();
        if (mainActivity.mMediaPlayer != null
                && mainActivity.mMediaPlayer.isPlaying()) {

            mUiHandler.removeCallbacks(mUiRunnable);
             mUiHandler.post(mUiRunnable);
            im_play.setImageResource(R.drawable.pasue);
            music_name.setText(mainActivity.play_Name);
        } else {
            im_play.setImageResource(R.drawable.play);
        }
    }

    /**
     * Lists the seven EQ titles from Amlist, binding each row's switch to its stored state and to
     * a handler that saves the change and sends the new EQ mode to the box.
     */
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are reused by the ListView; the Holder caches the title and switch so a
            // recycled row needs no new lookups.
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mainActivity).inflate(
                        R.layout.eqset_listitem, null);
                holder.name = (TextView) convertView.findViewById(R.id.eqname);
                holder.toggleButton = (ToggleButton) convertView.findViewById(R.id.state_toggleButton);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // A slot is filled on every bind, so it holds the switch now showing its row, and a
            // slot whose switch was recycled to another row is emptied; a row not laid out yet
            // has none.
            for (int i = 0; i < 7; i++) {
                if (mToggleButton[i] == holder.toggleButton)
                    mToggleButton[i] = null;
            }
            mToggleButton[position] = holder.toggleButton;
            holder.name.setText(Amlist.get(position));

            // Each switch reads its stored state under key "eq" + position, with off as the
            // default when nothing is stored.
            SharedPreferences preferences = mainActivity.getSharedPreferences("toggleState", Context.MODE_PRIVATE);
            boolean isOpen = preferences.getBoolean("eq" + position, false);
            if (isOpen) {
                holder.toggleButton.setToggleOn();
            } else {
                holder.toggleButton.setToggleOff();
            }
            // Rows 1 to 6 follow the master switch, also when bound after it changed.
            holder.toggleButton.setEnabled(position == 0 || preferences.getBoolean("eq0", false));
            // A new handler is set on every bind, so a recycled switch always acts for the row it
            // now shows.
            holder.toggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

                @Override
                public void onToggle(boolean on) {
                    // The handler first records the new state, then rebuilds the mask from all
                    // stored keys, so the mask reflects every row and not only the one that
                    // changed.
                    if (on) {
                        if (position == 0) {//总开关
                            for (int i = 1; i < 7; i++) {
                                // A row not laid out yet has no slot; it takes the master's
                                // state when it is bound.
                                if (mToggleButton[i] != null)
                                    mToggleButton[i].setEnabled(true);
                            }
                        }
                        // commit writes synchronously, so the value is stored before the code
                        // below reads the stored states of the switches.
                        sharedPreferences.edit().putBoolean("eq" + position, true).commit();
                    } else {
                        if (position == 0) {//总开关
                            for (int i = 1; i < 7; i++) {
                                if (mToggleButton[i] != null)
                                    mToggleButton[i].setEnabled(false);
                            }
                        }
                        sharedPreferences.edit().putBoolean("eq" + position, false).commit();
                    }
                    // While the master switch is on, the mask of the rows that are on is sent;
                    // turning it off sends 0, every effect off.
                    if (sharedPreferences.getBoolean("eq0", false)) {//总开关打开
                        // Each effect row adds its own bit: eq1 1, eq2 2, eq3 16, eq4 32, eq5 64,
                        // eq6 128; surround and spkCompensation stay 0. With eq1 and eq4 on, the
                        // mask is 1 + 32 = 33.
                        int vbass = 0;
                        int treble = 0;
                        int surround = 0;
                        int spkCompensation = 0;
                        int peq = 0;
                        int mdrc = 0;
                        int daeEnhancement = 0;
                        int dcCancellation = 0;
                        if (sharedPreferences.getBoolean("eq1", false))
                            vbass = 1;
                        if (sharedPreferences.getBoolean("eq2", false))
                            treble = 2;
                        if (sharedPreferences.getBoolean("eq3", false))
                            peq = (int) Math.pow(2, 4);
                        if (sharedPreferences.getBoolean("eq4", false))
                            mdrc = (int) Math.pow(2, 5);
                        if (sharedPreferences.getBoolean("eq5", false))
                            daeEnhancement = (int) Math.pow(2, 6);
                        if (sharedPreferences.getBoolean("eq6", false))
                            dcCancellation = (int) Math.pow(2, 7);
                        int daeOpts = vbass + treble + surround + spkCompensation + peq + mdrc + daeEnhancement + dcCancellation;
                        // The switch is only reachable through the pop-up, which opens only when
                        // mBluzManager was non-null.
                        MainActivity.mBluzManager.setDAEEQMode(daeOpts);
                    } else {
                        MainActivity.mBluzManager.setDAEEQMode(0);
                    }
                }
            });


            return convertView;
        }

        /**
         * Per-row view cache stored as the row view's tag.
         */
        class Holder {
            private TextView name;
            private ToggleButton toggleButton;
        }
    }

}
