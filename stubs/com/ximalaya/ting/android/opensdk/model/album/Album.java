// Stand-in for the online audio service's Android SDK, written from this app's calls. Not the vendor's code.
// One album of a category.
package com.ximalaya.ting.android.opensdk.model.album;

public class Album {
    private final long id;
    private final String title;
    private final String coverUrl;

    public Album(long id, String title, String coverUrl) {
        this.id = id;
        this.title = title;
        this.coverUrl = coverUrl;
    }

    public long getId() {
        return id;
    }

    public String getAlbumTitle() {
        return title;
    }

    public String getCoverUrlLarge() {
        return coverUrl;
    }
}
