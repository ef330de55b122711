// Stand-in for the online audio service's Android SDK, written from this app's calls. Not the vendor's code.
// A player with no sound: it holds a play list and a position, moves the position on once a second while
// playing, and reports what happens to its listeners, posted on the main looper. Call it on the main thread.
// A sound switched to is reported, and starts moving, after a short prepare, as a player's service does.
package com.ximalaya.ting.android.opensdk.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;

import java.util.ArrayList;
import java.util.List;

public class XmPlayerManager {
    private static XmPlayerManager instance;
    private static final int PREPARE_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<IXmPlayerStatusListener> listeners = new ArrayList<IXmPlayerStatusListener>();
    private final List<Track> playList = new ArrayList<Track>();
    private int index = -1;
    private int positionMs;
    private boolean playing;

    /** Moves the position on by a second, ending the sound when it reaches the sound's length. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing || index < 0) {
                return;
            }
            positionMs = Math.min(positionMs + 1000, durationMs());
            reportProgress();
            if (positionMs < durationMs()) {
                handler.postDelayed(tick, 1000);
                return;
            }
            report(new Report() {
                @Override
                void to(IXmPlayerStatusListener l) {
                    l.onSoundPlayComplete();
                }
            });
            if (hasNextSound()) {
                switchTo(getCurrSound(), index + 1);
            } else {
                stop();
            }
        }
    };

    private XmPlayerManager() {
    }

    public static synchronized XmPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new XmPlayerManager();
        }
        return instance;
    }

    /** There is no playing service to bind to, so nothing to set up. */
    public void init() {
    }

    public void addPlayerStatusListener(IXmPlayerStatusListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePlayerStatusListener(IXmPlayerStatusListener listener) {
        listeners.remove(listener);
    }

    /** Plays a copy of tracks, starting with the one at startIndex. */
    public void playList(List<Track> tracks, int startIndex) {
        PlayableModel old = getCurrSound();
        playList.clear();
        playList.addAll(tracks);
        switchTo(old, startIndex);
    }

    /** Resumes the current sound; nothing happens when it is playing already or there is none. */
    public void play() {
        if (playing || index < 0) {
            return;
        }
        playing = true;
        report(new Report() {
            @Override
            void to(IXmPlayerStatusListener l) {
                l.onPlayStart();
            }
        });
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    public void pause() {
        if (!playing) {
            return;
        }
        playing = false;
        handler.removeCallbacks(tick);
        report(new Report() {
            @Override
            void to(IXmPlayerStatusListener l) {
                l.onPlayPause();
            }
        });
    }

    public void playNext() {
        if (hasNextSound()) {
            switchTo(getCurrSound(), index + 1);
        }
    }

    public void playPre() {
        if (hasPreSound()) {
            switchTo(getCurrSound(), index - 1);
        }
    }

    public boolean hasNextSound() {
        return index >= 0 && index < playList.size() - 1;
    }

    public boolean hasPreSound() {
        return index > 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** The current sound, or null before anything was played and after release. */
    public PlayableModel getCurrSound() {
        return index < 0 ? null : playList.get(index);
    }

    /** Moves to percent (0 to 1) of the current sound and reports the new position. */
    public void seekToByPercent(float percent) {
        if (index < 0) {
            return;
        }
        float p = Math.max(0f, Math.min(1f, percent));
        positionMs = (int) (durationMs() * p);
        reportProgress();
    }

    /** Nothing is downloaded, so there is no cached sound data to clear. */
    public void clearPlayCache() {
    }

    /** Stops and forgets the play list. */
    public void release() {
        if (index >= 0) {
            stop();
        }
        playList.clear();
        index = -1;
    }

    private void switchTo(final PlayableModel old, int newIndex) {
        final PlayableModel now = playList.get(newIndex);
        index = newIndex;
        positionMs = 0;
        playing = true;
        handler.removeCallbacks(tick);
        report(new Report() {
            @Override
            void to(IXmPlayerStatusListener l) {
                l.onSoundSwitch(old, now);
                l.onSoundPrepared();
                l.onPlayStart();
            }
        }, PREPARE_MS);
        handler.postDelayed(tick, PREPARE_MS + 1000);
    }

    /** Stops playing and goes back to the start of the current sound. */
    private void stop() {
        playing = false;
        positionMs = 0;
        handler.removeCallbacks(tick);
        report(new Report() {
            @Override
            void to(IXmPlayerStatusListener l) {
                l.onPlayStop();
            }
        });
    }

    private int durationMs() {
        return playList.get(index).getDuration() * 1000;
    }

    private void reportProgress() {
        final int pos = positionMs;
        final int duration = durationMs();
        report(new Report() {
            @Override
            void to(IXmPlayerStatusListener l) {
                l.onPlayProgress(pos, duration);
            }
        });
    }

    /** One report to every listener registered when it runs. */
    private abstract static class Report {
        abstract void to(IXmPlayerStatusListener l);
    }

    private void report(Report r) {
        report(r, 0);
    }

    private void report(final Report r, long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (IXmPlayerStatusListener l : new ArrayList<IXmPlayerStatusListener>(listeners)) {
                    r.to(l);
                }
            }
        }, delayMs);
    }
}
