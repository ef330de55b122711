// Stand-in for the online audio service's Android SDK, written from this app's calls. Not the vendor's code.
// Anything the player can hold as its current sound (here only Track).
package com.ximalaya.ting.android.opensdk.model;

public abstract class PlayableModel {
}
