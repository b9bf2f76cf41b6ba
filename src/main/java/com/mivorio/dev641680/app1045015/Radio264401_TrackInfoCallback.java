/*
 * Fills the track-info fields after a lookup for one AudioItem, then shows dialog 2 in place of
 * dialog 3; title and description always come from the item itself.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264401_TrackInfoCallback implements TrackInfoListener {
    final Radio264401 radio;
    final AudioItem item;

    Radio264401_TrackInfoCallback(Radio264401 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackState();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, so the dialog still
        // opens with the item's own title and description.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshPlayerState();
        radio.showDialog(2);
    }
}
