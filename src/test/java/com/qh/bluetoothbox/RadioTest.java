/*
 * Drives the radio screen against the simulated speaker box and checks three things together: the
 * commands the box logs, the station rows with their highlight, and the stations saved in the
 * app's myradio.db. Before each test, RadioFragment's private statics are reset by reflection.
 * Most tests then connect the box and open the radio through ring entry 6. The helpers read rows
 * through the list's adapter, query the database directly and move seek bars with synthetic touch
 * events.
 */
package com.qh.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actions.ibluz.factory.Box;
import com.qh.bluetoothbox.fragment.Mainframes;
import com.qh.bluetoothbox.fragment.RadioFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Radio (ring entry 6). */
public class RadioTest extends Harness {

    /**
     * The simulated box, kept so tests can change what it reports.
     */
    private Box box;

    /** RadioFragment's private statics, as a new process has them (see the report on order). */
    @Before
    public void freshRadioStatics() throws Exception {
        set("isReady", false);
        set("mnuteIndex", 3);
        set("alladapter", null);
    }

    /**
     * getDeclaredField reaches the private field, and the null receiver works only because the
     * field is static; a renamed field throws NoSuchFieldException and fails every test before it
     * runs.
     */
    private static void set(String name, Object value) throws Exception {
        Field f = RadioFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void connectBox() {
        start();
        box = (Box) activity.mBluzConnector;
        connect();
    }

    private ListView list() {
        return (ListView) view(R.id.myradio_addlist);
    }

    /** The frequencies the list shows, and the colour of each. */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // Each row is built through the adapter's getView with no recycled view, so rows outside
        // the visible ListView count too; a lit row reads like "89.7*", a plain one like "98.1".
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            TextView channel = (TextView) list().getAdapter().getView(i, null, list())
                    .findViewById(R.id.music_list_item_author);
            boolean lit = channel.getCurrentTextColor() == activity.getResources().getColor(R.color.muaic_item_select);
            rows.add(channel.getText() + (lit ? "*" : ""));
        }
        return rows;
    }

    /**
     * Opened read-only, straight from the app's database file; channels are in kHz, so 98.1 MHz
     * reads 98100.
     */
    private List<Integer> stored() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("myradio.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select channel from myradio", null);
        List<Integer> channels = new ArrayList<Integer>();
        while (c.moveToNext()) {
            channels.add(c.getInt(0));
        }
        c.close();
        db.close();
        return channels;
    }

    /** A finger pressing the bar's thumb and sliding it to a fraction of its width. */
    private static void drag(SeekBar bar, float fraction) {
        // Starts on the thumb: the left padding plus the track width times progress/max, computed
        // in floating point because of the float cast. With a width of 520, paddings of 10 and
        // progress 10600 of 20500, this is 10 + 500 × 10600 / 20500 ≈ 268.5.
        float from = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * bar.getProgress() / (float) bar.getMax();
        // The target counts the full width, paddings included, so callers check the progress the
        // bar ends on rather than an exact value.
        float to = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, y, 0));
        idle();
    }

    @Test
    public void radioShowsTunesAndControlsTheBox() {
        connectBox();
        tapRing(6);
        SeekBar bar = (SeekBar) view(R.id.radio_SeekBar);
        // The bar spans 87500 to 108000, so max is 108000 - 87500 = 20500, and 98.1 MHz sits at
        // 98100 - 87500 = 10600.
        assertEquals("98.1", ((TextView) view(R.id.radio_show)).getText().toString());
        assertEquals(20500, bar.getMax());
        assertEquals(98100 - 87500, bar.getProgress());
        assertEquals(Arrays.asList("89.7*", "98.1", "103.9"), rows());
        assertEquals(Arrays.asList(89700, 98100, 103900), stored());

        // A small step moves 100 kHz: 98000 goes to the box at once, while the display shows 98.0
        // only after a second of idle time.
        click(R.id.minpre);
        assertEquals("radio select 98000", lastCommand());
        idleFor(1000);
        assertEquals("98.0", ((TextView) view(R.id.radio_show)).getText().toString());
        click(R.id.minnext);
        assertEquals("radio select 98100", lastCommand());

        clickRow(list(), 2);
        assertEquals("radio select 103900", lastCommand());
        assertEquals(Arrays.asList("89.7", "98.1", "103.9*"), rows());

        // A quarter of the width lands below 10600; the command carries 87500 plus whatever
        // progress the bar ended on.
        drag(bar, 0.25f);
        assertEquals("radio select " + (87500 + bar.getProgress()), lastCommand());
        assertTrue(bar.getProgress() < 98100 - 87500);

        // The stub's switchMute flips radioMuted, which starts false, so this tap logs "radio mute
        // true".
        click(R.id.play_stume);
        assertEquals("radio mute true", lastCommand());
        SeekBar volume = (SeekBar) view(R.id.play_SeekBar);
        drag(volume, 0.3f);
        assertEquals("setVolume " + volume.getProgress(), lastCommand());

        // Left muted; back on the radio screen the app undoes the mute.
        click(R.id.back_Button_Image);
        tapRing(6);
        // Only a second switchMute makes the stub log false, so this shows that the app toggled
        // mute again on entry.
        assertTrue(boxLog().contains("radio mute false"));
    }

    @Test
    public void radioNeedsABoxThatHasOne() {
        start();
        tapRing(6);
        assertEquals(activity.getString(R.string.no_link_error), ShadowToast.getTextOfLatestToast());
        ((Box) activity.mBluzConnector).noRadio = 0;
        connect();
        tapRing(6);
        assertTrue(screen() instanceof Mainframes);
        assertFalse(boxLog().contains("setMode 4"));
    }

    @Test
    public void bigStepsGoThroughStoredStationsAndWrap() {
        connectBox();
        tapRing(6);
        // The lit row is the first, 89.7, so previous wraps to the last, 103.9; next then wraps
        // back to 89.7 and moves on to 98.1.
        click(R.id.bigpre);
        assertEquals("radio select 103900", lastCommand());
        assertEquals(Arrays.asList("89.7", "98.1", "103.9*"), rows());
        click(R.id.bignext);
        assertEquals("radio select 89700", lastCommand());
        click(R.id.bignext);
        assertEquals("radio select 98100", lastCommand());
    }

    @Test
    public void scanStoresAndListsTheFoundStationsAndCancelsOnDismiss() {
        start();
        box = (Box) activity.mBluzConnector;
        // Emptied before connect() so that the box reports no stored stations; the scan later
        // refills them from receivable.
        box.stations.clear();
        connect();
        tapRing(6);
        // With nothing stored, a big step sends no radio select, so the last command is still
        // setMode 4.
        click(R.id.bignext);
        assertEquals(activity.getString(R.string.time_success_text_string), ShadowToast.getTextOfLatestToast());
        assertEquals("setMode 4", lastCommand());

        click(R.id.imgRadio_list);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The stub ends a scan 3000 ms after it starts and copies receivable into the stored
        // stations; the toast appends their count, 5.
        idleFor(3000);
        assertEquals(activity.getString(R.string.search_channel_complet) + 5, ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertEquals(Arrays.asList(88100, 91500, 96800, 101700, 105300), stored());
        assertEquals(Arrays.asList("88.1*", "91.5", "96.8", "101.7", "105.3"), rows());

        // The stub logs "radio scan cancelled" only while a scan is pending, so this proves that
        // back on the dialog cancelled a running scan.
        click(R.id.imgRadio_list);
        progress.onBackPressed();
        idle();
        assertEquals("radio scan cancelled", lastCommand());
    }

    @Test
    public void deletePopupRemovesAStationForGood() {
        connectBox();
        tapRing(6);
        list().getChildAt(1).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.delete_button).performClick();
        idle();
        assertFalse(popup.isShowing());
        assertEquals(Arrays.asList(89700, 103900), stored());
        assertEquals(Arrays.asList("89.7*", "103.9"), rows());

        // The box still holds 98.1, because in the stub only a scan changes its stations; even so,
        // re-entering must not list it again.
        click(R.id.back_Button_Image);
        tapRing(6);
        assertEquals(Arrays.asList("89.7*", "103.9"), rows());
    }

    /** The delete popup of a row, as a long press offers it. */
    private void delete(int row) {
        // Rows are counted among the visible children, so after a delete the same index names the
        // next station.
        list().getChildAt(row).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.delete_button).performClick();
        idle();
    }

    @Test
    public void previousAfterTheListShrankBelowThePlayingStationTunesTheLast() {
        connectBox();
        tapRing(6);
        // Tuning row 2 (103.9) and then deleting row 0 twice leaves only 103.9, at position 0; the
        // playing position 2 is now past the end, and previous must still tune 103900.
        clickRow(list(), 2);
        delete(0);
        delete(0);
        click(R.id.bigpre);
        assertEquals("radio select 103900", lastCommand());
    }

    /** The system re-creates a screen with its no-argument constructor, so no radio manager is set. */
    @Test
    public void aRecreatedRadioScreenWithoutAManagerIgnoresMuteAndStationTaps() {
        connectBox();
        tapRing(6);
        click(R.id.back_Button_Image);
        activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, new RadioFragment()).commit();
        idle();
        // Counted after the new screen has settled, so an unchanged size means neither tap sent a
        // command.
        int sent = boxLog().size();
        click(R.id.play_stume);
        clickRow(list(), 1);
        assertEquals(sent, boxLog().size());
    }
}
