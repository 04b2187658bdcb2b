package com.galdero.musicsad;

/**
 * The module for start-up work, created once when the application starts.
 */
public final class StartupModule {
    public static final class Holder {
        public static final StartupModule INSTANCE = new StartupModule();
    }

    private StartupModule() {
    }
}
