/*
 * Drives the alarm screens through the Harness helpers against the simulated Box, whose alarms and
 * rings lists the tests seed and read directly. Tests either seed box.alarms before connect so the
 * list opens already filled, or go through openAlarms. They then check the commands read back
 * through lastCommand and boxLog, the toasts, row and day colours and which fragment is on screen.
 * Since the clock moves with idleFor, expected times come from now() at the moment of each check
 * rather than being fixed.
 */
package com.qh.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.format.Time;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.ibluz.factory.Box;
import com.actions.ibluz.manager.BluzManagerData.AlarmEntry;
import com.qh.bluetoothbox.fragment.AlarmFragment;
import com.qh.bluetoothbox.fragment.AlarmSeetingFragment;
import com.qh.bluetoothbox.fragment.AlarmToTimeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * Alarms (ring entry 5). The box keeps the phone's clock, which under Robolectric moves with
 * idleFor, so idleFor brings an alarm due.
 */
public class AlarmTest extends Harness {

    /**
     * The same Box the app talks to, taken from activity.mBluzConnector after start, so what a
     * test puts in it is what the app reads.
     */
    private Box box;

    /**
     * Seeds nothing, so the box keeps only its own alarm in slot 1; tests needing more alarms
     * repeat these steps with boxAlarm calls before connect.
     */
    private void openAlarms() {
        start();
        box = (Box) activity.mBluzConnector;
        connect();
        tapRing(5);
    }

    private static Time now() {
        Time t = new Time();
        t.setToNow();
        return t;
    }

    /**
     * Zero-pads both parts, so hhmm(7, 5) gives "07:05", matching the picker's text.
     */
    private static String hhmm(int hour, int minute) {
        return String.format("%02d:%02d", hour, minute);
    }

    /** Opens the setting screen, first letting a 59th minute pass: the minute stepper does not carry. */
    private void openAdd() {
        // Without carry, one minute press at 10:59 would give 10:00, an hour earlier than now, so
        // the test first moves the clock to the next hour's minute 0.
        if (now().minute == 59) {
            idleFor(60000);
        }
        click(R.id.tv_addalarm);
    }

    /**
     * Seeded alarms ring at hour 6 on no day, titled "Alarm" with their index.
     */
    private void boxAlarm(int index) {
        AlarmEntry e = new AlarmEntry();
        e.index = index;
        e.hour = 6;
        e.repeat = new boolean[7];
        e.title = "Alarm" + index;
        box.alarms.add(e);
    }

    /**
     * Looks up by slot index, not list position, and fails the test when the box has no such slot.
     */
    private AlarmEntry stored(int index) {
        for (AlarmEntry e : box.alarms) {
            if (e.index == index) {
                return e;
            }
        }
        throw new AssertionError("no alarm " + index + " on the box");
    }

    private ListView list() {
        return (ListView) view(R.id.alarm_list);
    }

    @Test
    public void listTogglesAddsAndDeletesAlarms() {
        start();
        box = (Box) activity.mBluzConnector;
        boxAlarm(3);
        // Reverses the rings so the box's first ring differs from its default order, which proves
        // a new alarm takes rings.get(0) as it stands.
        Collections.reverse(box.rings);
        connect();
        tapRing(5);
        // The first row is the box's own alarm in slot 1, set for 07:30.
        TextView row = (TextView) list().getChildAt(0).findViewById(R.id.alarmtime_text);
        assertEquals("07:30", row.getText().toString());
        int[] days = {R.id.sun, R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri, R.id.sat};
        for (int d = 0; d < 7; d++) {
            int color = ((TextView) list().getChildAt(0).findViewById(days[d])).getCurrentTextColor();
            // Index 0 is Sunday, so only Monday to Friday are drawn black.
            assertEquals("day " + d, d >= 1 && d <= 5, color == Color.BLACK);
        }
        ImageView icon = (ImageView) list().getChildAt(0).findViewById(R.id.open_alarm);
        assertEquals(R.drawable.alarm_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Tapping the icon sends a set command for slot 1 and swaps the drawable to alarm_on.
        icon.performClick();
        assertEquals("alarm set 1 7:30 on=false", lastCommand());
        assertEquals(R.drawable.alarm_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

        openAdd();
        assertTrue(screen() instanceof AlarmSeetingFragment);
        Time t = now();
        // The picker opens on the current hour and minute.
        assertEquals(hhmm(t.hour, t.minute), text(R.id.timepickhour) + ":" + text(R.id.timepickminute));
        click(R.id.tv_mon);
        assertEquals(Color.RED, ((TextView) view(R.id.tv_mon)).getCurrentTextColor());
        // Tapping a day twice turns it back off, shown by white text again.
        click(R.id.tv_sat);
        click(R.id.tv_sat);
        assertEquals(Color.WHITE, ((TextView) view(R.id.tv_sat)).getCurrentTextColor());
        click(R.id.settingsave);
        assertEquals(activity.getString(R.string.time_success), ShadowToast.getTextOfLatestToast());
        // The lowest free slot, the box's first ring and the chosen days.
        assertEquals("alarm set 2 " + t.hour + ":" + t.minute + " on=true", lastCommand());
        // Slot 2 is taken because slot 1 is the box's own and 3 was seeded.
        AlarmEntry added = stored(2);
        assertEquals(box.rings.get(0).id, added.ringId);
        assertEquals(box.rings.get(0).source, added.ringType);
        assertEquals(activity.getString(R.string.alarm) + 2, added.title);
        assertTrue(Arrays.equals(new boolean[] {false, true, false, false, false, false, false}, added.repeat));
        click(R.id.im_back);
        assertTrue(screen() instanceof AlarmFragment);
        // Slots 1, 2 and 3.
        assertEquals(3, list().getAdapter().getCount());

        list().getChildAt(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alarm_del), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the removal finish before the list and the box are counted.
        idle();
        assertEquals("alarm remove 3", lastCommand());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(2, box.alarms.size());
    }

    @Test
    public void steppersWrapWithoutCarry() {
        openAlarms();
        openAdd();
        Time t = now();
        // Each stepper runs a full cycle of 24 or 60 presses and so returns to its start; the last
        // check shows the minute steppers never moved the hour.
        step(R.id.im_pickaddh, R.id.timepickhour, t.hour, 1, 24);
        step(R.id.im_pickminsh, R.id.timepickhour, t.hour, -1, 24);
        step(R.id.im_pickaddm, R.id.timepickminute, t.minute, 1, 60);
        step(R.id.im_pickminsm, R.id.timepickminute, t.minute, -1, 60);
        assertEquals(String.format("%02d", t.hour), text(R.id.timepickhour));
    }

    /** Presses a stepper a whole cycle, checking each value, which passes the wrap once. */
    private void step(int button, int field, int start, int delta, int size) {
        // The double modulo keeps values non-negative: from 23 with +1, i = 1 gives (24 % 24 + 24)
        // % 24 = 0, "00"; from 0 with -1 it gives (-1 % 24 + 24) % 24 = 23.
        for (int i = 1; i <= size; i++) {
            click(button);
            assertEquals(String.format("%02d", ((start + delta * i) % size + size) % size), text(field));
        }
    }

    @Test
    public void aTimeEarlierThanNowIsRefused() {
        openAlarms();
        openAdd();
        // The picker still shows the minute it opened on, which is now a minute in the past.
        idleFor(60000);
        click(R.id.settingsave);
        assertEquals(activity.getString(R.string.time_error), ShadowToast.getTextOfLatestToast());
        assertFalse(lastCommand().startsWith("alarm set"));
        // Only the box's own alarm remains, so nothing was stored.
        assertEquals(1, box.alarms.size());
    }

    @Test
    public void aFifthAlarmIsRefused() {
        start();
        box = (Box) activity.mBluzConnector;
        // With slot 1 the box already holds, these make four alarms, which the add button refuses.
        boxAlarm(2);
        boxAlarm(3);
        boxAlarm(4);
        connect();
        tapRing(5);
        click(R.id.tv_addalarm);
        assertEquals(activity.getString(R.string.cannot_add), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof AlarmFragment);
    }

    @Test
    public void aDueAlarmRingsAndItsScreenTurnsItOff() {
        openAlarms();
        openAdd();
        // One press sets the alarm a minute ahead; openAdd has already moved off minute 59, so no
        // wrap occurs.
        click(R.id.im_pickaddm);
        String set = text(R.id.timepickhour) + ":" + text(R.id.timepickminute);
        click(R.id.settingsave);
        click(R.id.im_back);
        // Moving the clock a minute brings the alarm due, which opens its ringing screen.
        idleFor(60000);
        assertTrue(screen() instanceof AlarmToTimeFragment);
        Time t = now();
        assertEquals(hhmm(t.hour, t.minute), text(R.id.ringtime_text));
        assertEquals(set, text(R.id.ringtime_text));
        // Tapping the ringing picture sends "alarm off" and returns to the list.
        click(R.id.ringtime_Img);
        assertEquals("alarm off", lastCommand());
        assertTrue(screen() instanceof AlarmFragment);
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnDays() {
        start();
        box = (Box) activity.mBluzConnector;
        boxAlarm(3);
        connect();
        tapRing(5);
        // The list hands the first row's view, Mon to Fri black, to the second alarm, which repeats on no day.
        android.view.View row = list().getAdapter().getView(1, list().getAdapter().getView(0, null, list()), list());
        for (int day : new int[] {R.id.sun, R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri, R.id.sat}) {
            // Every day must show the grey of an unset day; a reused row must reset each day's
            // colour, not only the set ones.
            assertEquals(0xFF9E9E9E, ((TextView) row.findViewById(day)).getCurrentTextColor());
        }
    }

    @Test
    public void savingAgainTakesTheNextFreeSlotAndAFullBoxIsRefused() {
        start();
        box = (Box) activity.mBluzConnector;
        boxAlarm(3);
        connect();
        tapRing(5);
        openAdd();
        // Saving twice from one screen: the first save takes slot 2, the second skips the seeded 3
        // and takes 4.
        click(R.id.settingsave);
        assertTrue(lastCommand().startsWith("alarm set 2 "));
        click(R.id.settingsave);
        assertTrue(lastCommand().startsWith("alarm set 4 "));
        assertEquals(4, box.alarms.size());
        // The log length is kept so the refused fifth save can be shown to send nothing.
        int sent = boxLog().size();
        click(R.id.settingsave);
        assertEquals(activity.getString(R.string.cannot_add), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, boxLog().size());
        assertEquals(4, box.alarms.size());
    }

}
