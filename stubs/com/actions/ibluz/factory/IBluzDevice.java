/*
 * Stand-in for the speaker box's SDK (com.actions.ibluz), written from the app's calls; not the
 * vendor's code. The connector to a box: discovery, connection and their listeners.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

public interface IBluzDevice {

    interface OnConnectionListener {
        void onConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }

    /** States as BlueDeviceSate reads them: 1-4 A2DP, 11-14 the data link, 5 pairing. */
    interface OnDiscoveryListener {
        void onDiscoveryStarted();

        void onFound(BluetoothDevice device);

        void onDiscoveryFinished();

        void onConnectionStateChanged(BluetoothDevice device, int state);
    }

    void setOnConnectionListener(OnConnectionListener listener);

    void setOnDiscoveryListener(OnDiscoveryListener listener);

    boolean isEnabled();

    boolean enable();

    void startDiscovery();

    void connect(BluetoothDevice device);

    void retry(BluetoothDevice device);

    void disconnect(BluetoothDevice device);

    BluetoothDevice getConnectedDevice();

    BluetoothDevice getConnectedA2dpDevice();

    void release();
}
