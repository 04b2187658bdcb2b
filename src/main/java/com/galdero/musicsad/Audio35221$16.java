package com.galdero.musicsad;

/**
 * Resolver callback for one audio item; it forwards results to the activity.
 */
final class Audio35221$16 implements StreamUrlResolver.Listener {
    final Audio35221 this$0;
    final AudioItem val$item;

    Audio35221$16(Audio35221 audio35221, AudioItem audioItem) {
        this.this$0 = audio35221;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMeta) {
        // Metadata goes to the activity together with the item it belongs to.
        this.this$0.showTrackInfo(this.val$item, streamMeta);
    }

    @Override
    public final void onUrlResult(String url, int type) {
        // Only result types -3 and -1 store the URL; every other type is ignored.
        switch (type) {
            case -3:
            case -1:
                this.this$0.lastFetchedUrl = url;
                return;
            case -2:
            default:
                return;
        }
    }
}
