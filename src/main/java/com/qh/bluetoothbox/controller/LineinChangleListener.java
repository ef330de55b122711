package com.qh.bluetoothbox.controller;

/**
 * Told whether line-in is plugged in, each time the box reports a change.
 */
public interface LineinChangleListener {

	public void setLineinChangle(boolean hasLinein);
	
}
