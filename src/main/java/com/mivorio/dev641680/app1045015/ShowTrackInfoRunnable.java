/*
 * Fills the activity's track-info fields from an AudioItem alone, with artist, album, year and the
 * Shoutcast field left blank, then binds them and shows dialog 2.
 */
package com.mivorio.dev641680.app1045015;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio264407 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio264407 aRadio, AudioItem item) {
        this.radio = aRadio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed on this path and also in UnableToGetTrackInfoRunnable. Here the
        // views are refreshed before the fields are set, whereas TrackInfoLoadCallback refreshes
        // them after binding.
        radio.removeDialog(3);
        radio.prepareTrackInfo();
        radio.refreshTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.bindTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
