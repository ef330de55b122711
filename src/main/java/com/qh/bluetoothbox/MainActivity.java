/*
 * Runs the app's single activity. It hosts the fragment screens, links to a Bluetooth speaker
 * through the Bluz device library, plays local audio files from MediaStore with a MediaPlayer, and
 * plays online audio through XmPlayerManager. A background scan fills musicList, and playMusic
 * picks tracks from it by the static play_id and builds a new MediaPlayer for each one. Once the
 * speaker connects, a BluzManager is created. Its callbacks update the shared device fields
 * (battery, volume, mode, card/USB/line-in) and pass each change on to whichever screen listener
 * is registered. Phone-call changes, audio-focus changes and the "musicservicecommand" broadcast
 * all lead into playMusic or the online player, so the two players are never left sounding
 * together.
 */
package com.qh.bluetoothbox;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qh.bluetoothbox.bean.MusicData;
import com.qh.bluetoothbox.controller.BluetoothBoxControl;
import com.qh.bluetoothbox.controller.LineinChangleListener;
import com.qh.bluetoothbox.controller.OnmPlayerStatusListener;
import com.qh.bluetoothbox.fragment.FMCloassifyFourFragment;
import com.qh.bluetoothbox.fragment.Mainframes;
import com.qh.bluetoothbox.fragment.TFMusicFraegment;
import com.qh.bluetoothbox.fragment.UpanMusicFragment;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The activity passes itself to requestAudioFocus, so focus changes for both the local player and
 * the speaker session arrive in onAudioFocusChange below.
 */
public class MainActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Comes from getBluzConnector, which creates it on first use; null means the device library
     * gave no connector, and then onCreate sets up nothing else.
     */
    public IBluzDevice mBluzConnector;
    /**
     * Created in onConnected and set back to null on disconnect or release. Because it is static,
     * code can reach it without a reference to this activity.
     */
    public static BluzManager mBluzManager;
    /**
     * Set true in onResumeFragments and false in onPause, then passed to the manager, both when
     * the manager becomes ready and whenever the state flips.
     */
    private boolean mForeground = false;
    /**
     * Index into musicList of the current local track, where -1 means none has been chosen yet.
     * playMusic always puts it back in range 0..size-1 before using it.
     */
    public static int play_id = -1;
    /**
     * Target index for playMusic(4); the caller sets it before calling, and it is compared with
     * play_id to decide between toggling the current track and switching tracks.
     */
    public int new_play_id;

    public static int mXimaplay_id = -1;
    public long mXimasecplay_id = -1;
    public int mXimaplayed_id = -1;

    public String fmChannelName;
    public String play_Name = "";
    public String Artist = "";
    public AudioManager mAudioManager;
    public MediaPlayer mMediaPlayer;
    public XmPlayerManager mPlayerManager;
    private LineinChangleListener mLineinChangleListener;
    private AuxSwitchmuteChangeListener mAuxSwitchmuteChangleListener;
    private batteryChangeListener mbatteryChangleListener;
    public boolean hasLinein;
    private OnmPlayerStatusListener mOnmPlayerStatusListener;
    private MusicControlBroadcast mMusicControlBroadcast;
    /**
     * Stays -1 until the speaker first reports a mode through onModeChanged.
     */
    public int currentMode = -1;
    public int currentSound = 0;
    public List<MusicData> musicList;
    /**
     * When true, previous, next and out-of-range indexes are replaced by a random index in
     * 0..size-1 instead of stepping or wrapping.
     */
    public boolean isRandom;
    /**
     * Filled by the manager callbacks; on disconnect they are reset to batteryLevel 0, machineType
     * 0 and noRadio 1.
     */
    public int batteryLevel, noRadio, machineType;
    public boolean isCard;
    public boolean isCouldMusic;
    /**
     * True only after the speaker answers the custom command sent in createBluzManager, and false
     * again after a disconnect. Being volatile, a write here is seen by readers on any thread.
     */
    public volatile boolean checkOk;
    /**
     * Album art of the last local track that reached onPrepared; getBt returns it to screens that
     * register after the change.
     */
    public Bitmap bt;
    private onMainSoundVolueChangleListener volueChangleListener;
    public ImageView mBatteryImageView;
    private MainMusicPlayerSateChangleListener changleListener;
    private ComponentName mBluetoothBoxControl;
    /**
     * When non-null, the fragment is put back on screen when fragments resume, and
     * onResumeFragments then clears the field so it is shown only once.
     */
    private Fragment backgroundFragment = null;
    public FMCloassifyFourFragment fmCloassifyFourFragment;
    /**
     * Updated by the hotplug callbacks of the connected speaker.
     */
    public boolean hasCard = false, hasUsb = false;
    private onAlbumBitMapChangeListener albumBitMapChangleListener;//携带专辑图的数据信息
    public boolean inNetMusic;//是否为网络音乐
    private boolean isDisFocus;//当音频焦点重新获得时需要来判断是否执行播放状态的改变
    /**
     * Records which player a phone call paused: 0 none, 1 local MediaPlayer, 2 online player; once
     * the call ends the matching player resumes and the value returns to 0.
     */
    private int phonestate;
    private MobliePhoneStateListener mPhoneStateListener;


    /**
     * If no FM fragment has been assigned yet, this only logs. Otherwise it replaces the content
     * area and adds a back-stack entry, so Back returns to the previous screen.
     */
    public void showFMPlayFragment() {
        if (fmCloassifyFourFragment == null) {
            Log.i("player", "showFMPlayFragment: ");
        } else {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fmCloassifyFourFragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        }
    }

    private String mAppSecret = "YOUR_APP_SECRET";
    private CommonRequest mXimalaya;
    /**
     * Passes every online-player event on to the single registered OnmPlayerStatusListener, if
     * any. onPlayStart also pauses local playback and switches command routing to the online
     * player.
     */
    private IXmPlayerStatusListener mPlayerStatusListener = new IXmPlayerStatusListener() {

        @Override
        public void onPlayStart() {
            if (mOnmPlayerStatusListener != null) {
                mOnmPlayerStatusListener.onPlayStart();
            }
            //播放网络音乐需要关闭本地音乐
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                // playMusic(1) only pauses the local player and notifies the play-button listener;
                // it does not change play_id.
                playMusic(1);
            }
            // From now on the broadcast receiver and call handling treat the online player as the
            // active one.
            inNetMusic = true;
        }

        @Override
        public void onPlayPause() {
            if (mOnmPlayerStatusListener != null) {
                mOnmPlayerStatusListener.onPlayPause();
            }
        }

        @Override
        public void onPlayStop() {
            if (mOnmPlayerStatusListener != null) {
                mOnmPlayerStatusListener.onPlayStop();
            }
        }

        @Override
        public void onSoundPlayComplete() {
            if (mOnmPlayerStatusListener != null) {
                mOnmPlayerStatusListener.onSoundPlayComplete();
            }
        }

        @Override
        public void onSoundPrepared() {
            if (mOnmPlayerStatusListener != null) {
                mOnmPlayerStatusListener.onSoundPrepared();
            }
        }

        @Override
        public void onSoundSwitch(PlayableModel playableModel, PlayableModel playableModel1) {
            if (mOnmPlayerStatusListener != null) {
                mOnmPlayerStatusListener.onSoundSwitch(playableModel, playableModel1);
            }
        }

        @Override
        public void onBufferingStart() {
            if (mOnmPlayerStatusListener != null) {
                mOnmPlayerStatusListener.onBufferingStart();
            }

        }

        @Override
        public void onBufferingStop() {
            if (mOnmPlayerStatusListener != null) {
                mOnmPlayerStatusListener.onBufferingStop();
            }
        }

        @Override
        public void onBufferProgress(int i) {
            if (mOnmPlayerStatusListener != null) {
                mOnmPlayerStatusListener.onBufferProgress(i);
            }
        }

        @Override
        public void onPlayProgress(int i, int i1) {
            if (mOnmPlayerStatusListener != null) {
                mOnmPlayerStatusListener.onPlayProgress(i, i1);
            }
        }

        @Override
        public boolean onError(XmPlayerException e) {
            if (mOnmPlayerStatusListener != null) {
                mOnmPlayerStatusListener.onError(e);
            }
            return false;
        }
    };

    /**
     * onCreate does the full setup only when a device connector exists. Without one, a dialog ends
     * the process and the receivers, the call listener and the players are never created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS, used in setTranslucentStatus, exists only from API 19 (KitKat)
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        setContentView(R.layout.main_fragment);
        mBatteryImageView = (ImageView) findViewById(R.id.battery);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mBluzConnector = getBluzConnector();
        if (null == mBluzConnector) {
            showNotSupportedDialog();
            //蓝牙BOX未初始化
        } else {
            mForeground = false;
            mBluzConnector.setOnConnectionListener(mOnConnectionListener);
            // musicList is created only here; playMusic and the broadcast handlers assume it is
            // non-null, so they can only work in the connector branch.
            musicList = new ArrayList<>();
            mMusicControlBroadcast = new MusicControlBroadcast();
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.house.lamp.musicservicecommand");
            // Remote play, pause, next and previous commands reach MusicControlBroadcast through
            // this filter, matched by action string.
            registerReceiver(mMusicControlBroadcast, filter);
            //初始化来电监听
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneStateListener = new MobliePhoneStateListener();
            // LISTEN_CALL_STATE makes the phone service call
            // MobliePhoneStateListener.onCallStateChanged on every ringing, off-hook or idle
            // change; onDestroy switches this off again.
            manager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            //初始化喜马拉雅sdk
            mXimalaya = CommonRequest.getInstanse();
            mXimalaya.init(this, mAppSecret);
            // Asks the online data SDK to return 20 items per page by default.
            mXimalaya.setDefaultPagesize(20);
            //初始化喜马拉雅播放管理者
            mPlayerManager = XmPlayerManager.getInstance(this);
            mPlayerManager.init();
            //添加播放监听
            mPlayerManager.addPlayerStatusListener(mPlayerStatusListener);
            // The track list and the online player show covers through Universal Image Loader.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
            // Mainframes is added without a back-stack entry, so a back-stack count of 0 means
            // this root screen is showing; onKeyDown relies on that.
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new Mainframes())
                    .commitAllowingStateLoss();//通过手动检查和回调的方式获取权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Music is scanned straight away only when both permissions are already granted.
                // In every other case the permissions are requested and the scan starts from
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    new Thread() {
                        @Override
                        public void run() {
                            // Looper.prepare gives the scan thread a looper, which Toast.makeText
                            // needs when getMusicList finds no cursor.
                            Looper.prepare();
                            getMusicList();
                        }
                    }.start();
                } else {
                    // On API 23 and later, with either permission missing, the scan waits for the
                    // user's answer in onRequestPermissionsResult.
                    checkPermiess();
                }
            } else {
                // Below API 23, permissions are granted at install time, so the scan starts at
                // once.
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        getMusicList();
                    }
                }.start();
            }
        }
    }

    private void checkPermiess() {
        // The request is made only while external storage is mounted; otherwise no dialog appears
        // and the music list stays empty.
        if (isExternalStorageWritable()) {
            int REQUEST_EXTERNAL_STORAGE = 1;
            String[] PERMISSIONS_STORAGE = {
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.ACCESS_COARSE_LOCATION"
            };
            // Request code 1 is the value onRequestPermissionsResult checks before it starts the
            // scan.
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; any other state, such as read-only or removed,
        // returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Handles the answer to checkPermiess; any other request code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v("test", "---------->>数据：" + grantResults.length);
        if (requestCode == 1) {
            // Only the first result is checked, which is the storage permission in the order used
            // by checkPermiess; if it is denied, the list stays empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The scan runs on a new thread because the MediaStore query and the file checks
                // would otherwise block the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        getMusicList();
                    }
                }.start();
            }
        }
    }

    /**
     * Sets or clears the translucent-status bit in the window flags, leaving the other flags as
     * they were, then tints the status bar area with a fixed colour resource.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.software_textColor_unselected);//通知栏所需颜色
    }

    public void setOnmPlayerStatusListener(OnmPlayerStatusListener listener) {
        mOnmPlayerStatusListener = listener;
    }

    /**
     * The dialog's only button ends the whole process with System.exit(0), because nothing else
     * works without a device connector.
     */
    private void showNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.police);
        builder.setMessage(R.string.cannot);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                System.exit(0);
            }
        });
        builder.create().show();
    }

    /**
     * Creates the connector on the first call and returns the cached one after that; it returns
     * null if the factory gives none.
     */
    public IBluzDevice getBluzConnector() {
        if (mBluzConnector == null) {
            mBluzConnector = BluzDeviceFactory.getDevice(this);
        }
        return mBluzConnector;

    }


    /**
     * play_method: 0 播放/继续, 1 暂停, 2 上一首, 3 下一首, 4 列表点击播放或暂停
     */
    public synchronized void playMusic(int play_method) {
        // An empty list shows a dialog and does nothing else. This method and getMusicList are
        // synchronized on the activity, so playback never reads the list while the scan is
        // clearing and refilling it.
        if (musicList.size() == 0) {
            new AlertDialog.Builder(this).setTitle(R.string.advice).
                    setMessage("NO" + " " + "Music").setCancelable(true).
                    setPositiveButton(R.string.OK, null).create().show();
        } else {
            // Any method except the empty-list case and pause pauses the network player first, so
            // the network and local players never sound at the same time.
            if (play_method != 1 && mPlayerManager != null && mPlayerManager.isPlaying()) {
                mPlayerManager.pause();
            }
            // Case 1, and the toggle and resume paths of cases 4 and 0, act on the existing player
            // and return. All other paths only choose play_id and fall through to the shared code
            // below, which rebuilds the player.
            switch (play_method) {
                case 1:
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        if (changleListener != null) {
                            changleListener.onSateChange(false);
                        }
                    }
                    return;
                case 2:
                    // Previous with no track chosen starts at index 0 in order mode, or at a
                    // random index when isRandom is set.
                    if (play_id == -1) {
                        if (isRandom) {
                            Random r = new Random();
                            play_id = r.nextInt(musicList.size());
                        } else {
                            play_id = 0;
                        }
                    } else {
                        if (isRandom) {
                            Random r = new Random();
                            play_id = r.nextInt(musicList.size());
                        } else {
                            // Stepping back from 0 gives -1, which the range check below wraps to
                            // the last index; for example, with 5 tracks, 0 becomes -1 and then 4.
                            play_id--;
                        }
                    }
                    break;
                case 3:
                    if (play_id == -1) {
                        if (isRandom) {
                            Random r = new Random();
                            play_id = r.nextInt(musicList.size());
                        } else {
                            play_id = 0;
                        }
                    } else {
                        if (isRandom) {
                            Random r = new Random();
                            play_id = r.nextInt(musicList.size());
                        } else {
                            // Stepping past the end is wrapped by the range check below; for
                            // example, with 5 tracks, 4 becomes 5 and then 0.
                            play_id++;
                        }
                    }
                    break;
                case 4:
                    // Choosing the track that is already selected toggles the existing player. If
                    // no player exists yet, the code falls through and builds a player for that
                    // same index.
                    if (new_play_id == play_id) {
                        if (mMediaPlayer != null) {
                            if (mMediaPlayer.isPlaying()) {
                                mMediaPlayer.pause();
                                if (changleListener != null) {
                                    changleListener.onMusicPlayChangle(mMediaPlayer, false);
                                }
                            } else {
                                mMediaPlayer.start();
                                inNetMusic = false;
                                if (changleListener != null) {
                                    changleListener.onMusicPlayChangle(mMediaPlayer, false);
                                }
                            }
                            return;
                        }
                    } else {
                        // A different track is selected, so play_id takes the new index and the
                        // player is rebuilt for it.
                        play_id = new_play_id;
                    }
                    break;
                case 0:
                    // Play with no track chosen picks a starting index and builds a player for it.
                    if (play_id == -1) {
                        if (isRandom) {
                            Random r = new Random();
                            play_id = r.nextInt(musicList.size());
                        } else {
                            play_id = 0;
                        }
                        break;
                    }
                    // A paused player resumes in place, after asking for transient focus. If there
                    // is no player or it is already playing, the break rebuilds a player for the
                    // current play_id.
                    if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        mMediaPlayer.start();
                        inNetMusic = false;
                        if (changleListener != null) {
                            changleListener.onSateChange(true);
                        }
                        return;
                    }
                    break;
            }
            // Brings play_id back into 0..size-1 after stepping. Random mode draws a fresh index;
            // order mode wraps to the other end of the list.
            if (play_id > musicList.size() - 1) {
                if (isRandom) {
                    Random r = new Random();
                    play_id = r.nextInt(musicList.size());
                } else {
                    play_id = 0;
                }
            } else if (play_id < 0) {
                if (isRandom) {
                    Random r = new Random();
                    play_id = r.nextInt(musicList.size());
                } else {
                    play_id = musicList.size() - 1;
                }
            }
            if (mMediaPlayer != null) {
                // The old player is released before a new one is made, so only one local player
                // holds the audio resources at a time.
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            // The chosen track's stored file path is turned into a Uri and given to the new player
            // as its data source.
            final MusicData music = musicList.get(play_id);
            String url = music.getFilePath();
            Uri mUri = Uri.parse(url);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mMediaPlayer.setDataSource(this, mUri);
                // Once the source is ready, the player asks for transient audio focus and starts.
                // It then publishes the track name and artist to the public fields, tells the
                // play-button listener that playback is on, and loads album art for the listener.
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        mAudioManager.requestAudioFocus(MainActivity.this, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        mMediaPlayer.start();
                        inNetMusic = false;
                        play_Name = music.getMusicName();
                        Artist = music.getMusicArtist();
                        if (changleListener != null) {
                            changleListener.onSateChange(true);
                        }

                        // The art is looked up from the track and album ids stored by
                        // getMusicList.
                        bt = MusicData.getArtwork(MainActivity.this, music.getMusicID(), music.getAlbumID(), true);
                        if (albumBitMapChangleListener != null) {
                            albumBitMapChangleListener.onAlbumChangle(bt);
                        }
                    }
                });
                // The end of a track advances through playMusic(3), so random mode and the wrap at
                // the end of the list both apply.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override//自动播放下一首音乐onCompletion
                    public void onCompletion(MediaPlayer mp) {
                        playMusic(3);
                    }
                });
                // A playback error also moves on to the next track instead of stopping playback.
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        playMusic(3);
                        return false;
                    }
                });
                // prepare() blocks while the activity lock is held, so other synchronized calls
                // wait until the source is ready or fails.
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // A player that could not be prepared cannot be started later, so it is dropped.
                mMediaPlayer.release();
                // Leaving the field null means the next play request builds a player from scratch.
                mMediaPlayer = null;
            }
        }
    }

    public Bitmap getBt() {
        return bt;
    }

    //ibluz注册监听
    private IBluzDevice.OnConnectionListener mOnConnectionListener = new IBluzDevice.OnConnectionListener() {
        // When the speaker connects, one back-stack entry is popped to leave a device-specific
        // screen. Then the manager is built and the app takes the audio focus.
        @Override
        public void onConnected(BluetoothDevice device) {
            if (getFragmentManager().getBackStackEntryCount() != 0) {
                getFragmentManager().popBackStack();
            }
            // The manager sends the custom command once it is ready. Its reply arrives in the
            // OnCustomCommandListener registered just before, which sets machineType, noRadio and
            // checkOk.
            createBluzManager();
            // Takes permanent audio focus and registers BluetoothBoxControl as the media-button
            // receiver.
            stopBackgroundMusic();
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            // After a disconnect, remote commands and call handling go back to the local player.
            inNetMusic = false;
            // The back stack is cleared when the device is lost; any exception is swallowed so
            // that the cleanup below still runs.
            try {//断开时清空返回栈
                if (getFragmentManager().getBackStackEntryCount() != 0) {
                    for (int i = 0; i < (getFragmentManager().getBackStackEntryCount()); i++) {
                        getFragmentManager().popBackStack();
                    }
                }
            } catch (Exception e) {

            }
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                playMusic(1);
            }
            // The manager is released before the device fields are reset, so no late callback can
            // write battery or mode values after the reset.
            setBluzDeviceDisconnected();
            batteryLevel = 0;
            machineType = 0;
            noRadio = 1;
            checkOk = false;
        }
    };

    /**
     * The UI listener is removed before release, so no further callback reaches this activity, and
     * the static field is cleared.
     */
    private void setBluzDeviceDisconnected() {
        if (mBluzManager != null) {
            mBluzManager.setOnGlobalUIChangedListener(null);
            mBluzManager.release();
            mBluzManager = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (backgroundFragment != null) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, backgroundFragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        }
    }

    /**
     * Clears the online player's cache, releases it and removes the status listener; called only
     * from releaseAll.
     */
    private void releaseXmlyPlay() {
        mPlayerManager.clearPlayCache();
        mPlayerManager.release();
        mPlayerManager.removePlayerStatusListener(mPlayerStatusListener);
    }

    @Override
    public void finish() {
        super.finish();
        releaseAll();
    }

    /**
     * 使用ContentProvider获取手机内置存储的音乐
     */
    private synchronized void getMusicList() {
        // The list is cleared first, so each scan replaces its contents rather than adding to
        // them.
        musicList.clear();
        Cursor localCursor = getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{"_id", "_display_name", "title",
                                "duration", "artist", "album", "year",
                                "mime_type", "_size", "_data",
                                "album_id"}, null, null, null);
        // A null cursor shows a toast and leaves the list empty; this toast is why the scan
        // threads call Looper.prepare.
        if (localCursor == null) {
            Toast.makeText(this, "Not Music", Toast.LENGTH_SHORT).show();
        } else {
            // Rows are read in MediaStore's default order, with moveToNext called once per row,
            // getCount times in all.
            for (int i = 0; i < localCursor.getCount(); i++) {
                localCursor.moveToNext();
                MusicData localMusicData = new MusicData();
                long id = localCursor.getLong(localCursor
                        .getColumnIndex("_id"));
                String title = localCursor.getString(localCursor
                        .getColumnIndex("title"));
                String artist = localCursor.getString(localCursor
                        .getColumnIndex("artist"));
                String album = localCursor.getString(localCursor
                        .getColumnIndex("album"));
                long duration = localCursor.getLong(localCursor
                        .getColumnIndex("duration"));
                long size = localCursor.getLong(localCursor
                        .getColumnIndex("_size"));
                String url = localCursor.getString(localCursor
                        .getColumnIndex("_data"));
                long albumID = localCursor.getLong(localCursor
                        .getColumnIndex("album_id"));
                File file = new File(url);
                // Files that no longer exist are skipped. The size test uses integer division, so
                // only files of at least 2 MiB pass; for example, 1,900,000 bytes gives 1 and is
                // skipped, while 2,097,152 bytes gives 2 and is kept.
                if (file.exists() && size / 1024 /1024 > 1) {
                    localMusicData.setMusicID(id);
                    localMusicData.setMusicName(title);
                    localMusicData.setMusicArtist(artist);
                    localMusicData.setMusicAlbum(album);
                    localMusicData.setFileSize(size);
                    localMusicData.setFilePath(url);
                    localMusicData.setMusicDuration(duration);
                    localMusicData.setAlbumID(albumID);
                    musicList.add(localMusicData);
                }
            }
            // The cursor is closed only on the non-null branch, after every row has been copied
            // into MusicData objects.
            localCursor.close();
        }
    }

    /**
     * AUDIOFOCUS_GAIN asks for focus with no time limit, so other apps are told to stop their
     * playback. releaseReceiver later gives up this focus and unregisters the same component.
     */
    private void stopBackgroundMusic() {
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mBluetoothBoxControl = new ComponentName(getPackageName(), BluetoothBoxControl.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mBluetoothBoxControl);
    }

    private void createBluzManager() {
        if (null == mBluzConnector) {
            mBluzManager = null;
        } else {
            // The hotplug, UI and custom-command listeners are registered only once the manager
            // reports ready, and the custom command is sent after its reply listener is in place.
            mBluzManager = new BluzManager(this, mBluzConnector, new BluzManagerData.OnManagerReadyListener() {
                @Override
                public void onReady() {
                    mBluzManager.setSystemTime();
                    // The manager may become ready while the activity is in either state, so the
                    // current value is passed on here as well as on every resume and pause.
                    mBluzManager.setForeground(mForeground);
                    mBluzManager.setOnHotplugChangedListener(new BluzManagerData.OnHotplugChangedListener() {
                        @Override
                        public void onCardChanged(boolean hasCard) {
                            MainActivity.this.hasCard = hasCard;
                        }

                        @Override
                        public void onUhostChanged(boolean hasUhost) {
                            MainActivity.this.hasUsb = hasUhost;
                        }

                        @Override
                        public void onLineinChanged(boolean hasLinein) {
                            // Stored as well as passed on, so a screen created later can read the
                            // latest line-in state from hasLinein.
                            MainActivity.this.hasLinein = hasLinein;
                            if (mLineinChangleListener != null) {
                                mLineinChangleListener.setLineinChangle(hasLinein);
                            }
                        }
                    });
                    mBluzManager.setOnGlobalUIChangedListener(new BluzManagerData.OnGlobalUIChangedListener() {
                        @Override
                        public void onEQChanged(int i) {

                        }

                        @Override
                        public void onBatteryChanged(int level, boolean b) {
                            // batteryLevel keeps the last reported value, so a battery icon can be
                            // drawn before the next change arrives.
                            batteryLevel = level;
                            if (mbatteryChangleListener != null) {
                                mbatteryChangleListener.batteryChangle(level);
                            }
                        }

                        @Override
                        public void onVolumeChanged(int volume, boolean b) {
                            // currentSound keeps the speaker's last reported volume for screens
                            // that register after the change.
                            currentSound = volume;
                            if (volueChangleListener != null) {
                                volueChangleListener.soundChangle(volume);
                            }
                        }

                        @Override
                        public void onModeChanged(int mode) {
                            // Every mode value is stored, but only 0x2 and 0x1 switch the screen,
                            // each one adding a back-stack entry.
                            currentMode = mode;
                            if (mode == 0x2) {
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.content_frame, new UpanMusicFragment()).addToBackStack(null)
                                        .commitAllowingStateLoss();
                            } else if (mode == 0x1) {
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.content_frame, new TFMusicFraegment()).addToBackStack(null)
                                        .commitAllowingStateLoss();
                            }
                        }
                    });

                    mBluzManager.setOnCustomCommandListener(new BluzManagerData.OnCustomCommandListener() {
                        @Override
                        public void onReady(int result, int machinetype, int noradio, byte[] data) {
                            // Stores what the speaker reports in reply to the custom command.
                            machineType = machinetype;
                            noRadio = noradio;
                            checkOk = true;
                        }
                    });
                    int key = BluzManager.buildKey(3, 138);
                    mBluzManager.sendCustomCommand(key, 0, 0, new byte[]{});
                }
            });
        }
    }

    /**
     * Back pops one fragment when the back stack has entries. On the root screen, a second press
     * within 2000 ms releases everything and exits; for example, presses at 10,000 ms and 11,500
     * ms are 1,500 ms apart, so the second one exits.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean mSupport = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.v("栈内个数=======>>>", "" + getFragmentManager().getBackStackEntryCount());
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    if ((System.currentTimeMillis() - exitTime) > 2000) {
                        Toast.makeText(this, getString(R.string.back), Toast.LENGTH_SHORT).show();
                        exitTime = System.currentTimeMillis();
                    } else {
                        releaseAll();
                        System.exit(0);
                    }
                } else {
                    getFragmentManager().popBackStack();
                }
                // Back is handled here in every case, and super.onKeyDown is never called for it.
                return false;
            case KeyEvent.KEYCODE_MENU:
                // The menu key is reported as consumed, so the default menu handling does not run.
                mSupport = true;
                break;
        }
        return mSupport || super.onKeyDown(keyCode, event);
    }

    /**
     * Starts at 0, so the first Back on the root screen is always more than 2000 ms after it and
     * shows the hint toast.
     */
    private long exitTime = 0;

    /**
     * All three kinds of focus loss, including the one that allows ducking, pause a playing local
     * player and set isDisFocus. Regaining focus resumes only when a loss had paused it, and then
     * clears the flag.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // playMusic(0) resumes the paused player in place rather than rebuilding it,
                // because play_id is already set.
                if (mMediaPlayer != null && isDisFocus) {
                    playMusic(0);
                    isDisFocus = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    playMusic(1);
                    isDisFocus = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    playMusic(1);
                    isDisFocus = true;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    playMusic(1);
                    isDisFocus = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * @功能 提供自定义的音量改变后不同的位置需要显示音量图标的接口回调，方便不同地方切同意音量
     * */
    public interface onMainSoundVolueChangleListener {
        /**
         * Gets the speaker volume reported by onVolumeChanged.
         */
        void soundChangle(int volume);
    }

    /**
     * Only one listener is kept at a time; a new registration replaces the old one.
     */
    public void setMainSoundVolueChangleListener(onMainSoundVolueChangleListener volueChangleListener) {
        this.volueChangleListener = volueChangleListener;
    }

    public void removeMainSoundVolueChangleListener() {
        if (volueChangleListener != null) {
            volueChangleListener = null;
        }
    }

    /**
     * onSateChange reports play or pause from the normal play, pause and prepare paths;
     * onMusicPlayChangle is used by the list-toggle path of playMusic(4).
     */
    public interface MainMusicPlayerSateChangleListener {
        void onSateChange(boolean state);

        void onMusicPlayChangle(MediaPlayer mediaPlayer, boolean state);
    }

    /**
     * @功能 回调处理播放按钮状态的改变
     */
    public void setMainMusicPlayerSateChangleListener(MainMusicPlayerSateChangleListener changleListener) {
        // Only one listener is kept; a new registration replaces the previous one.
        this.changleListener = changleListener;
    }


    public interface onAlbumBitMapChangeListener {
        void onAlbumChangle(Bitmap bt);
    }

    /**
     * Gets the art loaded in onPrepared each time a new local track starts.
     */
    public void setAlbumBitMapChangeListener(onAlbumBitMapChangeListener listener) {
        albumBitMapChangleListener = listener;
    }

    public void removeAlbumBitMapChangeListener() {
        albumBitMapChangleListener = null;
    }


    /**
     * Called from onLineinChanged with the new line-in state.
     */
    public void setOnLineinChangeListener(LineinChangleListener listener) {
        mLineinChangleListener = listener;
    }


    public interface AuxSwitchmuteChangeListener {
        void muteChangle(boolean mute);//用于显示对应的mute图标在视图上
    }

    public void setOnAuxSwitchmuteChangeListener(AuxSwitchmuteChangeListener listener) {
        mAuxSwitchmuteChangleListener = listener;
    }


    /**
     * Called from onBatteryChanged with the level the speaker reports.
     */
    public interface batteryChangeListener {
        void batteryChangle(int battery);//用于显示对应的电池电量图标图标
    }

    public void setOnbatteryChangeListener(batteryChangeListener listener) {
        mbatteryChangleListener = listener;
    }

    /**
     * Frees everything in order: audio focus and the media-button receiver, then the manager, then
     * the connector, then the online player. It runs from finish and from the double-Back exit.
     */
    private void releaseAll() {
        releaseReceiver();
        releaseManager();
        releaseDevice();
        releaseXmlyPlay();
    }

    private void releaseReceiver() {
        // Gives up the focus asked for in playMusic and stopBackgroundMusic, then unregisters the
        // component registered in stopBackgroundMusic.
        mAudioManager.abandonAudioFocus(this);
        mAudioManager.unregisterMediaButtonEventReceiver(mBluetoothBoxControl);
    }

    /**
     * The connection listener is removed before release, so no connect or disconnect callback runs
     * during teardown.
     */
    private void releaseDevice() {
        if (mBluzConnector != null) {
            mBluzConnector.setOnConnectionListener(null);
            mBluzConnector.release();
            mBluzConnector = null;
        }
    }

    /**
     * Same steps as setBluzDeviceDisconnected: the UI listener is removed, the manager is released
     * and the static field is cleared.
     */
    private void releaseManager() {
        if (mBluzManager != null) {
            mBluzManager.setOnGlobalUIChangedListener(null);
            mBluzManager.release();
            mBluzManager = null;
        }
    }

    /**
     * Returns the field itself, so callers see the same list object that getMusicList clears and
     * refills.
     */
    public List<MusicData> getMainMusicListData() {
        return musicList;
    }


    /**
     * Fragments are now active, so the activity marks itself foreground and shows any pending
     * background fragment once.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        mForeground = true;
        if (backgroundFragment != null) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, backgroundFragment)
                    .addToBackStack(null).commitAllowingStateLoss();
            backgroundFragment = null;
        }
        setBluzManagerForeground();
    }

    private void setBluzManagerForeground() {
        if (mBluzManager != null) {
            mBluzManager.setForeground(mForeground);
        }
    }

    /**
     * Tells the speaker manager that the activity has left the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        mForeground = false;
        setBluzManagerForeground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The command receiver and the call-state listener exist only with a device connector.
        if (mMusicControlBroadcast != null) {
            // The same listener object registered in onCreate is passed with LISTEN_NONE, which
            // stops call-state updates.
            unregisterReceiver(mMusicControlBroadcast);
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Ringing and off-hook pause whichever player is playing, local first, and record which one in
     * phonestate. Idle resumes only that player.
     */
    private class MobliePhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE://空闲状态
                    // playMusic(0) resumes the local player that the call paused.
                    if (phonestate == 1) {
                        playMusic(0);
                        phonestate = 0;
                    } else if (phonestate == 2) {
                        // Resumes the online player that the call paused.
                        mPlayerManager.play();
                        phonestate = 0;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK://摘机
                case TelephonyManager.CALL_STATE_RINGING:
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        playMusic(1);
                        phonestate = 1;
                    } else if (mPlayerManager != null && mPlayerManager.isPlaying()) {
                        // The online player is paused only when the local player was not playing,
                        // so at most one player is recorded for resuming.
                        mPlayerManager.pause();
                        phonestate = 2;
                    }
                    break;
            }
        }
    }

    /**
     * Reads the "command" extra and sends it to the online player when inNetMusic is set,
     * otherwise to the local player. "play-pause", "play" and "pause" all act as a toggle.
     */
    private class MusicControlBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String commed = intent.getStringExtra("command");
            if (inNetMusic) {
                if ("play-pause".equals(commed) || "play".equals(commed) || "pause".equals(commed)) {
                    if (mPlayerManager.isPlaying()) {
                        mPlayerManager.pause();
                    } else {
                        mPlayerManager.play();
                    }
                } else if ("next".equals(commed)) {
                    // Next and previous act on the online player only while it is playing and has
                    // a track in that direction.
                    if (mPlayerManager.isPlaying() && mPlayerManager.hasNextSound()) {
                        mPlayerManager.playNext();
                    }
                } else if ("pre".equals(commed)) {
                    if (mPlayerManager.isPlaying() && mPlayerManager.hasPreSound()) {
                        mPlayerManager.playPre();
                    }
                }
            } else {
                if ("play-pause".equals(commed) || "play".equals(commed) || "pause".equals(commed)) {
                    // No player, or a paused one, leads to playMusic(0); a playing one leads to
                    // playMusic(1).
                    if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                        playMusic(0);
                    } else if (mMediaPlayer == null) {
                        playMusic(0);
                    } else {
                        playMusic(1);
                    }
                } else if ("next".equals(commed)) {
                    playMusic(3);
                } else if ("pre".equals(commed)) {
                    playMusic(2);
                }
            }
        }
    }
}
