/*
 * Stores only the activity it acts on, so each run works on that instance and needs no other
 * state.
 */
package com.galdero.musicsad;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio35221_TrackInfoFailure implements Runnable {
    final Audio35221 activity;

    Audio35221_TrackInfoFailure(Audio35221 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog also discards the saved dialog, so a later showDialog(3) builds it anew.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
