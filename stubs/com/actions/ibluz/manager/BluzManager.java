/*
 * Stand-in for the speaker box's SDK (com.actions.ibluz), written from the app's calls; not the
 * vendor's code. The manager of a connected box: it keeps the simulated box's state (see Box),
 * answers the app's commands and reports changes through the app's listeners, posted on the main
 * looper. Each command that reaches the box is logged under the tag "BluzBox".
 */
package com.actions.ibluz.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;

import com.actions.ibluz.factory.Box;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManagerData.AlarmEntry;
import com.actions.ibluz.manager.BluzManagerData.MusicEntry;
import com.actions.ibluz.manager.BluzManagerData.OnManagerReadyListener;
import com.actions.ibluz.manager.BluzManagerData.PListEntry;
import com.actions.ibluz.manager.BluzManagerData.RadioEntry;
import com.actions.ibluz.manager.BluzManagerData.RingEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BluzManager {

    private final Box box;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluzManagerData.OnHotplugChangedListener hotplugListener;
    private BluzManagerData.OnGlobalUIChangedListener globalListener;
    private BluzManagerData.OnCustomCommandListener customListener;

    public BluzManager(Context context, IBluzDevice device, OnManagerReadyListener listener) {
        box = (Box) device;
        ready(listener, null);
    }

    public static int buildKey(int type, int command) {
        return (type << 16) | command;
    }

    private static void log(String command) {
        Log.i(Box.TAG, command);
    }

    /** Posts the ready call, then what the box reports once ready. */
    private void ready(final OnManagerReadyListener listener, final Runnable then) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReady();
                }
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    public void setSystemTime() {
        log("setSystemTime " + System.currentTimeMillis());
    }

    public void setForeground(boolean foreground) {
        log("setForeground " + foreground);
    }

    public void setOnHotplugChangedListener(BluzManagerData.OnHotplugChangedListener listener) {
        hotplugListener = listener;
        reportHotplug();
    }

    /** Reports what is plugged into the box: card, USB drive and line-in. */
    void reportHotplug() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hotplugListener != null) {
                    hotplugListener.onCardChanged(box.card);
                    hotplugListener.onUhostChanged(box.usb);
                    hotplugListener.onLineinChanged(box.linein);
                }
            }
        });
    }

    public void setOnGlobalUIChangedListener(BluzManagerData.OnGlobalUIChangedListener listener) {
        globalListener = listener;
        reportGlobal();
    }

    /** Reports the box's battery, volume and mode. */
    void reportGlobal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (globalListener != null) {
                    globalListener.onBatteryChanged(box.battery, false);
                    globalListener.onVolumeChanged(box.volume, false);
                    globalListener.onModeChanged(box.mode);
                }
            }
        });
    }

    public void setOnCustomCommandListener(BluzManagerData.OnCustomCommandListener listener) {
        customListener = listener;
    }

    /** Command (3,138) asks for the machine type and whether the box has a radio. */
    public void sendCustomCommand(final int key, int arg1, int arg2, final byte[] data) {
        log("sendCustomCommand " + (key >> 16) + "," + (key & 0xFFFF) + " arg1=" + arg1 + " arg2=" + arg2);
        if (key != buildKey(3, 138)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (customListener != null) {
                    customListener.onReady(0, box.machineType, box.noRadio, data);
                }
            }
        });
    }

    public void setMode(final int mode) {
        log("setMode " + mode);
        box.mode = mode;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (globalListener != null) {
                    globalListener.onModeChanged(mode);
                }
            }
        });
    }

    public void setVolume(int volume) {
        box.volume = volume;
        log("setVolume " + box.volume);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (globalListener != null) {
                    globalListener.onVolumeChanged(box.volume, false);
                }
            }
        });
    }

    public void setDAEEQMode(int mask) {
        log("setDAEEQMode " + mask);
    }

    public void release() {
        log("release manager");
        handler.removeCallbacksAndMessages(null);
        hotplugListener = null;
        globalListener = null;
        customListener = null;
    }

    public IAuxManager getAuxManager(OnManagerReadyListener listener) {
        ready(listener, null);
        return new IAuxManager() {
            private int state = 1;
            private BluzManagerData.OnAuxUIChangedListener auxListener;

            @Override
            public void mute() {
                state = state == 1 ? 2 : 1;
                log("aux mute " + (state == 2));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (auxListener != null) {
                            auxListener.onStateChanged(state);
                        }
                    }
                });
            }

            @Override
            public void setOnAuxUIChangedListener(BluzManagerData.OnAuxUIChangedListener listener) {
                auxListener = listener;
            }
        };
    }

    public IMusicManager getMusicManager(OnManagerReadyListener listener) {
        final MusicManager music = new MusicManager(box.mode == 2 ? box.usbTracks : box.cardTracks);
        ready(listener, new Runnable() {
            @Override
            public void run() {
                music.report();
            }
        });
        return music;
    }

    private class MusicManager implements IMusicManager {
        private final List<Box.Track> tracks;
        /** 1-based; the box starts on its first track, paused. */
        private int current = 1;
        private boolean playing;
        private int positionMs;
        private long playingSince;
        private BluzManagerData.OnMusicEntryChangedListener entryListener;
        private BluzManagerData.OnMusicUIChangedListener uiListener;

        MusicManager(List<Box.Track> tracks) {
            this.tracks = tracks;
        }

        /** Reports the current track and the play state. */
        void report() {
            if (tracks.isEmpty()) {
                return;
            }
            if (entryListener != null) {
                MusicEntry entry = new MusicEntry();
                entry.index = current;
                entry.name = tracks.get(current - 1).name;
                entryListener.onChanged(entry);
            }
            if (uiListener != null) {
                uiListener.onStateChanged(playing ? 1 : 2);
            }
        }

        private void postReport() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    report();
                }
            });
        }

        @Override
        public int getPListSize() {
            return tracks.size();
        }

        @Override
        public void getPList(int start, int count, final BluzManagerData.OnPListEntryReadyListener listener) {
            final List<PListEntry> entries = new ArrayList<PListEntry>();
            for (int i = start; i < start + count && i <= tracks.size(); i++) {
                PListEntry entry = new PListEntry();
                entry.index = i;
                entry.name = tracks.get(i - 1).name;
                entry.artist = tracks.get(i - 1).artist;
                entries.add(entry);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReady(entries);
                }
            });
        }

        @Override
        public void select(int index) {
            log("music select " + index);
            current = index;
            positionMs = 0;
            playing = true;
            playingSince = SystemClock.uptimeMillis();
            postReport();
        }

        @Override
        public void play() {
            log("music play");
            if (!playing) {
                playing = true;
                playingSince = SystemClock.uptimeMillis();
            }
            postReport();
        }

        @Override
        public void pause() {
            log("music pause");
            positionMs = getCurrentPosition();
            playing = false;
            postReport();
        }

        @Override
        public int getCurrentPosition() {
            long position = positionMs + (playing ? SystemClock.uptimeMillis() - playingSince : 0);
            return (int) Math.min(position, getDuration());
        }

        @Override
        public int getDuration() {
            return tracks.isEmpty() ? 0 : tracks.get(current - 1).seconds * 1000;
        }

        @Override
        public void setLoopMode(int mode) {
            log("music loop mode " + mode);
        }

        @Override
        public void setOnMusicEntryChangedListener(BluzManagerData.OnMusicEntryChangedListener listener) {
            entryListener = listener;
        }

        @Override
        public void setOnMusicUIChangedListener(BluzManagerData.OnMusicUIChangedListener listener) {
            uiListener = listener;
        }
    }

    public IAlarmManager getAlarmManager(OnManagerReadyListener listener) {
        ready(listener, null);
        AlarmManager alarms = new AlarmManager();
        alarms.schedule();
        return alarms;
    }

    private class AlarmManager implements IAlarmManager, Runnable {
        private BluzManagerData.OnAlarmUIChangedListener alarmListener;

        @Override
        public List<AlarmEntry> getList() {
            List<AlarmEntry> list = new ArrayList<AlarmEntry>();
            for (AlarmEntry entry : box.alarms) {
                list.add(copy(entry));
            }
            return list;
        }

        private AlarmEntry copy(AlarmEntry entry) {
            AlarmEntry c = new AlarmEntry();
            c.index = entry.index;
            c.hour = entry.hour;
            c.minute = entry.minute;
            c.ringId = entry.ringId;
            c.ringType = entry.ringType;
            c.repeat = entry.repeat.clone();
            c.state = entry.state;
            c.title = entry.title;
            return c;
        }

        @Override
        public List<RingEntry> getRingList() {
            return new ArrayList<RingEntry>(box.rings);
        }

        @Override
        public void set(AlarmEntry entry) {
            log("alarm set " + entry.index + " " + entry.hour + ":" + entry.minute + " on=" + entry.state);
            removeIndex(entry.index);
            box.alarms.add(copy(entry));
            schedule();
        }

        @Override
        public void remove(AlarmEntry entry) {
            log("alarm remove " + entry.index);
            removeIndex(entry.index);
            schedule();
        }

        private void removeIndex(int index) {
            for (int i = box.alarms.size() - 1; i >= 0; i--) {
                if (box.alarms.get(i).index == index) {
                    box.alarms.remove(i);
                }
            }
        }

        @Override
        public void off() {
            log("alarm off");
        }

        @Override
        public void setOnAlarmUIChangedListener(BluzManagerData.OnAlarmUIChangedListener listener) {
            alarmListener = listener;
        }

        /** Waits for the next time an alarm that is on comes due. */
        void schedule() {
            handler.removeCallbacks(this);
            // The box's clock is the phone's, which setSystemTime hands it.
            Time phone = new Time();
            phone.setToNow();
            long now = phone.toMillis(false), next = Long.MAX_VALUE;
            for (AlarmEntry entry : box.alarms) {
                if (entry.state) {
                    next = Math.min(next, nextDue(entry, now));
                }
            }
            if (next != Long.MAX_VALUE) {
                handler.postDelayed(this, next - now);
            }
        }

        /** The first minute after now at the alarm's time, on one of its days if it repeats. */
        private long nextDue(AlarmEntry entry, long now) {
            boolean anyDay = true;
            for (boolean day : entry.repeat) {
                anyDay &= !day;
            }
            Calendar due = Calendar.getInstance();
            due.setTimeInMillis(now);
            due.set(Calendar.HOUR_OF_DAY, entry.hour);
            due.set(Calendar.MINUTE, entry.minute);
            due.set(Calendar.SECOND, 0);
            due.set(Calendar.MILLISECOND, 0);
            while (due.getTimeInMillis() <= now
                    || !(anyDay || entry.repeat[due.get(Calendar.DAY_OF_WEEK) - 1])) {
                due.add(Calendar.DAY_OF_MONTH, 1);
            }
            return due.getTimeInMillis();
        }

        @Override
        public void run() {
            log("alarm ringing");
            if (alarmListener != null) {
                alarmListener.onStateChanged(1);
            }
            schedule();
        }
    }

    public IRadioManager getRadioManager(OnManagerReadyListener listener) {
        ready(listener, null);
        return new IRadioManager() {
            private BluzManagerData.OnRadioUIChangedListener radioListener;
            private BluzManagerData.OnScanCompletionListener scanListener;
            /** The scan ends after a while with the stations the box can receive. */
            private final Runnable scanDone = new Runnable() {
                @Override
                public void run() {
                    log("radio scan done " + box.receivable.size());
                    box.stations.clear();
                    box.stations.addAll(copy(box.receivable));
                    if (!box.receivable.isEmpty()) {
                        box.channel = box.receivable.get(0).channel;
                    }
                    scanListener.onCompletion(copy(box.receivable));
                    scanListener = null;
                }
            };

            private List<RadioEntry> copy(List<RadioEntry> entries) {
                List<RadioEntry> list = new ArrayList<RadioEntry>();
                for (RadioEntry entry : entries) {
                    RadioEntry c = new RadioEntry();
                    c.channel = entry.channel;
                    c.name = entry.name;
                    list.add(c);
                }
                return list;
            }

            @Override
            public List<RadioEntry> getList() {
                return copy(box.stations);
            }

            @Override
            public int getCurrentChannel() {
                return box.channel;
            }

            @Override
            public void select(int channel) {
                log("radio select " + channel);
                box.channel = channel;
            }

            @Override
            public void setBand(int band) {
                log("radio band " + band);
            }

            @Override
            public void scan(BluzManagerData.OnScanCompletionListener listener) {
                log("radio scan");
                scanListener = listener;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (radioListener != null) {
                            radioListener.onStateChanged(3);
                        }
                    }
                });
                handler.removeCallbacks(scanDone);
                handler.postDelayed(scanDone, 3000);
            }

            @Override
            public void cancelScan() {
                if (scanListener != null) {
                    log("radio scan cancelled");
                    handler.removeCallbacks(scanDone);
                    scanListener = null;
                }
            }

            @Override
            public void switchMute() {
                box.radioMuted = !box.radioMuted;
                log("radio mute " + box.radioMuted);
            }

            @Override
            public void setOnRadioUIChangedListener(BluzManagerData.OnRadioUIChangedListener listener) {
                radioListener = listener;
            }
        };
    }
}
