/*
 * Stand-in for the speaker box's SDK (com.actions.ibluz), written from the app's calls; not the
 * vendor's code. The alarms stored on the box.
 */
package com.actions.ibluz.manager;

import java.util.List;

public interface IAlarmManager {
    List<BluzManagerData.AlarmEntry> getList();

    List<BluzManagerData.RingEntry> getRingList();

    /** Adds the alarm, or replaces the one with the same index. */
    void set(BluzManagerData.AlarmEntry entry);

    void remove(BluzManagerData.AlarmEntry entry);

    /** Stops a ringing alarm. */
    void off();

    void setOnAlarmUIChangedListener(BluzManagerData.OnAlarmUIChangedListener listener);
}
