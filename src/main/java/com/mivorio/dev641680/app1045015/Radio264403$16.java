/*
 * Fills the owning Radio264403's track-info fields for one item when track info arrives, then
 * shows dialog 2 after removing dialog 3. Title and description always come from the item; artist,
 * album and year come from trackInfo, or become empty strings when trackInfo is null.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264403$16 implements InfoCallback {
    final Radio264403 radio;
    final AudioItem item;

    Radio264403$16(Radio264403 radio, final AudioItem item) {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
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
        // Here prepareTrackInfo runs after the fields and views are updated and before the dialog
        // is shown.
        radio.prepareTrackInfo();
        radio.showDialog(2);
    }
}
