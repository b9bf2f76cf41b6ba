/*
 * After track info loads, takes title and description from the AudioItem and artist, album and
 * year from the TrackInfo. It then binds, refreshes and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev641680.app1045015;

final class TrackInfoLoadCallback implements InfoCallback {
    final Radio264407 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio264407 aRadio, AudioItem item) {
        this.radio = aRadio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result blanks the three fields, so this path never passes null values to
        // bindTrackInfo.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.bindTrackInfo();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }
}
