package com.galdero.musicsad;

/**
 * Opens the info dialog with only the item's own title and description; every other field is
 * empty.
 */
final class Audio35221$18 implements Runnable {
    final Audio35221 this$0;
    final AudioItem val$item;

    Audio35221$18(Audio35221 audio35221, AudioItem audioItem) {
        this.this$0 = audio35221;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as in the lookup callback.
        this.this$0.removeDialog(3);
        this.this$0.hideProgressIndicator();
        this.this$0.updateSeekBar();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        // Shown only after all fields are set.
        this.this$0.showDialog(2);
    }
}
