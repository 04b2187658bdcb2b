package com.galdero.musicsad;

/**
 * The app-wide module, created once when the application starts.
 */
public final class AppModule {
    public static final class Holder {
        public static final AppModule INSTANCE = new AppModule();
    }

    private AppModule() {
    }
}
