/*
 * Fills the activity's track-info fields from the AudioItem alone, with the artist, album, year
 * and Shoutcast text blank, then swaps dialog 3 and the progress indicator for dialog 2, as
 * Audio35221_TrackInfoListener does with a result.
 */
package com.galdero.musicsad;

final class Audio35221_TrackInfoOpener implements Runnable {
    final Audio35221 activity;
    final AudioItem item;

    Audio35221_TrackInfoOpener(Audio35221 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideProgressIndicator();
        this.activity.updateSeekBar();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
