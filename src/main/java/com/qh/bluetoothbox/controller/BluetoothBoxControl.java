package com.qh.bluetoothbox.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media-button receiver: turns a pressed key into the "com.house.lamp.musicservicecommand"
 * broadcast whose "command" extra MainActivity.MusicControlBroadcast reads.
 */
public class BluetoothBoxControl extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only the press is used, so one key gives one command.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		String command = null;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			command = "play";
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			command = "pause";
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			command = "play-pause";
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			command = "next";
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			command = "pre";
			break;
		}
		if (command != null) {
			Intent commandIntent = new Intent("com.house.lamp.musicservicecommand");
			commandIntent.putExtra("command", command);
			context.sendBroadcast(commandIntent);
		}
	}
}
