// Stand-in for the online audio service's Android SDK, written from this app's calls. Not the vendor's code.
// One page of albums, the answer to CommonRequest.getAlbums.
package com.ximalaya.ting.android.opensdk.model.album;

import java.util.ArrayList;
import java.util.List;

public class AlbumList {
    private final ArrayList<Album> albums;
    private final int totalPage;

    public AlbumList(ArrayList<Album> albums, int totalPage) {
        this.albums = albums;
        this.totalPage = totalPage;
    }

    /** The list itself (a mutable ArrayList), so callers may append later pages to it. */
    public List<Album> getAlbums() {
        return albums;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
