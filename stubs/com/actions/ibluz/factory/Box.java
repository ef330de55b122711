/*
 * Stand-in for the speaker box's SDK (com.actions.ibluz), written from the app's calls; not the
 * vendor's code. A plain stand-in for the device: one simulated box, read from a JSON file (system
 * property "ibluz.box", default stubs/box.json), that is also the connector BluzDeviceFactory hands
 * out. Discovery reports the phone's bonded devices; only the box's own address connects. Every
 * callback is posted on the main looper, and every command that reaches the box is logged under
 * the tag "BluzBox".
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.actions.ibluz.manager.BluzManagerData.AlarmEntry;
import com.actions.ibluz.manager.BluzManagerData.RadioEntry;
import com.actions.ibluz.manager.BluzManagerData.RingEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Box implements IBluzDevice {

    public static final String TAG = "BluzBox";

    /** A track on the box's card or USB drive. */
    public static class Track {
        public String name, artist;
        public int seconds;
    }

    public String name, address;
    public int machineType, noRadio, battery, volume, mode, channel;
    public boolean card, usb, linein, radioMuted;
    public final List<Track> cardTracks = new ArrayList<Track>(), usbTracks = new ArrayList<Track>();
    /** Stations the scan finds, and the stations the box has stored. */
    public final List<RadioEntry> receivable = new ArrayList<RadioEntry>(), stations = new ArrayList<RadioEntry>();
    public final List<AlarmEntry> alarms = new ArrayList<AlarmEntry>();
    public final List<RingEntry> rings = new ArrayList<RingEntry>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnConnectionListener connectionListener;
    private OnDiscoveryListener discoveryListener;
    private BluetoothDevice connected;

    public static Box load() {
        String path = System.getProperty("ibluz.box", "stubs/box.json");
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
            Box box = new Box();
            box.name = o.getString("name");
            box.address = o.getString("address");
            box.machineType = o.getInt("machineType");
            box.noRadio = o.getInt("noRadio");
            box.battery = o.getInt("battery");
            box.volume = o.getInt("volume");
            box.mode = o.getInt("mode");
            box.channel = o.getInt("channel");
            box.card = o.getBoolean("card");
            box.usb = o.getBoolean("usb");
            box.linein = o.getBoolean("linein");
            readTracks(o.getJSONArray("cardTracks"), box.cardTracks);
            readTracks(o.getJSONArray("usbTracks"), box.usbTracks);
            readStations(o.getJSONArray("receivable"), box.receivable);
            readStations(o.getJSONArray("stations"), box.stations);
            JSONArray a = o.getJSONArray("alarms");
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                AlarmEntry e = new AlarmEntry();
                e.index = j.getInt("index");
                e.hour = j.getInt("hour");
                e.minute = j.getInt("minute");
                e.ringId = j.getInt("ringId");
                e.ringType = j.getInt("ringType");
                e.state = j.getBoolean("state");
                e.title = j.getString("title");
                JSONArray days = j.getJSONArray("repeat");
                e.repeat = new boolean[7];
                for (int d = 0; d < 7; d++) {
                    e.repeat[d] = days.getBoolean(d);
                }
                box.alarms.add(e);
            }
            JSONArray r = o.getJSONArray("rings");
            for (int i = 0; i < r.length(); i++) {
                RingEntry e = new RingEntry();
                e.id = r.getJSONObject(i).getInt("id");
                e.source = r.getJSONObject(i).getInt("source");
                box.rings.add(e);
            }
            return box;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the simulated box from " + path, e);
        }
    }

    private static void readTracks(JSONArray a, List<Track> into) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            Track t = new Track();
            t.name = a.getJSONObject(i).getString("name");
            t.artist = a.getJSONObject(i).getString("artist");
            t.seconds = a.getJSONObject(i).getInt("seconds");
            into.add(t);
        }
    }

    private static void readStations(JSONArray a, List<RadioEntry> into) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            RadioEntry e = new RadioEntry();
            e.channel = a.getJSONObject(i).getInt("channel");
            e.name = a.getJSONObject(i).getString("name");
            into.add(e);
        }
    }

    @Override
    public void setOnConnectionListener(OnConnectionListener listener) {
        connectionListener = listener;
    }

    @Override
    public void setOnDiscoveryListener(OnDiscoveryListener listener) {
        discoveryListener = listener;
    }

    @Override
    public boolean isEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    @Override
    public boolean enable() {
        return BluetoothAdapter.getDefaultAdapter().enable();
    }

    @Override
    public void startDiscovery() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (discoveryListener == null) {
                    return;
                }
                discoveryListener.onDiscoveryStarted();
                for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                    discoveryListener.onFound(device);
                }
                discoveryListener.onDiscoveryFinished();
            }
        });
    }

    @Override
    public void connect(final BluetoothDevice device) {
        Log.i(TAG, "connect " + device.getAddress());
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean isBox = device.getAddress().equals(address);
                if (isBox) {
                    connected = device;
                }
                if (discoveryListener != null) {
                    discoveryListener.onConnectionStateChanged(device, isBox ? 11 : 4);
                }
                if (isBox && connectionListener != null) {
                    connectionListener.onConnected(device);
                }
            }
        });
    }

    @Override
    public void retry(BluetoothDevice device) {
        connect(device);
    }

    @Override
    public void disconnect(final BluetoothDevice device) {
        Log.i(TAG, "disconnect");
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = null;
                if (discoveryListener != null) {
                    discoveryListener.onConnectionStateChanged(device, 13);
                }
                if (connectionListener != null) {
                    connectionListener.onDisconnected(device);
                }
            }
        });
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return connected;
    }

    @Override
    public BluetoothDevice getConnectedA2dpDevice() {
        return connected;
    }

    @Override
    public void release() {
        Log.i(TAG, "release connector");
        handler.removeCallbacksAndMessages(null);
        connectionListener = null;
        discoveryListener = null;
        connected = null;
    }
}
