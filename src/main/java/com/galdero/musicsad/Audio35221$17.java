package com.galdero.musicsad;

/**
 * Fills the track-info fields from a lookup result and then opens the info dialog.
 */
final class Audio35221$17 implements TrackInfoListener {
    final Audio35221 this$0;
    final AudioItem val$item;

    Audio35221$17(Audio35221 audio35221, AudioItem audioItem) {
        this.this$0 = audio35221;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.hideProgressIndicator();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, since this path never supplies it.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateSeekBar();
        // Last, so the dialog reads fields that are already set.
        this.this$0.showDialog(2);
    }
}
