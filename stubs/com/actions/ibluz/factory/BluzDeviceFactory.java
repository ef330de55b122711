/*
 * Stand-in for the speaker box's SDK (com.actions.ibluz), written from the app's calls; not the
 * vendor's code. Hands out the connector, which here is the simulated Box.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class BluzDeviceFactory {

    /** Null when the phone has no Bluetooth adapter, else a connector to the simulated box. */
    public static IBluzDevice getDevice(Context context) {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return null;
        }
        return Box.load();
    }
}
