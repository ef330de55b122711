/*
 * Stand-in for the speaker box's SDK (com.actions.ibluz), written from the app's calls; not the
 * vendor's code. The box's line-in.
 */
package com.actions.ibluz.manager;

public interface IAuxManager {
    /** Toggles between playing (state 1) and muted (state 2). */
    void mute();

    void setOnAuxUIChangedListener(BluzManagerData.OnAuxUIChangedListener listener);
}
