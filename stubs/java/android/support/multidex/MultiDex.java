// Stand-in for the support library's MultiDex: only install(Context), which the app calls.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
        // Nothing to do: this runtime loads every class from one class path.
    }
}
