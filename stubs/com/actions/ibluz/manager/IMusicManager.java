/*
 * Stand-in for the speaker box's SDK (com.actions.ibluz), written from the app's calls; not the
 * vendor's code. The music on the medium of the box's current mode (1 card, 2 USB drive).
 */
package com.actions.ibluz.manager;

public interface IMusicManager {
    int getPListSize();

    /** Entries from start (1-based), at most count of them. */
    void getPList(int start, int count, BluzManagerData.OnPListEntryReadyListener listener);

    void select(int index);

    void play();

    void pause();

    /** Milliseconds. */
    int getCurrentPosition();

    int getDuration();

    void setLoopMode(int mode);

    void setOnMusicEntryChangedListener(BluzManagerData.OnMusicEntryChangedListener listener);

    void setOnMusicUIChangedListener(BluzManagerData.OnMusicUIChangedListener listener);
}
