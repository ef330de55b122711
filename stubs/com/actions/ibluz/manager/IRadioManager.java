/*
 * Stand-in for the speaker box's SDK (com.actions.ibluz), written from the app's calls; not the
 * vendor's code. The box's FM radio; channels in kHz (98100 is 98.1 MHz).
 */
package com.actions.ibluz.manager;

import java.util.List;

public interface IRadioManager {
    List<BluzManagerData.RadioEntry> getList();

    int getCurrentChannel();

    void select(int channel);

    void setBand(int band);

    void scan(BluzManagerData.OnScanCompletionListener listener);

    void cancelScan();

    void switchMute();

    void setOnRadioUIChangedListener(BluzManagerData.OnRadioUIChangedListener listener);
}
