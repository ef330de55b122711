/*
 * Checks the box session end to end through Harness. Each test starts MainActivity with the
 * simulated box bonded and connects it from the ring's Bluetooth entry. It then drives the box
 * object or the manager and reads the result off the ring, the open screen or the activity's
 * fields. Box fields set before connect() decide what the app learns on linking, while reports
 * sent after it show how live changes reach the screens.
 */
package com.qh.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.SeekBar;

import com.actions.ibluz.manager.BoxReports;
import com.qh.bluetoothbox.fragment.Mainframes;
import com.qh.bluetoothbox.fragment.RadioFragment;

import org.junit.Test;

import java.util.List;

/** The box session (connection, custom command (3,138), global reports, disconnect). */
public class BoxSessionTest extends Harness {

    /** Light greyed for machine types 102-104, radio greyed when noRadio is 0; each case on a new link. */
    @Test
    public void theRingGreysTheLightForTypes102To104AndTheRadioWithoutOne() throws Exception {
        start();
        // Each pair is {machineType, noRadio}; expected holds, at the same index, the icon names
        // for ring positions 2 (light) and 6 (radio), e.g. {102, 1} greys the light and keeps the
        // radio.
        int[][] cases = {{101, 0}, {102, 1}, {104, 0}, {105, 1}};
        String[][] expected = {{"light", "disradio"}, {"dislight", "radio"}, {"dislight", "disradio"},
                {"light", "radio"}};
        for (int i = 0; i < cases.length; i++) {
            box().machineType = cases[i][0];
            box().noRadio = cases[i][1];
            connect();
            // The custom command is logged on every connect, so this check holds for each case,
            // not only the first.
            assertTrue(boxLog().contains("sendCustomCommand 3,138 arg1=0 arg2=0"));
            waitForRingUpdate();
            List<String> icons = ringIcons();
            String where = "type " + cases[i][0] + " noRadio " + cases[i][1];
            assertEquals(where, expected[i][0], icons.get(2));
            assertEquals(where, expected[i][1], icons.get(6));
            // Ending the link here makes the next connect() a new one, so the next case's type and
            // noRadio are read afresh.
            box().disconnect(box().getConnectedDevice());
            idle();
        }
    }

    @Test
    public void batteryAndVolumeReportsReachTheOpenScreen() {
        start();
        connect();
        // Ring position 6 opens RadioFragment, whose battery icon and volume bar show the box's
        // values at link time.
        tapRing(6);
        assertTrue(screen() instanceof RadioFragment);
        ImageView battery = (ImageView) view(R.id.battery);
        assertEquals(80, battery.getDrawable().getLevel());
        SeekBar volume = (SeekBar) view(R.id.play_SeekBar);
        assertEquals(8, volume.getProgress());
        MainActivity.mBluzManager.setVolume(5);
        idle();
        assertEquals(5, volume.getProgress());
        box().battery = 30;
        // Setting the field alone changes nothing on screen; the global report is what pushes the
        // new battery value to the app.
        BoxReports.global(MainActivity.mBluzManager);
        idle();
        assertEquals(30, battery.getDrawable().getLevel());
    }

    @Test
    public void aDisconnectEmptiesTheBackStackAndResetsTheBoxValues() throws Exception {
        start();
        box().machineType = 104;
        box().noRadio = 0;
        box().mode = 1;
        connect();
        MainActivity.mBluzManager.setMode(2);
        idle();
        // Mode 1 at connect and the mode 2 report each put a screen on the back stack, giving two
        // entries.
        assertEquals(2, activity.getFragmentManager().getBackStackEntryCount());
        assertTrue(activity.checkOk);

        box().disconnect(box().getConnectedDevice());
        idle();
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertTrue(screen() instanceof Mainframes);
        assertEquals(0, activity.batteryLevel);
        assertEquals(0, activity.machineType);
        // After a disconnect noRadio goes back to 1, not 0, while machineType and batteryLevel
        // return to 0.
        assertEquals(1, activity.noRadio);
        assertFalse(activity.checkOk);
    }
}
