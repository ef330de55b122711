/*
 * Checks the Bluetooth list screen with Robolectric's shadow BluetoothAdapter: which bonded
 * devices are listed, what tapping or long-pressing a row sends to the box, and what happens when
 * Bluetooth is off and the user refuses to turn it on. Rows are read by building each one through
 * the adapter's getView rather than from the ListView's children, and connection attempts are
 * counted from the box log.
 */
package com.qh.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qh.bluetoothbox.fragment.BlueToothFragment;
import com.qh.bluetoothbox.fragment.Mainframes;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The Bluetooth screen (ring entry 0). */
public class BluetoothScreenTest extends Harness {

    private static final String OTHER = "AA:BB:CC:DD:EE:01";

    /** Starts the app with the box, a named speaker that is not the box and a nameless device bonded. */
    private void startWithOtherDevices() {
        start();
        // The device already bonded before the change is taken as the box; the new bonded set
        // keeps it and adds the named speaker and a device with no name.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice(OTHER);
        shadowOf(other).setName("Other Speaker");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
                adapter.getBondedDevices().iterator().next(), other, adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"))));
    }

    private ListView list() {
        return (ListView) view(R.id.fragment_bluetooth_list);
    }

    /** Each row as the user reads it: "name: state". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes every row freshly inflated, so the result does not depend
            // on which rows are on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.bluetooth_list_item_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.bluetooth_list_item_state)).getText());
        }
        return rows;
    }

    private int row(String name) {
        List<String> rows = rows(list());
        for (int i = 0; i < rows.size(); i++) {
            // Matching the name plus ":" keeps one name from matching a longer one that starts
            // with it.
            if (rows.get(i).startsWith(name + ":")) {
                return i;
            }
        }
        throw new AssertionError(name + " not in " + rows);
    }

    /**
     * Calls the long-click listener directly with a freshly built row and the position as id, then
     * idles so posted work finishes.
     */
    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
                position, position);
        idle();
    }

    /**
     * Reads the message from the txt_msg view of the latest dialog, the field the app's own
     * AlertDialog fills.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString();
    }

    /**
     * Counts only exact "connect <address>" lines.
     */
    private int connects(String address) {
        int n = 0;
        for (String line : boxLog()) {
            n += line.equals("connect " + address) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void discoveryListsNamedDevicesAndTappingTheBoxConnects() {
        startWithOtherDevices();
        tapRing(0);
        String off = activity.getString(R.string.a2dp_deconnection);
        // Compared as sets because the bonded set gives no order; the nameless device is not
        // listed, and both rows start as a2dp_deconnection.
        assertEquals(new HashSet<String>(Arrays.asList("Speaker Box: " + off, "Other Speaker: " + off)),
                new HashSet<String>(rows(list())));
        assertEquals(activity.getString(R.string.finish), ShadowToast.getTextOfLatestToast());

        // A single connect to the box moves to Mainframes and sets the static manager.
        clickRow(list(), row("Speaker Box"));
        assertEquals(1, connects("00:11:22:33:44:55"));
        assertTrue(screen() instanceof Mainframes);
        assertNotNull(MainActivity.mBluzManager);
    }

    @Test
    public void aDeviceThatIsNotTheBoxIsRetriedFiveTimesThenSettingsAreOffered() {
        startWithOtherDevices();
        tapRing(0);
        clickRow(list(), row("Other Speaker"));
        // One first attempt plus five retries, after which a failure toast and a dialog offering
        // settings appear, and the screen stays put.
        assertEquals(1 + 5, connects(OTHER));
        assertEquals(activity.getString(R.string.connection_connect_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.action_settings), dialogMessage());
        assertTrue(screen() instanceof BlueToothFragment);
        assertNull(MainActivity.mBluzManager);
    }

    @Test
    public void longPressOnlyOnTheConnectedRowDisconnects() {
        startWithOtherDevices();
        tapRing(0);
        // Connect, then reopen the list so its rows show the new state.
        clickRow(list(), row("Speaker Box"));
        tapRing(0);
        ListView list = list();
        longPress(list, row("Other Speaker"));
        // A long press on a row that is not connected shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        int box = row("Speaker Box");
        assertEquals("Speaker Box: " + activity.getString(R.string.spp_connectioned), rows(list).get(box));
        longPress(list, box);
        assertEquals(activity.getString(R.string.sure_text), dialogMessage());
        // Confirming sends "disconnect", relabels the row spp_deconnection, clears the static
        // manager and leaves Mainframes on screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        idle();
        assertTrue(boxLog().contains("disconnect"));
        assertEquals("Speaker Box: " + activity.getString(R.string.spp_deconnection), rows(list).get(box));
        assertNull(MainActivity.mBluzManager);
        assertTrue(screen() instanceof Mainframes);
    }

    @Test
    public void withBluetoothOffRefreshAsksToEnableItAndRefusalsWarnThenFinish() {
        start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tapRing(0);
        // Opening the screen with Bluetooth off already asks once; this discards that request so
        // the next one read is the refresh's.
        shadowOf(activity).getNextStartedActivityForResult(); // the ask on opening
        view(R.id.fragment_refresh_bluetooth).performClick();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

        controller.pause(); // the system's ask covers the app until it is answered
        // A first refusal shows a warning instead of asking again or finishing, and its positive
        // button opens the system Bluetooth settings.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.blue_open_warning), dialogMessage());
        assertFalse(activity.isFinishing());
        warning.findViewById(R.id.btn_pos).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        view(R.id.fragment_refresh_bluetooth).performClick();
        ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A second refusal finishes the activity.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
