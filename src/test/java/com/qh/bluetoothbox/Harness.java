package com.qh.bluetoothbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.ibluz.factory.Box;
import com.qh.bluetoothbox.fragment.AlarmFragment;
import com.qh.bluetoothbox.fragment.RadioFragment;
import com.qh.bluetoothbox.fragment.TFMusicFraegment;
import com.qh.bluetoothbox.fragment.UpanMusicFragment;
import com.qh.bluetoothbox.view.RingView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the app as a user does: MainActivity started by Robolectric with the simulated box of
 * stubs/box.json bonded on the phone's Bluetooth adapter, and the screens touched.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    protected MainActivity activity;
    /** Drives the activity's lifecycle, as the system does when another app covers it or ends it. */
    protected ActivityController<MainActivity> controller;

    /** The app keeps state in static fields; a new process starts with these values. */
    @Before
    public void freshProcess() {
        MainActivity.mBluzManager = null;
        MainActivity.play_id = -1;
        MainActivity.mXimaplay_id = -1;
        TFMusicFraegment.currID = -1;
        UpanMusicFragment.currID = -1;
        RadioFragment.mARListEntryList = new ArrayList<com.actions.ibluz.manager.BluzManagerData.RadioEntry>();
        RadioFragment.play_id = 0;
        AlarmFragment.mAlarmManager = null;
        AlarmFragment.mRingEntry = null;
    }

    /** Registers the simulated box as a bonded device of an enabled adapter. */
    static BluetoothDevice bondBox() {
        Box box = Box.load();
        return bond(box.address, box.name);
    }

    /** Makes the device at address, named name, the adapter's one bonded device, and enables the adapter. */
    static BluetoothDevice bond(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(adapter).setEnabled(true);
        return device;
    }

    protected MainActivity start() {
        bondBox();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        deviceClassLoader(activity.getResources());
        idle();
        return activity;
    }

    /**
     * appcompat's TintResources loads framework drawables (a ProgressBar's spinner) through the
     * system class loader, which holds the framework on a phone; under Robolectric the framework
     * lives in the sandbox's loader instead.
     */
    static void deviceClassLoader(Resources resources) {
        try {
            Field loader = Resources.class.getDeclaredField("mClassLoader");
            loader.setAccessible(true);
            loader.set(resources, Resources.class.getClassLoader());
            Field inflater = Resources.class.getDeclaredField("mDrawableInflater");
            inflater.setAccessible(true);
            inflater.set(resources, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, e.g. for the box's delayed answers. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The screen showing in the content frame. */
    protected Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected RingView ring() {
        return (RingView) activity.findViewById(R.id.menu_ring);
    }

    /** Touches a ring entry, 0 at the top and clockwise, as a finger does. */
    protected void tapRing(int position) {
        RingView ring = ring();
        // The ring learns its icons' sizes while drawing, as it does on screen before any touch.
        ring.draw(new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888)));
        double angle = Math.toRadians(position * 45);
        float radius = ring.getWidth() * 0.7f / 2;
        float x = ring.getWidth() / 2 + (float) (radius * Math.sin(angle));
        float y = ring.getHeight() / 2 - (float) (radius * Math.cos(angle));
        touch(ring, x, y);
    }

    /** A finger's press and lift at (x, y) in the view. */
    protected static void touch(View v, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The simulated box, whose state a test may set. */
    protected Box box() {
        return (Box) activity.mBluzConnector;
    }

    /** Clicks a list row as a tap does. */
    protected static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Connects the box from the Bluetooth screen (ring entry 0); the app returns home. */
    protected void connect() {
        tapRing(0);
        ListView devices = (ListView) activity.findViewById(R.id.fragment_bluetooth_list);
        clickRow(devices, 0);
        idle();
    }

    /** Waits for the home ring's checker thread, which looks at the box's reply once a second. */
    protected void waitForRingUpdate() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /** The last command that reached the box. */
    protected static String lastCommand() {
        List<String> log = boxLog();
        return log.get(log.size() - 1);
    }

    /** What reached the box, in order. */
    protected static List<String> boxLog() {
        List<String> log = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Box.TAG)) {
            log.add(item.msg);
        }
        return log;
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    /** The icons the home ring draws, from the top clockwise (drawable names, as drawn on a bitmap). */
    protected List<String> ringIcons() {
        RingView ring = ring();
        Bitmap bitmap = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(bitmap));
        List<String> icons = new ArrayList<String>();
        Matcher m = Pattern.compile("drawable/(\\w+) at").matcher(shadowOf(bitmap).getDescription());
        while (m.find()) {
            icons.add(m.group(1));
        }
        return icons.subList(1, icons.size()); // the first is the centre image
    }
}
