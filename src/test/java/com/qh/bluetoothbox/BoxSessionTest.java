package com.qh.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qh.bluetoothbox.fragment.Mainframes;

import org.junit.Test;

public class BoxSessionTest extends Harness {

    @Test
    public void connectingReturnsHomeAndAsksTheMachineType() throws Exception {
        start();
        connect();
        assertTrue(screen() instanceof Mainframes);
        assertNotNull(MainActivity.mBluzManager);
        assertTrue(activity.checkOk);
        assertEquals(100, activity.machineType);
        assertEquals(80, activity.batteryLevel);
        System.out.println(boxLog());
    }
}
