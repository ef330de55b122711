/*
 * Pairs a Bluetooth device with an integer connection state and a Context, and turns a state code
 * into a display string from the app's resources. getStateString reads the state of the object
 * passed in, but it looks up the text through this instance's Context. So it must be called on an
 * instance built with the three-argument constructor, which is the only one that sets the Context.
 */
package com.qh.bluetoothbox;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BlueDeviceSate  {

	private BluetoothDevice device;
	private int state;
	private Context mContext;
	public BlueDeviceSate() {
		super();
	}

	public BlueDeviceSate(BluetoothDevice device, int state, Context mContext) {
		super();
		this.device = device;
		this.state = state;
		this.mContext = mContext;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Codes 1 to 4 pick the a2dp_ strings and 11 to 14 the spp_ strings, in the same order. Code 5
	 * picks blue_pair. Any other value, including the default 0, falls to content_state_none; for
	 * example, state 12 gives spp_connectioning.
	 */
	public String getStateString(BlueDeviceSate device) {

		String StateString;
		switch (device.state) {
		case 1:
			StateString = mContext.getString(R.string.a2dp_connectioned);
			break;
		case 2:
			StateString = mContext.getString(R.string.a2dp_connectioning);
			break;
		case 3:
			StateString = mContext.getString(R.string.a2dp_deconnection);
			break;
		case 4:
			StateString = mContext.getString(R.string.a2dp_connection_fial);
			break;
		case 11:
			StateString = mContext.getString(R.string.spp_connectioned);
			break;
		case 12:
			StateString = mContext.getString(R.string.spp_connectioning);
			break;
		case 13:
			StateString = mContext.getString(R.string.spp_deconnection);
			break;
		case 14:
			StateString = mContext.getString(R.string.spp_connection_fial);
			break;
		case 5:
			StateString = mContext.getString(R.string.blue_pair);
			break;
		default:
			StateString = mContext.getString(R.string.content_state_none);
			break;
		}

		return StateString;
	}

}
