/*
 * Fills the Audio35221 activity's track-info fields from one lookup result for an AudioItem, then
 * swaps dialog 3 and the progress indicator for dialog 2. The title and description always come
 * from the item; only the artist, album and year come from the lookup, and the Shoutcast text is
 * always blank.
 */
package com.galdero.musicsad;

final class Audio35221_TrackInfoListener implements TrackInfoListener {
    final Audio35221 activity;
    final AudioItem item;

    Audio35221_TrackInfoListener(Audio35221 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideProgressIndicator();
        this.activity.trackInfoTitle = this.item.title;
        // A null result means nothing was found, so these three fields are blanked and an earlier
        // track's values do not show.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.updateSeekBar();
        this.activity.showDialog(2);
    }
}
