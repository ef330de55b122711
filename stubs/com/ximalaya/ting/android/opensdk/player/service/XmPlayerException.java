// Stand-in for the online audio service's Android SDK, written from this app's calls. Not the vendor's code.
// A playback failure, reported through IXmPlayerStatusListener.onError.
package com.ximalaya.ting.android.opensdk.player.service;

public class XmPlayerException extends Exception {
    private static final long serialVersionUID = 1L;
}
