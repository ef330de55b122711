/*
 * Checks how outside events reach MainActivity's two players, the local MediaPlayer and the online
 * XmPlayerManager. The events are media-button keys, the command broadcast, phone call states,
 * audio focus changes and the box's volume and mode. Every test starts from a released online
 * player and a MediaStore holding Alpha and Beta, with storage granted. Commands and keys go to
 * the player that started last, and playing online leaves local playback paused. Each event helper
 * idles the main looper so that receivers and callbacks have run before the assertions.
 */
package com.qh.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qh.bluetoothbox.controller.BluetoothBoxControl;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

public class PlaybackControlTest extends Harness {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private XmPlayerManager online;

    @Before
    public void phoneWithMusic() throws Exception {
        online = XmPlayerManager.getInstance(null);
        online.release();
        // Both tracks are exactly 2 MiB, the smallest size the scan keeps, so both are listed.
        LocalMusicTest.mediaStore(folder.getRoot(), new String[]{"Alpha", "Beta"},
                new long[]{2 * LocalMusicTest.MIB, 2 * LocalMusicTest.MIB});
        start();
        LocalMusicTest.grantStorage(activity);
    }

    /** Releases the player and takes this activity's listener off the player that outlives it. */
    @After
    public void releaseAll() {
        if (activity != null) {
            activity.finish();
        }
    }

    @Test
    public void aMediaButtonKeyDrivesTheLocalPlayer() {
        tapRing(7);
        // With nothing playing, play-pause starts the first track; next then moves to Beta and
        // pause stops it.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("Alpha", text(R.id.music_name));
        assertTrue(activity.mMediaPlayer.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Beta", text(R.id.music_name));
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(activity.mMediaPlayer.isPlaying());
    }

    @Test
    public void commandsGoToThePlayerThatStartedLast() {
        // play starts Alpha, next moves to Beta and pre returns to Alpha, so play_Name ends at
        // Alpha.
        command("play");
        command("next");
        command("pre");
        assertEquals("Alpha", activity.play_Name);
        command("pause");
        assertFalse(activity.mMediaPlayer.isPlaying());
        command("play-pause");
        assertTrue(activity.mMediaPlayer.isPlaying());

        // Starting the online player pauses the local one, and from here on every command goes to
        // the online player.
        playOnline();
        assertFalse(activity.mMediaPlayer.isPlaying());
        assertTrue(online.isPlaying());
        command("play-pause");
        assertFalse(online.isPlaying());
        command("play");
        assertTrue(online.isPlaying());
        // In the online album, next moves from The Fox to The Crow and pre moves back, while the
        // local track name stays Alpha.
        command("next");
        assertEquals("The Crow", ((Track) online.getCurrSound()).getTrackTitle());
        command("pre");
        assertEquals("The Fox", ((Track) online.getCurrSound()).getTrackTitle());
        assertFalse(activity.mMediaPlayer.isPlaying());
        assertEquals("Alpha", activity.play_Name);
    }

    @Test
    public void aCallPausesWhicheverPlayerPlaysAndIdleResumesIt() {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        command("play");
        // Ringing pauses the local player and idle resumes it; going off hook does the same for
        // the online player.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(activity.mMediaPlayer.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(activity.mMediaPlayer.isPlaying());

        playOnline();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(online.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The online player resumes only after the looper runs, so this idle comes before the
        // check.
        idle();
        assertTrue(online.isPlaying());
        assertFalse(activity.mMediaPlayer.isPlaying());
    }

    /** Once the activity is destroyed, neither the command broadcast nor a call reaches its player. */
    @Test
    public void aDestroyedActivityNoLongerTakesCommandsOrCalls() {
        command("play");
        // The activity controller walks the activity through pause, stop and destroy, so its
        // receivers and call listener are gone.
        controller.pause().stop().destroy();
        command("pause");
        assertTrue(activity.mMediaPlayer.isPlaying());
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(activity.mMediaPlayer.isPlaying());
    }

    /** The now-playing screen's volume popup shows the box's volume on every opening; once replaced, the screen stops. */
    @Test
    public void theNowPlayingScreenFollowsTheBoxVolumeAndStopsOnceReplaced() {
        connect();
        tapRing(7);
        clickRow((ListView) view(R.id.mymusic_list), 0);
        click(R.id.cotolr_ll);
        click(R.id.play_mode_imageView);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.dismiss();
        // The volume is changed while the popup is closed; reopening the popup must show 3.
        MainActivity.mBluzManager.setVolume(3);
        idle();
        click(R.id.play_mode_imageView);
        // The same popup object is read after reopening, so the screen reuses one popup.
        SeekBar volume = (SeekBar) pop.getContentView().findViewById(R.id.pop_sound_seekbar);
        assertEquals(3, volume.getProgress());
        // A change made while the popup is open moves its bar at once.
        MainActivity.mBluzManager.setVolume(11);
        idle();
        assertEquals(11, volume.getProgress());
        pop.dismiss();

        TextView time = (TextView) view(R.id.play_current_time);
        // Once the now-playing screen has been replaced, play and pause commands with 3 s of
        // ticking leave its time text unchanged.
        MainActivity.mBluzManager.setMode(1); // the box's card screen replaces it
        idle();
        String shown = time.getText().toString();
        command("pause");
        command("play");
        idleFor(3000);
        assertEquals(shown, time.getText().toString());
    }

    @Test
    public void losingAudioFocusPausesLocalMusicAndRegainingResumesIt() {
        command("play");
        // The listener is taken from the focus request that local playback made, so play must come
        // first.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.mMediaPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(activity.mMediaPlayer.isPlaying());
    }

    /** A key of a headset or the box, as the system hands it to the media-button receiver. */
    private void press(int key) {
        // The receiver is built directly and given a key-down event, so no real broadcast is
        // involved.
        new BluetoothBoxControl().onReceive(activity.getApplicationContext(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        idle();
    }

    private void command(String command) {
        // The activity listens for this action; the command extra names the action to take.
        activity.sendBroadcast(new Intent("com.house.lamp.musicservicecommand").putExtra("command", command));
        idle();
    }

    /** Plays the first track of the album "Short Tales" (The Fox, The Crow) from the cloud screen. */
    private void playOnline() {
        tapRing(4);
        view(R.id.fm_one_image).performClick();
        idle();
        AbsListView albums = (AbsListView) view(R.id.fm_second_classify_gridView);
        // Album 1 of this shortcut is Short Tales; no view is passed, only its position and id.
        albums.performItemClick(null, 1, 1);
        idle();
        // Row 0 is The Fox; the idle inside the caller's next command gives the player time to
        // prepare.
        clickRow((ListView) view(R.id.fm_three_listView), 0);
    }

}
