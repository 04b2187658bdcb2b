/*
 * Sets up the process at startup. MultiDex is installed as the base context attaches. onCreate
 * then creates an event Bus, keeps resources and the application context in static fields, touches
 * the module holders and calls AdManager.init.
 */
package com.galdero.musicsad;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;

    private static Context appContext;

    private Bus bus;

    @Override
    protected void attachBaseContext(final Context context) {
        super.attachBaseContext(context);

        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bus = new Bus();

        resources = getResources();

        appContext = getApplicationContext();

        // Touch the module singletons so they are created at startup
        AppModule appModule = AppModule.Holder.INSTANCE;

        AdManager.init();

        StartupModule startupModule = StartupModule.Holder.INSTANCE;
    }

}
