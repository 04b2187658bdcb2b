package com.galdero.musicsad;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio35221$19 implements Runnable {
    final Audio35221 this$0;

    Audio35221$19(Audio35221 audio35221) {
        this.this$0 = audio35221;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
