/*
 * Drives MainActivity's local-music screens under Robolectric. Each test seeds the phone's
 * MediaStore with sparse files, starts the activity, grants storage and waits for the scan, then
 * taps through the track list, the play controls, the now-playing screen and the EQ popup.
 * mediaStore and grantStorage are static so that PlaybackControlTest can seed the same library;
 * they must run in that order around start(). Playback runs on ShadowMediaPlayer, so time moves
 * only through idleFor, and every track reports four minutes.
 */
package com.qh.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qh.bluetoothbox.fragment.MusicPlayStateFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LocalMusicTest extends Harness {

    /**
     * Bytes in one mebibyte; the size rule of the scan is stated in multiples of it.
     */
    static final long MIB = 1024 * 1024;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Puts a track per title in the phone's MediaStore (artist "by " + title, 4 minutes), each a file
     * of its size in dir; size 0 stands for an entry whose file is gone. Call before start().
     */
    static void mediaStore(File dir, String[] titles, long[] sizes) throws IOException {
        // Everything goes through the application's resolver, the one the activity will query once
        // it has started.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 0; i < titles.length; i++) {
            File file = new File(dir, titles[i] + ".mp3");
            if (sizes[i] > 0) {
                // setLength gives the file its full size without writing its bytes, so a 3 MiB
                // track costs no real disk.
                RandomAccessFile sparse = new RandomAccessFile(file, "rw");
                sparse.setLength(sizes[i]);
                sparse.close();
            }
            ContentValues values = new ContentValues();
            values.put("title", titles[i]);
            values.put("artist", "by " + titles[i]);
            values.put("duration", 240000);
            // An entry whose file is gone still claims 5 MiB here, so only the missing file, and
            // not its recorded size, can keep it off the list.
            values.put("_size", sizes[i] > 0 ? sizes[i] : 5 * MIB);
            values.put("album_id", 1);
            // The file path is written in a second step, by an update on the Uri the insert
            // returned.
            Uri entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            values.clear();
            values.put("_data", file.getPath());
            resolver.update(entry, values, null, null);
        }
        // Album 1, the album of every seeded track, gets an empty art stream, so reading its art
        // yields no bytes.
        shadowOf(resolver).registerInputStream(Uri.parse("content://media/external/audio/albumart/1"),
                new ByteArrayInputStream(new byte[0]));
        // Every source the player opens reports 240000 ms (4:00) and no preparation delay; the
        // times asserted below rest on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Grants the storage permission MainActivity asked for, as the system does, and waits for its scan. */
    static void grantStorage(MainActivity activity) throws InterruptedException {
        // The activity's last permission request supplies both the permissions to grant and, on
        // the next line, its request code.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[asked.length]); // all PERMISSION_GRANTED
        // The scan thread holds the activity's lock while it fills the list.
        synchronized (activity) {
            // At most 100 waits of 50 ms, about 5 s, ending as soon as the list has a track; wait
            // releases the lock so the scan thread can take it and fill the list.
            for (int i = 0; i < 100 && activity.musicList.isEmpty(); i++) {
                activity.wait(50);
            }
        }
    }

    /**
     * The order matters: the MediaStore is filled before start(), storage is granted after start()
     * because the request comes from the activity, and ring entry 7 is tapped only once the scan
     * has finished.
     */
    private void startWith(String[] titles, long[] sizes) throws Exception {
        mediaStore(folder.getRoot(), titles, sizes);
        start();
        grantStorage(activity);
        tapRing(7);
    }

    @Test
    public void tappingARowPlaysItAndTappingAgainPausesAndResumes() throws Exception {
        startWith(new String[]{"Alpha", "Beta"}, new long[]{2 * MIB, 2 * MIB});
        ListView list = (ListView) view(R.id.mymusic_list);
        // Tapping a row that is not playing starts it; tapping the same row again toggles pause
        // and resume, as does the play button.
        clickRow(list, 1);
        assertEquals("Beta", text(R.id.music_name));
        assertTrue(activity.mMediaPlayer.isPlaying());
        clickRow(list, 1);
        assertFalse(activity.mMediaPlayer.isPlaying());
        clickRow(list, 1);
        assertTrue(activity.mMediaPlayer.isPlaying());
        click(R.id.play);
        assertFalse(activity.mMediaPlayer.isPlaying());
        click(R.id.play);
        assertTrue(activity.mMediaPlayer.isPlaying());
        SeekBar bar = (SeekBar) view(R.id.play_SeekBar);
        // Progress 50 is half of 4:00, i.e. 2:00. After 61 s of idle the shown time is 03:00 and
        // the bar reads 75, i.e. 180 of 240 seconds.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idleFor(61000);
        assertEquals("03:00", text(R.id.card_play_current_Text));
        assertEquals("/04:00", text(R.id.card_play_total_Text));
        assertEquals(75, bar.getProgress());
    }

    @Test
    public void theScanListsExistingFilesOfAtLeast2MiB() throws Exception {
        // Alpha (2 MiB) and Beta (3 MiB) stay. Small is one byte short of 2 MiB, and Gone has no
        // file on disk, so the list holds two rows and Beta is row 1.
        startWith(new String[]{"Alpha", "Small", "Gone", "Beta"}, new long[]{2 * MIB, 2 * MIB - 1, 0, 3 * MIB});
        ListView list = (ListView) view(R.id.mymusic_list);
        assertEquals(2, list.getCount());
        // The row is built from the adapter and not read from the screen, so its text does not
        // depend on layout.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Beta", ((TextView) row.findViewById(R.id.music_list_item_name)).getText().toString());
        assertEquals("by Beta", ((TextView) row.findViewById(R.id.music_list_item_author)).getText().toString());
    }

    @Test
    public void nowPlayingWrapsAtTheEndsAndAFinishedTrackMovesOn() throws Exception {
        startWith(new String[]{"Alpha", "Beta", "Gamma"}, new long[]{2 * MIB, 2 * MIB, 2 * MIB});
        clickRow((ListView) view(R.id.mymusic_list), 0);
        click(R.id.cotolr_ll);
        assertTrue(screen() instanceof MusicPlayStateFragment);
        assertEquals("Alpha", text(R.id.main_music_musicName));
        assertEquals("by Alpha", text(R.id.main_music_musicAtho));
        // Rewind from the first track wraps to the last (Gamma), and forward from Gamma wraps back
        // to Alpha.
        click(R.id.music_rewind);
        assertEquals("Gamma", text(R.id.main_music_musicName));
        assertEquals("by Gamma", text(R.id.main_music_musicAtho));
        click(R.id.music_foward);
        assertEquals("Alpha", text(R.id.main_music_musicName));
        // 241 s runs past Alpha's 240 s length, so completion fires and the next track, Beta,
        // plays.
        idleFor(241000);
        assertEquals("Beta", text(R.id.main_music_musicName));
        assertTrue(activity.mMediaPlayer.isPlaying());
    }

    /** Leaving the list while a track plays stops its ticker, which no longer touches the old view. */
    @Test
    public void leavingThePlayingListStopsItsTicker() throws Exception {
        startWith(new String[]{"Alpha"}, new long[]{2 * MIB});
        clickRow((ListView) view(R.id.mymusic_list), 0);
        // The time view is held on to before leaving, so the assertion reads the old view and not
        // a new one.
        TextView time = (TextView) view(R.id.card_play_current_Text);
        click(R.id.back_Button_Image);
        idleFor(3000);
        // After 3 s it still reads 00:00, so no tick reached the detached view.
        assertEquals("00:00", time.getText().toString());
    }

    /** A small phone at the largest font: the EQ list lays out six of its seven rows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp-h480dp")
    public void theEqMasterSwitchWorksWithARowNotLaidOutAndOffTurnsEveryEffectOff() {
        // Native graphics, a 320x480 dp screen and double font size make real layout leave the
        // seventh EQ row off screen.
        RuntimeEnvironment.setFontScale(2f);
        start();
        connect();
        tapRing(7);
        click(R.id.seetin_eq);
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.myeqset_list);
        // Row 0 is the master switch. Once it is on, toggling row 1 sends mode 1, and switching
        // the master off again sends mode 0.
        rows.getChildAt(0).findViewById(R.id.state_toggleButton).performClick();
        rows.getChildAt(1).findViewById(R.id.state_toggleButton).performClick();
        assertEquals("setDAEEQMode 1", lastCommand());
        rows.getChildAt(0).findViewById(R.id.state_toggleButton).performClick();
        assertEquals("setDAEEQMode 0", lastCommand());
        // Scrolling to row 6 lays out the last row; its toggle is disabled because the master is
        // off.
        rows.setSelection(6);
        idle();
        assertFalse(rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.state_toggleButton).isEnabled());
    }

    @Test
    public void withoutMusicPlayTellsSoAndWithoutABoxTheEqTellsSo() throws Exception {
        // No media is seeded, no storage is granted and no box is connected, so play finds no
        // music and the EQ finds no box.
        start();
        tapRing(7);
        click(R.id.play);
        assertEquals("NO Music", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(R.id.seetin_eq);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg);
        assertEquals(activity.getString(R.string.no_link_error), message.getText().toString());
    }

}
