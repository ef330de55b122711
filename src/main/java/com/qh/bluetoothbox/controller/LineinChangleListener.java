package com.qh.bluetoothbox.controller;

/**
 * Single-method callback. Callers decide what the elec flag means.
 */
public interface LineinChangleListener {

	public void setLineinChangle(boolean elec);
	
}
