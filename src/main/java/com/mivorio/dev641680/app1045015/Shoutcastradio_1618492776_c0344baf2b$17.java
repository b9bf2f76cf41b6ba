/*
 * Shows track-info dialog 2 for one captured AudioItem using only its title and description, with
 * every other field blank. Unlike the TrackInfo callback, this calls prepareTrackInfoDialog before
 * the fields are filled and refreshTrackInfoFields after.
 */
package com.mivorio.dev641680.app1045015;

final class Shoutcastradio_1618492776_c0344baf2b$17 implements Runnable {
    final Shoutcastradio_1618492776_c0344baf2b activity;

    final AudioItem item;

    Shoutcastradio_1618492776_c0344baf2b$17(Shoutcastradio_1618492776_c0344baf2b shoutcastradio_1618492776_c0344baf2b, AudioItem audioiteminner) {
        this.activity = shoutcastradio_1618492776_c0344baf2b;
        this.item = audioiteminner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and earlier state cleared before the fields are written.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
