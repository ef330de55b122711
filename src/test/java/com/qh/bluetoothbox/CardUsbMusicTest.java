/*
 * Checks the card and USB music screens opened from ring entry 1: which screen opens for each mix
 * of card and USB, track playback and its clock, and the progress dialog and SQLite caches that
 * hold each track list. It also covers the volume and EQ popups and back navigation across stacked
 * screens. Tests start the app and connect the simulated box. They then read rows through the
 * list's adapter, titles straight from the app's databases, saved addresses from its "setting"
 * preferences and commands from the box log. Box fields set before connect() or before reopening a
 * screen set the track count and names, which decides whether a list is fetched or read from
 * cache.
 */
package com.qh.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actions.ibluz.factory.Box;
import com.qh.bluetoothbox.fragment.Mainframes;
import com.qh.bluetoothbox.fragment.TFMusicFraegment;
import com.qh.bluetoothbox.fragment.UpanMusicFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import myswitch.ToggleButton;

public class CardUsbMusicTest extends Harness {

    /**
     * The track list of whichever music screen is showing; the card and USB screens both use this
     * id.
     */
    private ListView list() {
        return (ListView) view(R.id.mymusic_list);
    }

    private String row(int position) {
        // Asks the adapter for a new row view instead of a laid-out child, so any position can be
        // read whether or not it is on screen.
        View row = list().getAdapter().getView(position, null, list());
        return ((TextView) row.findViewById(R.id.music_list_item_name)).getText().toString();
    }

    private int rowColour(int position) {
        View row = list().getAdapter().getView(position, null, list());
        return ((TextView) row.findViewById(R.id.music_list_item_name)).getCurrentTextColor();
    }

    private int playIcon() {
        // Gives the resource the play button's drawable was created from, so it compares directly
        // with R.drawable.play or R.drawable.pasue.
        return shadowOf(((ImageView) view(R.id.play)).getDrawable()).getCreatedFromResId();
    }

    private List<String> titles(String db, String table) {
        List<String> titles = new ArrayList<String>();
        // Opens the app's own database file read-only; the table name is concatenated into the
        // query, so callers pass only the fixed names cardmusic and upan.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(activity.getDatabasePath(db).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = d.rawQuery("select title from " + table, null);
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        d.close();
        return titles;
    }

    private String savedAddress(String key) {
        // Mode 0 is MODE_PRIVATE; a null result means the address was never saved under that key.
        return activity.getSharedPreferences("setting", 0).getString(key, null);
    }

    /** Taps ring entry 1 with both card and USB in the box and answers the choice dialog. */
    private void choose(int button) {
        tapRing(1);
        // positiveButton picks the card and negativeButton the USB, as the screens opened in the
        // tests below show.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private void back() {
        // Uses the screen's own back image rather than the key, and checks the app is home before
        // the next choose().
        view(R.id.back_Button_Image).performClick();
        idle();
        assertTrue(screen() instanceof Mainframes);
    }

    /** Runs the main looper a message at a time, noting each message the progress dialog shows. */
    private static List<String> progressMessages() {
        List<String> seen = new ArrayList<String>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Running one task at a time lets each intermediate dialog message be seen; a single
        // idle() would leave only the last one visible.
        while (!looper.isIdle()) {
            looper.runOneTask();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof ProgressDialog) {
                String m = String.valueOf(shadowOf((ProgressDialog) d).getMessage());
                // Only changes are recorded, so a message that stays up across several tasks
                // appears once.
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(m)) {
                    seen.add(m);
                }
            }
        }
        return seen;
    }

    @Test
    public void cardOnlyOpensTheCardScreenAndPlaysATrack() {
        start();
        box().usb = false;
        connect();
        tapRing(1);
        // With only a card present the tap switches the box to mode 1 without asking.
        assertTrue(boxLog().contains("setMode 1"));
        assertTrue(screen() instanceof TFMusicFraegment);
        assertEquals(12, list().getCount());
        assertEquals("Card Song 1", row(0));

        clickRow(list(), 2);
        // The row at position 2 selects track 3: the number sent is the position plus one.
        assertEquals("music select 3", lastCommand());
        assertEquals("Card Song 3", text(R.id.music_name));
        // The bar's maximum of 180000 ms is 3 minutes, matching the total shown as "/03:00".
        assertEquals("/03:00", text(R.id.card_play_total_Text));
        assertEquals(R.drawable.pasue, playIcon());
        int selected = activity.getResources().getColor(R.color.muaic_item_select);
        assertEquals(selected, rowColour(2));
        assertEquals(activity.getResources().getColor(R.color.black), rowColour(0));

        // After 2100 ms of looper time the clock reads 00:02 and the bar has moved at least 2000
        // of its 180000 ms.
        idleFor(2100);
        assertEquals("00:02", text(R.id.card_play_current_Text));
        SeekBar progress = (SeekBar) view(R.id.play_SeekBar);
        assertEquals(180000, progress.getMax());
        assertTrue(progress.getProgress() >= 2000);

        // The play button toggles: a pause sends "music pause" and shows the play icon, and a
        // second click reverses both.
        view(R.id.play).performClick();
        idle();
        assertEquals("music pause", lastCommand());
        assertEquals(R.drawable.play, playIcon());
        view(R.id.play).performClick();
        idle();
        assertEquals("music play", lastCommand());
        assertEquals(R.drawable.pasue, playIcon());
    }

    @Test
    public void usbOnlyOpensTheUsbScreenAndPlaysATrack() {
        start();
        box().card = false;
        connect();
        tapRing(1);
        assertTrue(boxLog().contains("setMode 2"));
        assertTrue(screen() instanceof UpanMusicFragment);
        assertEquals(7, list().getCount());
        clickRow(list(), 0);
        assertEquals("music select 1", lastCommand());
        assertEquals("USB Song 1", text(R.id.music_name));
        // Opening a USB track saves the box's address under UpanDeviceAddress, a key apart from
        // the card list's DeviceAddress.
        assertEquals(box().address, savedAddress("UpanDeviceAddress"));
    }

    @Test
    public void withNeitherCardNorUsbTheTapToastsNocard() {
        start();
        box().card = false;
        box().usb = false;
        connect();
        tapRing(1);
        // With no medium the tap only toasts and the app stays on the home screen.
        assertEquals(activity.getString(R.string.nocard), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof Mainframes);
    }

    @Test
    public void withBothTheDialogChoosesAndEachListKeepsItsOwnCache() {
        start();
        connect();
        // Both media are present, so the tap opens the choice dialog instead of a screen.
        choose(R.id.positiveButton);
        idle();
        assertTrue(screen() instanceof TFMusicFraegment);
        assertEquals(12, list().getCount());
        back();

        choose(R.id.negativeButton);
        idle();
        assertTrue(screen() instanceof UpanMusicFragment);
        assertEquals("USB Song 1", row(0));
        // Titles read from the databases show each list in its own file: upan.db holds the 7 USB
        // tracks while cardmusic.db still holds the 12 card tracks.
        assertEquals("USB Song 7", titles("upan.db", "upan").get(6));
        List<String> card = titles("cardmusic.db", "cardmusic");
        assertEquals(12, card.size());
        assertEquals("Card Song 1", card.get(0));
    }

    /** A second box with as many card tracks: its USB list is cached, then its card list is read from it. */
    @Test
    public void aSecondBoxsUsbCacheDoesNotMakeTheFirstBoxsCardCacheItsOwn() {
        start();
        connect();
        choose(R.id.positiveButton);
        idle();
        back();
        box().disconnect(box().getConnectedDevice());
        idle();

        // A new address and renamed card tracks keep the card count at 12, so only the address
        // tells the two boxes' card lists apart.
        box().address = "66:77:88:99:AA:BB";
        box().mode = 0;
        for (int i = 0; i < box().cardTracks.size(); i++) {
            box().cardTracks.get(i).name = "Second Box Card " + (i + 1);
        }
        // bond() replaces the adapter's only bonded device, so the Bluetooth list now offers the
        // second box.
        bond(box().address, "Second Box");
        connect();
        // Opening the USB list first stores the second box's USB list and address before its card
        // list is asked for.
        choose(R.id.negativeButton);
        idle();
        assertTrue(screen() instanceof UpanMusicFragment);
        back();
        choose(R.id.positiveButton);
        idle();
        assertTrue(screen() instanceof TFMusicFraegment);
        // The card list shows the second box's names, so the first box's cached card list was not
        // reused despite the equal count.
        assertEquals("Second Box Card 1", row(0));
        clickRow(list(), 0);
        assertEquals("Second Box Card 1", text(R.id.music_name));
    }

    @Test
    public void theListLoadsInBatchesOfFiveThenComesFromTheCacheUntilTheCountChanges() {
        start();
        connect();
        // Card chosen in the dialog; the box's mode report opens the screen, which loads the list.
        choose(R.id.positiveButton);
        List<String> counts = new ArrayList<String>();
        for (String m : progressMessages()) {
            if (m.startsWith("Tracks: ")) {
                // Keeps each message up to its last newline, dropping the final line, so only the
                // "Tracks" and "Loaded" lines are compared.
                counts.add(m.substring(0, m.lastIndexOf('\n')));
            }
        }
        // With 12 tracks in batches of five the loaded count goes 5, 10, 12; the last batch holds
        // the remaining two.
        assertEquals(Arrays.asList("Tracks: 12\nLoaded: 5", "Tracks: 12\nLoaded: 10",
                "Tracks: 12\nLoaded: 12"), counts);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(12, list().getCount());
        assertEquals(12, titles("cardmusic.db", "cardmusic").size());
        // A full load stores the box's address under DeviceAddress, next to the 12 titles now in
        // cardmusic.db.
        assertEquals(box().address, savedAddress("DeviceAddress"));

        // Same box, same count: the saved list is shown, not fetched again.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                activity.getDatabasePath("cardmusic.db").getPath(), null, 0);
        // Changing the first cached title marks the cache: if the list were fetched again, row 0
        // would read "Card Song 1", not "Saved Song".
        db.execSQL("update cardmusic set title = ? where indexstr = 1", new Object[] {"Saved Song"});
        db.close();
        back();
        choose(R.id.positiveButton);
        idle();
        assertTrue(screen() instanceof TFMusicFraegment);
        assertEquals(12, list().getCount());
        assertEquals("Saved Song", row(0));

        // The box's count differs: the list is fetched again.
        Box.Track extra = new Box.Track();
        extra.name = "Card Song 13";
        extra.artist = "Card Artist 1";
        extra.seconds = 100;
        // The box now reports 13 tracks against 12 cached, so the next open fetches again and
        // "Saved Song" is overwritten.
        box().cardTracks.add(extra);
        back();
        choose(R.id.positiveButton);
        idle();
        assertEquals(13, list().getCount());
        assertEquals("Card Song 1", row(0));
        assertEquals(13, titles("cardmusic.db", "cardmusic").size());
    }

    @Test
    public void theVolumePopupSendsTheVolume() {
        start();
        box().usb = false;
        connect();
        tapRing(1);
        // On this screen the play_mode image opens the volume popup.
        view(R.id.play_mode_imageView).performClick();
        idle();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        SeekBar volume = (SeekBar) pop.getContentView().findViewById(R.id.pop_sound_seekbar);
        // The popup's bar runs from 0 to 14 and starts at the box's volume, 8.
        assertEquals(14, volume.getMax());
        assertEquals(8, volume.getProgress());
        // A touch at the bar's right end moves it to its maximum and sends that to the box.
        touch(volume, volume.getWidth() - 1, volume.getHeight() / 2f);
        assertEquals("setVolume 14", lastCommand());
    }

    /** The box's volume changes while the volume popup is closed, and again once it shows again. */
    @Test
    public void theReopenedVolumePopupFollowsTheBox() {
        start();
        box().usb = false;
        connect();
        tapRing(1);
        view(R.id.play_mode_imageView).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup is closed before the volume changes, so the new value must be picked up when
        // it shows again.
        pop.dismiss();
        MainActivity.mBluzManager.setVolume(3);
        idle();
        view(R.id.play_mode_imageView).performClick();
        SeekBar volume = (SeekBar) pop.getContentView().findViewById(R.id.pop_sound_seekbar);
        assertEquals(3, volume.getProgress());
        // While it shows, later volume reports keep moving the bar.
        MainActivity.mBluzManager.setVolume(5);
        idle();
        assertEquals(5, volume.getProgress());
    }

    private void pressBack() {
        // Sends back as a key press to the activity, unlike back(), which clicks the screen's own
        // button and expects to land home.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The box's mode reports stack the USB screen on the card screen and a card screen on that; back returns. */
    @Test
    public void aScreenUnderAnotherStopsItsClockAndComesBackWithItsList() {
        start();
        connect();
        choose(R.id.positiveButton);
        idle();
        // Playing the first card track starts this screen's clock; its time view is kept to be
        // checked after the screen is covered.
        clickRow(list(), 0);
        TextView cardTime = (TextView) view(R.id.card_play_current_Text);
        // The mode 2 report stacks the USB screen over the card screen, and the mode 1 report
        // below stacks a new card screen over that.
        MainActivity.mBluzManager.setMode(2);
        idle();
        clickRow(list(), 0);
        TextView usbTime = (TextView) view(R.id.card_play_current_Text);
        MainActivity.mBluzManager.setMode(1);
        idle();
        idleFor(2000);
        // Both kept clocks still read 00:00 after 2000 ms under other screens, so a covered screen
        // does not advance its time.
        assertEquals("00:00", cardTime.getText().toString());
        assertEquals("00:00", usbTime.getText().toString());

        pressBack();
        // Each back press uncovers the screen below, which shows its own list again: 7 USB rows,
        // then 12 card rows.
        assertTrue(screen() instanceof UpanMusicFragment);
        assertEquals(7, list().getCount());
        pressBack();
        assertTrue(screen() instanceof TFMusicFraegment);
        assertEquals(12, list().getCount());
        idleFor(300);
        // 300 ms after the card screen returns its clock reads 00:02, not the 00:00 it held while
        // covered.
        assertEquals("00:02", text(R.id.card_play_current_Text));
    }

    private ToggleButton eqSwitch(ListView rows, int position) {
        // getChildAt counts laid-out rows, so the index equals the adapter position only while the
        // list is scrolled to its top.
        return (ToggleButton) rows.getChildAt(position).findViewById(R.id.state_toggleButton);
    }

    private ListView openEq() {
        view(R.id.seetin_eq).performClick();
        idle();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The EQ list lives in the latest popup window, not among the activity's views.
        return (ListView) pop.getContentView().findViewById(R.id.myeqset_list);
    }

    /** In NATIVE graphics the popup is measured and laid out as on a phone, here with the largest font. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theEqMasterSwitchGatesTheOthersAndTheMaskFollowsTheSwitchesOn() {
        RuntimeEnvironment.setFontScale(2f);
        start();
        box().usb = false;
        connect();
        tapRing(1);
        ListView rows = openEq();
        // Even at double font size the default screen lays out all seven EQ rows.
        assertEquals(7, rows.getChildCount());

        // Row 0 is the master switch; turning it on with no effect on sends a mask of 0.
        eqSwitch(rows, 0).performClick();
        assertEquals("setDAEEQMode 0", lastCommand());
        eqSwitch(rows, 1).performClick();
        assertEquals("setDAEEQMode 1", lastCommand());
        eqSwitch(rows, 4).performClick();
        // Worked: row 1 gives 1, adding row 4 gives 33 (1 + 32) and adding row 6 gives 161 (33 +
        // 128); each switch adds its own value to the mask.
        assertEquals("setDAEEQMode 33", lastCommand());
        eqSwitch(rows, 6).performClick();
        assertEquals("setDAEEQMode 161", lastCommand());

        // Turning the master off disables rows 1 to 6; turning it back on enables them and resends
        // the same mask, 161.
        eqSwitch(rows, 0).performClick();
        for (int i = 1; i < 7; i++) {
            assertFalse(eqSwitch(rows, i).isEnabled());
        }
        eqSwitch(rows, 0).performClick();
        assertTrue(eqSwitch(rows, 2).isEnabled());
        assertEquals("setDAEEQMode 161", lastCommand());

        SharedPreferences state = activity.getSharedPreferences("toggleState", 0);
        boolean[] on = {true, true, false, false, true, false, true};
        // The switch states are stored as eq0 to eq6 in "toggleState": on for rows 0, 1, 4 and 6.
        for (int i = 0; i < 7; i++) {
            assertEquals("eq" + i, on[i], state.getBoolean("eq" + i, false));
        }
        rows = openEq();
        // A reopened popup restores each switch from those preferences, and turning on row 2 adds
        // 2, giving 163.
        assertTrue(eqSwitch(rows, 4).getToggleState());
        assertFalse(eqSwitch(rows, 5).getToggleState());
        eqSwitch(rows, 2).performClick();
        assertEquals("setDAEEQMode 163", lastCommand());
    }

    /** A small phone at the largest font: the EQ list lays out six of its seven rows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp-h480dp")
    public void theEqMasterSwitchWorksWithARowNotLaidOutAndOffTurnsEveryEffectOff() {
        RuntimeEnvironment.setFontScale(2f);
        start();
        connect();
        choose(R.id.positiveButton);
        idle();
        ListView rows = openEq();
        // Only six rows are laid out, so the seventh row has no view when the master is turned off
        // below.
        assertEquals(6, rows.getChildCount());
        eqSwitch(rows, 0).performClick();
        eqSwitch(rows, 1).performClick();
        assertEquals("setDAEEQMode 1", lastCommand());
        eqSwitch(rows, 0).performClick();
        // Turning the master off sends 0 even though row 1 is still on.
        assertEquals("setDAEEQMode 0", lastCommand());
        // Scrolling brings the seventh row into view, created after the master went off.
        rows.setSelection(6);
        idle();
        // The last laid-out child after the scroll is the seventh row, and it comes up disabled
        // like the others.
        assertFalse(eqSwitch(rows, rows.getChildCount() - 1).isEnabled());
        back();

        choose(R.id.negativeButton);
        idle();
        // The USB screen's EQ popup uses the same stored states: turning the master on resends 1
        // from row 1, and turning it off sends 0.
        rows = openEq();
        eqSwitch(rows, 0).performClick();
        assertEquals("setDAEEQMode 1", lastCommand());
        eqSwitch(rows, 0).performClick();
        assertEquals("setDAEEQMode 0", lastCommand());
    }

    /** The box goes away while the EQ popup is open; a switch left showing would reach no manager. */
    @Test
    public void theEqPopupClosesWithItsScreenWhenTheBoxDisconnects() {
        start();
        box().usb = false;
        connect();
        tapRing(1);
        openEq();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Disconnecting while the popup shows sends the app back to the home screen.
        box().disconnect(box().getConnectedDevice());
        idle();
        assertTrue(screen() instanceof Mainframes);
        // The popup closes together with its screen.
        assertFalse(pop.isShowing());
    }

    @Test
    public void withoutABoxThePlayButtonShowsLinkError() {
        start();
        // Without a box the ring refuses entry 1 with the no_link_error toast.
        tapRing(1);
        assertEquals(activity.getString(R.string.no_link_error), ShadowToast.getTextOfLatestToast());
        // The card screen is put in place through a fragment transaction, since the ring does not
        // open it without a box.
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new TFMusicFraegment()).commit();
        idle();
        view(R.id.play).performClick();
        // Its play button then toasts link_error, a different message from the ring's.
        assertEquals(activity.getString(R.string.link_error), ShadowToast.getTextOfLatestToast());
    }
}
