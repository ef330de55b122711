// Stand-in for the online audio service's Android SDK, written from this app's calls. Not the vendor's code.
// What XmPlayerManager reports; all calls arrive on the main looper.
package com.ximalaya.ting.android.opensdk.player.service;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;

public interface IXmPlayerStatusListener {
    void onPlayStart();

    void onPlayPause();

    void onPlayStop();

    void onSoundPlayComplete();

    void onSoundPrepared();

    void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel);

    void onBufferingStart();

    void onBufferingStop();

    void onBufferProgress(int percent);

    /** Position and length of the current sound, both in milliseconds. */
    void onPlayProgress(int currPos, int duration);

    boolean onError(XmPlayerException exception);
}
