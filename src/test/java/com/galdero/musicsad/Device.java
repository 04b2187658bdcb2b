package com.galdero.musicsad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import audiohost.AudioHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does a device's part for the app under Robolectric, and no more: runs the services the app
 * starts, connects its bindService calls to them and describes the tracks to the media player.
 */
final class Device {
    /** Every track is described to the media player as this long. */
    static final int TRACK_MS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindOnly = List.of(
            new Intent("com.galdero.musicsad.audio.action.START", null, app, AudioService.class),
            new Intent(app, AudioCacheService.class));
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private int startId;

    Device() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        AudioService player = service(AudioService.class);
        for (Intent intent : List.of(new Intent(player.getPlayAction(), null, app, AudioService.class),
                bindOnly.get(0), bindOnly.get(1))) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(intent.getComponent().getClassName()).onBind(intent));
        }
    }

    /** Starts the audio host stand-in that the track URLs name, unless it already runs there. */
    static void startAudioHost() {
        try {
            AudioHost.start(Uri.parse(RuntimeEnvironment.getApplication().getResources()
                    .getStringArray(R.array.Audio35221_track_files)[1]).getPort());
        } catch (IOException e) {
            // Already serving on that port.
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    private Service service(String className) {
        try {
            return service(Class.forName(className).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the application, launches the launcher activity and waits until it shows its list. */
    ActivityController<Audio35221> launch() {
        ActivityController<Audio35221> controller = Robolectric.buildActivity(Audio35221.class).setup();
        await(() -> controller.get().recyclerView.getAdapter() != null
                && controller.get().recyclerView.getAdapter().getItemCount() > 0);
        return controller;
    }

    /** Runs the main looper and the started services until the condition holds; false after 10 s. */
    boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric records bindService intents here too; a device starts none of them.
                // The app binds with these intents, or with the PLAY intent it has just started.
                if (!delivered.add(intent) || bindOnly.stream().anyMatch(intent::filterEquals)) {
                    continue;
                }
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts a user sees on the screen, in layout order. */
    static void visibleTexts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                visibleTexts(((ViewGroup) view).getChildAt(n), out);
            }
        }
    }
}
