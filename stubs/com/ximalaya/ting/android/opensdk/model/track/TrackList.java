// Stand-in for the online audio service's Android SDK, written from this app's calls. Not the vendor's code.
// One page of tracks, the answer to CommonRequest.getTracks.
package com.ximalaya.ting.android.opensdk.model.track;

import java.util.ArrayList;
import java.util.List;

public class TrackList {
    private final ArrayList<Track> tracks;
    private final int totalPage;

    public TrackList(ArrayList<Track> tracks, int totalPage) {
        this.tracks = tracks;
        this.totalPage = totalPage;
    }

    /** The list itself (a mutable ArrayList), so callers may append later pages to it. */
    public List<Track> getTracks() {
        return tracks;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
