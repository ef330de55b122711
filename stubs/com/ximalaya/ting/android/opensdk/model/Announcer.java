// Stand-in for the online audio service's Android SDK, written from this app's calls. Not the vendor's code.
// The person who presents a track.
package com.ximalaya.ting.android.opensdk.model;

public class Announcer {
    private final String nickname;

    public Announcer(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }
}
