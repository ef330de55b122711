/*
 * Checks how MainActivity starts and how it handles the back key: the eight-entry home ring with a
 * translucent status bar, the cannot-dialog instead of the ring when the phone lacks Bluetooth,
 * the start-up music scan that runs only with both permissions granted, and back pressed on a
 * screen and on the ring. Tests that vary the start conditions build MainActivity through
 * Robolectric themselves instead of using start().
 */
package com.qh.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.qh.bluetoothbox.fragment.BlueToothFragment;
import com.qh.bluetoothbox.fragment.Mainframes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The start and the back key. */
public class StartTest extends Harness {

    /**
     * Granted or denied as a pair, and expected in this order in the request the activity makes.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * A new folder for each test's media files, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startShowsTheHomeRingOfEightEntries() {
        start();
        assertTrue(screen() instanceof Mainframes);
        assertEquals(Arrays.asList("lanya", "tfmusic", "light", "yinpin", "cloud", "alarm", "radio", "yinye"),
                ringIcons());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
    }

    @Test
    public void withoutBluetoothTheCannotDialogShowsInsteadOfTheRing() {
        // Reset to true by Robolectric's resetter after each test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With no adapter, the stub factory hands out no connector, hence the null mBluzConnector
        // below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.cannot), shadowOf(dialog).getMessage().toString());
        assertNull(activity.mBluzConnector);
        assertNull(screen());
        // Its OK button calls System.exit, so it is not pressed.
    }

    /** Music is scanned at start only with both permissions granted; a refused one is asked for again. */
    @Test
    public void theStartScansMusicOnlyWithBothPermissionsGranted() throws Exception {
        LocalMusicTest.mediaStore(folder.getRoot(), new String[]{"Alpha"}, new long[]{2 * LocalMusicTest.MIB});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        start();
        // With both already granted, nothing is requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        synchronized (activity) { // the scan thread holds the activity's lock while it fills the list
            // At most 100 waits of 50 ms, 5 s in all. wait releases the lock so the scan thread
            // can fill the list, and the loop ends as soon as the list is not empty.
            for (int i = 0; i < 100 && activity.musicList.isEmpty(); i++) {
                activity.wait(50);
            }
        }
        assertEquals(1, activity.musicList.size());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        // Denied, with a rationale to show for each, so the next start has to ask again.
        for (String permission : PERMISSIONS) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Half a second gives a scan thread time to run had one started; the empty list shows that
        // none did.
        Thread.sleep(500);
        assertTrue(again.musicList.isEmpty());
        assertEquals(Arrays.asList(PERMISSIONS),
                Arrays.asList(shadowOf(again).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void backOnAScreenReturnsToTheRing() {
        start();
        tapRing(0);
        assertTrue(screen() instanceof BlueToothFragment);
        pressBack();
        assertTrue(screen() instanceof Mainframes);
        // Back on a screen returns to the ring without the warning that back on the ring gives.
        assertFalse(activity.getString(R.string.back).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A second press within 2 s releases everything and calls System.exit, which would end the
     * test process: that branch is not run. The app measures the 2 s on the wall clock.
     */
    @Test
    public void backAtTheRingWarnsAndWarnsAgainAfterTwoSeconds() throws Exception {
        start();
        pressBack();
        assertEquals(activity.getString(R.string.back), ShadowToast.getTextOfLatestToast());
        waitForRingUpdate(); // 3 s pass
        // More than 2 s after the first press, a second press only warns again, giving two toasts
        // in all.
        pressBack();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.back), ShadowToast.getTextOfLatestToast());
        // The activity is not finishing and still holds the connector, which shows the exit branch
        // did not run.
        assertFalse(activity.isFinishing());
        assertNotNull(activity.mBluzConnector);
    }

    private void pressBack() {
        // Down then up, as a real key press sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
