/*
 * Stand-in for the speaker box's SDK (com.actions.ibluz), written from the app's calls; not the
 * vendor's code. The data the box reports and the listeners it reports through.
 */
package com.actions.ibluz.manager;

import java.util.List;

public class BluzManagerData {

    public static class PListEntry {
        public String artist;
        public int index;
        public String name;
    }

    public static class MusicEntry {
        public int index;
        public String name;
    }

    public static class RadioEntry {
        public int channel;
        public String name;
    }

    public static class AlarmEntry {
        public int index, hour, minute, ringId, ringType;
        /** Sunday first. */
        public boolean[] repeat;
        /** True while the alarm is on. */
        public boolean state;
        public String title;
    }

    public static class RingEntry {
        public int id, source;
    }

    public interface OnManagerReadyListener {
        void onReady();
    }

    public interface OnHotplugChangedListener {
        void onCardChanged(boolean hasCard);

        void onUhostChanged(boolean hasUhost);

        void onLineinChanged(boolean hasLinein);
    }

    public interface OnGlobalUIChangedListener {
        void onEQChanged(int eq);

        void onBatteryChanged(int level, boolean charging);

        void onVolumeChanged(int volume, boolean mute);

        void onModeChanged(int mode);
    }

    public interface OnCustomCommandListener {
        void onReady(int result, int machineType, int noRadio, byte[] data);
    }

    public interface OnMusicEntryChangedListener {
        void onChanged(MusicEntry entry);
    }

    /** State 1 playing, 2 paused. */
    public interface OnMusicUIChangedListener {
        void onStateChanged(int state);

        void onLoopChanged(int mode);
    }

    public interface OnPListEntryReadyListener {
        void onReady(List<PListEntry> entries);
    }

    /** State 1 playing, 2 muted. */
    public interface OnAuxUIChangedListener {
        void onStateChanged(int state);
    }

    /** State 1 when an alarm rings. */
    public interface OnAlarmUIChangedListener {
        void onStateChanged(int state);
    }

    /** State 3 while scanning. */
    public interface OnRadioUIChangedListener {
        void onStateChanged(int state);

        void onChannelChanged(int channel);

        void onBandChanged(int band);
    }

    public interface OnScanCompletionListener {
        void onCompletion(List<RadioEntry> entries);
    }
}
