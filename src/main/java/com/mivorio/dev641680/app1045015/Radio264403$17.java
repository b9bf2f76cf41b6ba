/*
 * Shows track info for an item without looked-up details. It removes dialog 3, resets the fields,
 * fills in only the item's title and description with everything else empty, and shows dialog 2.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264403$17 implements Runnable {
    final Radio264403 radio;
    final AudioItem item;

    Radio264403$17(Radio264403 radio, final AudioItem item) {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.resetTrackInfo();
        // Unlike Radio264403$16, prepareTrackInfo runs here before the fields are filled.
        radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
