package com.galdero.musicsad;

/**
 * When an interstitial ad's pending action runs: before the ad, right after it, when the app
 * resumes, or when it resumes or the ad stops.
 */
public final class ActionTiming {
    public static final int BEFORE_DISPLAY = 0;
    public static final int AFTER_DISPLAY = 1;
    public static final int ON_RESUME = 2;
    public static final int ON_RESUME_OR_STOP = 3;

    private ActionTiming() {
    }
}
