/*
 * Exercises MainActivity's online-audio screens against the stubbed ximalaya SDK: category grid,
 * album grid, track list and the now-playing screen, with paging, refresh and failed loads. The
 * SDK reads its catalog from the file named by the system property opensdk.catalog; tests that
 * point it at a missing file restore it in a finally block. Player work finishes only as the main
 * looper runs, so every tap is followed by an idle, and clicks also wait for preparation. The
 * player singleton is released before each test, and the activity is finished after each one.
 */
package com.qh.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qh.bluetoothbox.fragment.CloundPlayFragment;
import com.qh.bluetoothbox.fragment.FMCloassifyFourFragment;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

public class OnlineAudioTest extends Harness {

    private XmPlayerManager player;

    @Before
    public void freshPlayer() {
        // Releasing the player at the start of every test stops playback or a queue left by an
        // earlier test from showing through.
        player = XmPlayerManager.getInstance(null);
        player.release();
    }

    /** Releases the player and takes this activity's listener off the player that outlives it. */
    @After
    public void releaseAll() {
        if (activity != null) {
            activity.finish();
        }
    }

    @Test
    public void categoriesOpenAlbumsAndAlbumsListTheirTracksAscending() throws Exception {
        start();
        tapRing(4);
        AbsListView grid = (AbsListView) view(R.id.fm_classify_gridView);
        // The path is relative to the working directory; the expected categories come from the
        // same catalog file the stub serves.
        JSONArray categories = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/catalog.json")), "UTF-8")).getJSONArray("categories");
        assertEquals(categories.length(), grid.getCount());
        for (int i = 0; i < categories.length(); i++) {
            assertEquals(categories.getJSONObject(i).getString("name"), text(cell(grid, i), R.id.fm_classify_name));
        }
        tap(grid, 1);
        AbsListView albums = (AbsListView) view(R.id.fm_second_classify_gridView);
        assertEquals("The Long Road", text(cell(albums, 0), R.id.fm_second_text));
        tap(albums, 0);
        ListView tracks = (ListView) view(R.id.fm_three_listView);
        // Tracks arrive 20 to a page; the album holds 23, so the first scroll to the end loads a
        // second page of three.
        assertEquals(20, tracks.getCount());
        View row = cell(tracks, 0);
        assertEquals("Chapter 1", text(row, R.id.three_fm_title));
        assertEquals("Part 1 of the road", text(row, R.id.three_fm_content));
        assertEquals("Zhang Wei", text(row, R.id.niceName_Text));
        // The play-count label joins a fixed prefix with the count from the catalog.
        assertEquals("播放:2900", text(row, R.id.plays_count_text));
        assertEquals("Chapter 20", text(cell(tracks, 19), R.id.three_fm_title));
        scrollToEnd(tracks);
        assertEquals(23, tracks.getCount());
        assertEquals("Chapter 23", text(cell(tracks, 22), R.id.three_fm_title));
        scrollToEnd(tracks);
        // By then all 23 tracks are in, so a further scroll opens no new loading dialog.
        assertFalse("no page is asked for past the last", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void albumsPageOnScrollAndARefreshStartsAgain() {
        start();
        tapRing(4);
        // This shortcut opens an album grid directly; performClick plus idle is used instead of
        // the overridden click, so no preparation wait is added.
        view(R.id.fm_two_image).performClick();
        idle();
        AbsListView albums = (AbsListView) view(R.id.fm_second_classify_gridView);
        assertEquals(20, albums.getCount());
        scrollToEnd(albums);
        assertEquals(23, albums.getCount());
        assertEquals("Song Set 23", text(cell(albums, 22), R.id.fm_second_text));
        ((SwipeRefreshLayout.OnRefreshListener) screen()).onRefresh();
        idle();
        assertEquals(20, albums.getCount());
        assertEquals("Song Set 1", text(cell(albums, 0), R.id.fm_second_text));
    }

    @Test
    public void noNetworkOrAServiceErrorToastsLoadError() {
        start();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original mobile network info is kept so it can be put back halfway through the test.
        NetworkInfo mobile = network.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A disconnected mobile network makes the category load fail before any request, which
        // gives the first load_error toast and an empty grid.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        tapRing(4);
        assertEquals(activity.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((AbsListView) view(R.id.fm_classify_gridView)).getCount());

        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        click(R.id.im_back);
        tapRing(4);
        // The property is saved with a default, so restoring it works even if it was never set.
        String catalog = System.getProperty("opensdk.catalog", "stubs/catalog.json");
        System.setProperty("opensdk.catalog", "stubs/missing.json");
        try {
            tap((AbsListView) view(R.id.fm_classify_gridView), 0);
        } finally {
            System.setProperty("opensdk.catalog", catalog);
        }
        // Two toasts: one for the missing network and one for the missing catalog file.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((AbsListView) view(R.id.fm_second_classify_gridView)).getCount());
    }

    @Test
    public void tappingATrackPlaysTheAlbumFromItAndTheButtonsDriveThePlayer() {
        start();
        connect();
        openAlbum(R.id.fm_one_image, 0);
        // clickRow does not wait for preparation, but the click calls that follow it do, so the
        // screen and title are checked after the player has switched.
        clickRow((ListView) view(R.id.fm_three_listView), 1);
        assertTrue(screen() instanceof FMCloassifyFourFragment);
        assertEquals("Chapter 2", text(R.id.main_music_musicName));
        assertEquals("Zhang Wei", text(R.id.main_music_musicAtho));
        assertTrue(player.isPlaying());
        click(R.id.music_play);
        assertFalse(player.isPlaying());
        click(R.id.music_play);
        assertTrue(player.isPlaying());
        click(R.id.music_foward);
        assertEquals("Chapter 3", ((Track) player.getCurrSound()).getTrackTitle());
        assertEquals("Chapter 3", text(R.id.main_music_musicName));
        click(R.id.music_rewind);
        assertEquals("Chapter 2", text(R.id.main_music_musicName));
        SeekBar seek = (SeekBar) view(R.id.play_seekbar);
        seek.setProgress(50);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        // Progress 50 puts the shown time at 05:10, i.e. 310 seconds in.
        assertEquals("05:10", text(R.id.play_current_time));
        // The box is connected in this test, so the play-mode button opens its popup instead of a
        // toast.
        click(R.id.play_mode_imageView);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void aTrackOfASecondAlbumPlaysAfterOneOfAFirstAlbum() {
        start();
        openAlbum(R.id.fm_one_image, 0);
        clickRow((ListView) view(R.id.fm_three_listView), 0);
        // Two backs return from now-playing to the album grid, so the next track comes from a
        // different album than the one playing.
        click(R.id.back_Button_Image);
        click(R.id.fm_back_Button_Image);
        tap((AbsListView) view(R.id.fm_second_classify_gridView), 1);
        clickRow((ListView) view(R.id.fm_three_listView), 1);
        // clickRow, unlike click, adds no preparation wait, so it is added here before the player
        // is read.
        prepared();
        assertTrue(screen() instanceof FMCloassifyFourFragment);
        assertEquals("The Crow", ((Track) player.getCurrSound()).getTrackTitle());
        assertEquals("The Crow", text(R.id.main_music_musicName));
    }

    @Test
    public void endsDoNothingVolumeNeedsABoxAndTheCloudScreenLeadsBack() {
        start();
        // Album 1 of the first shortcut holds two tracks, The Fox and The Crow.
        openAlbum(R.id.fm_one_image, 1);
        clickRow((ListView) view(R.id.fm_three_listView), 0);
        // Unlike the local list, the online queue does not wrap: rewind on the first track and
        // forward on the last both leave it where it is.
        click(R.id.music_rewind);
        assertEquals("The Fox", text(R.id.main_music_musicName));
        click(R.id.music_foward);
        click(R.id.music_foward);
        assertEquals("The Crow", text(R.id.main_music_musicName));
        assertTrue(player.isPlaying());
        click(R.id.play_mode_imageView);
        // With no box connected, the play-mode button only shows the no_link_error toast.
        assertEquals(activity.getString(R.string.no_link_error), ShadowToast.getTextOfLatestToast());
        click(R.id.back_Button_Image);
        click(R.id.fm_back_Button_Image);
        // Three backs climb from now-playing through the track list and album grid to the cloud
        // screen, whose play flag leads back to the playing sound.
        click(R.id.fm_back_Button_Image);
        assertTrue(screen() instanceof CloundPlayFragment);
        click(R.id.fm_play_flag);
        assertTrue(screen() instanceof FMCloassifyFourFragment);
        click(R.id.back_Button_Image);
        tap((AbsListView) view(R.id.fm_classify_gridView), 1);
        tap((AbsListView) view(R.id.fm_second_classify_gridView), 1);
        ListView tracks = (ListView) view(R.id.fm_three_listView);
        // Reopening the same album marks row 1, The Crow, which is still playing, with the
        // selected colour.
        assertEquals(activity.getResources().getColor(R.color.muaic_item_select),
                ((ColorDrawable) cell(tracks, 1).getBackground()).getColor());
    }

    @Test
    public void rowsStillShownWhileARefreshFailsOrIsPendingTakeTapsSafely() {
        start();
        tapRing(4);
        click(R.id.fm_one_image);
        String catalog = System.getProperty("opensdk.catalog", "stubs/catalog.json");
        // With the catalog missing, the refresh fails and shows a toast, but the album rows
        // already shown stay usable.
        System.setProperty("opensdk.catalog", "stubs/missing.json");
        try {
            ((SwipeRefreshLayout.OnRefreshListener) screen()).onRefresh();
            idle();
        } finally {
            System.setProperty("opensdk.catalog", catalog);
        }
        assertEquals(activity.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
        tap((AbsListView) view(R.id.fm_second_classify_gridView), 1);
        ListView tracks = (ListView) view(R.id.fm_three_listView);
        assertEquals("The Fox", text(cell(tracks, 0), R.id.three_fm_title));
        // A tap before the refreshed page arrives is let go; the reply comes in as clickRow idles.
        ((SwipeRefreshLayout.OnRefreshListener) screen()).onRefresh();
        // The first tap arrives while the refresh is pending and is dropped without playing; the
        // second, made once the reply is in, plays The Crow.
        clickRow(tracks, 1);
        assertFalse(player.isPlaying());
        clickRow(tracks, 1);
        prepared();
        assertEquals("The Crow", text(R.id.main_music_musicName));
    }

    /**
     * Opens the online section, taps a shortcut, then taps the album at the given position in the
     * album grid.
     */
    private void openAlbum(int shortcut, int album) {
        tapRing(4);
        click(shortcut);
        tap((AbsListView) view(R.id.fm_second_classify_gridView), album);
    }

    /** A tap, and the time the player takes to prepare a sound the tap switched to. */
    @Override
    protected void click(int id) {
        super.click(id);
        prepared();
    }

    /** Lets the player prepare the sound it switched to; it reports the switch after that. */
    private static void prepared() {
        // 100 ms of looper time gives the player time to prepare and report the new sound.
        idleFor(100);
    }

    private static void tap(AbsListView grid, int position) {
        // The position doubles as the row id; the idle that follows lets the tapped screen and its
        // load run.
        grid.performItemClick(cell(grid, position), position, position);
        idle();
    }

    /** Scrolls as a finger does, until the list rests at its end. */
    private static void scrollToEnd(AbsListView list) {
        // A smooth scroll, unlike setSelection, reaches the end through the list's scroll
        // listener, which is what asks for the next page; the 3 s covers the scroll and the page
        // load.
        list.smoothScrollToPosition(list.getCount() - 1);
        idleFor(3000);
    }

    private static View cell(AbsListView grid, int position) {
        // Builds a fresh row from the adapter with no view to recycle, so any position can be read
        // whether or not it is laid out.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

}
