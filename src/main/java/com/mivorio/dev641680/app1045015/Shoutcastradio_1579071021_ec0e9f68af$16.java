/*
 * Callback that turns looked-up track info into the activity's track-info dialog for one
 * AudioItem. After closing dialog 3 and clearing the fields, it takes title and description from
 * the item and artist, album and year from the TrackInfo, using empty strings when that is null.
 * Only after every field is set does it refresh, mark showing, prepare and show dialog 2.
 */
package com.mivorio.dev641680.app1045015;

final class Shoutcastradio_1579071021_ec0e9f68af$16 implements InfoCallback {
    final Shoutcastradio_1579071021_ec0e9f68af activity;
    final AudioItem item;

    Shoutcastradio_1579071021_ec0e9f68af$16(Shoutcastradio_1579071021_ec0e9f68af shoutcastradio_1579071021_ec0e9f68af, AudioItem audioItem) {
        this.activity = shoutcastradio_1579071021_ec0e9f68af;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Shoutcastradio_1579071021_ec0e9f68af.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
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
        Shoutcastradio_1579071021_ec0e9f68af.refreshTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Shoutcastradio_1579071021_ec0e9f68af.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
