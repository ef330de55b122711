// Stand-in for the online audio service's Android SDK, written from this app's calls. Not the vendor's code.
// One track of an album.
package com.ximalaya.ting.android.opensdk.model.track;

import com.ximalaya.ting.android.opensdk.model.Announcer;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;

public class Track extends PlayableModel {
    private final String title;
    private final String intro;
    private final Announcer announcer;
    private final long playCount;
    private final int durationSeconds;
    private final String coverUrl;

    public Track(String title, String intro, Announcer announcer, long playCount, int durationSeconds,
            String coverUrl) {
        this.title = title;
        this.intro = intro;
        this.announcer = announcer;
        this.playCount = playCount;
        this.durationSeconds = durationSeconds;
        this.coverUrl = coverUrl;
    }

    public String getTrackTitle() {
        return title;
    }

    public String getTrackIntro() {
        return intro;
    }

    public Announcer getAnnouncer() {
        return announcer;
    }

    public long getPlayCount() {
        return playCount;
    }

    /** Length in seconds. */
    public int getDuration() {
        return durationSeconds;
    }

    public String getCoverUrlLarge() {
        return coverUrl;
    }
}
