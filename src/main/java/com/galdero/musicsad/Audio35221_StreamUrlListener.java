/*
 * Links a stream URL resolver to one activity and audio item. Metadata is shown as track info for
 * that item. A resolved URL is stored as the activity's lastFetchedUrl for types -3 and -1; every
 * other type is ignored.
 */
package com.galdero.musicsad;

final class Audio35221_StreamUrlListener implements StreamUrlResolver.Listener {
    final Audio35221 activity;
    final AudioItem item;

    Audio35221_StreamUrlListener(Audio35221 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMeta) {
        this.activity.showTrackInfo(this.item, streamMeta);
    }

    @Override
    public final void onUrlResult(String url, int type) {
        switch (type) {
            case -3:
            case -1:
                this.activity.lastFetchedUrl = url;
                return;
            case -2:
            default:
                return;
        }
    }
}
