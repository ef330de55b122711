/*
 * Gives each player event an empty default, so a subclass overrides only the events it needs.
 * Every callback does nothing here, and onError returns false unless overridden.
 */
package com.qh.bluetoothbox.controller;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

public class OnmPlayerStatusListener {
    public void onPlayStart(){};

    public void onPlayPause(){};

    public void onPlayStop(){};

    public void onSoundPlayComplete(){};

    public void onBufferingStart(){};

    public void onBufferingStop(){};

    public void onBufferProgress(int position){};

    public void onPlayProgress(int currPos, int duration){};

    public boolean onError(XmPlayerException exception){return false;}

    public void onSoundPrepared() {
    }

    public void onSoundSwitch(PlayableModel oldModel, PlayableModel newModel) {
    }
}
