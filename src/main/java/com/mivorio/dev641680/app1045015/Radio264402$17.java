/*
 * Fills the radio screen's info fields for one audio item with no track details, keeping just the
 * item's title and description, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264402$17 implements Runnable {
    final Radio264402 radio;
    final AudioItem item;

    Radio264402$17(Radio264402 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio264402.access$5200(radio);
        // Unlike the track-info callback, access$5400 runs here before the fields are set rather
        // than after infoReady.
        Radio264402.access$5400(radio);
        radio.infoItemTitle = item.title;
        radio.infoTrackTitle = "";
        radio.infoTrackArtist = "";
        radio.infoTrackAlbum = "";
        radio.infoTrackComment = "";
        radio.infoItemDescription = item.description;
        Radio264402.access$5000(radio);
        radio.infoReady = true;
        radio.showDialog(2);
    }
}
