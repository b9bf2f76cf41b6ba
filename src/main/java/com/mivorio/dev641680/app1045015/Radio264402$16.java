/*
 * Fills the radio screen's info fields for one audio item from a track-info result, then sets
 * infoReady and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264402$16 implements InfoCallback {
    final Radio264402 radio;
    final AudioItem item;

    Radio264402$16(final Radio264402 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio264402.access$5200(this.radio);
        this.radio.infoItemTitle = this.item.title;
        // A null result is not treated as a failure: the track fields become empty strings, so the
        // dialog still shows the item's own title and description.
        if (trackInfo != null) {
            this.radio.infoTrackTitle = trackInfo.title;
            this.radio.infoTrackArtist = trackInfo.artist;
            this.radio.infoTrackAlbum = trackInfo.album;
        } else {
            this.radio.infoTrackTitle = "";
            this.radio.infoTrackArtist = "";
            this.radio.infoTrackAlbum = "";
        }
        this.radio.infoTrackComment = "";
        this.radio.infoItemDescription = this.item.description;
        Radio264402.access$5000(this.radio);
        // infoReady is set only after every info field has been written.
        this.radio.infoReady = true;
        Radio264402.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
