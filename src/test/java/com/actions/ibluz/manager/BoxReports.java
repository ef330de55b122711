package com.actions.ibluz.manager;

/** Lets a test make the simulated box report again what changed on it. */
public final class BoxReports {
    private BoxReports() {
    }

    /** What is plugged into the box. */
    public static void hotplug(BluzManager manager) {
        manager.reportHotplug();
    }

    /** The box's battery, volume and mode. */
    public static void global(BluzManager manager) {
        manager.reportGlobal();
    }
}
