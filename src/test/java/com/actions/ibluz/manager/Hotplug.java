package com.actions.ibluz.manager;

/** Lets a test make the simulated box report again what is plugged into it. */
public final class Hotplug {
    private Hotplug() {
    }

    public static void report(BluzManager manager) {
        manager.reportHotplug();
    }
}
