/*
 * Fills the activity's track-info fields from a TrackInfo lookup for one captured AudioItem and
 * then shows dialog 2 in place of dialog 3. Title and description always come from the item, while
 * artist, album and year come from the lookup when it returned one.
 */
package com.mivorio.dev641680.app1045015;

final class Shoutcastradio_1618492609_ab03a3d726$16 implements InfoCallback {
    final Shoutcastradio_1618492609_ab03a3d726 activity;

    final AudioItem item;

    Shoutcastradio_1618492609_ab03a3d726$16(Shoutcastradio_1618492609_ab03a3d726 shoutcastradio_1618492609_ab03a3d726, AudioItem audioiteminner) {
        this.activity = shoutcastradio_1618492609_ab03a3d726;
        this.item = audioiteminner;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and earlier state cleared before any field is written.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        // A null result means there is no lookup data, so artist, album and year become empty
        // strings rather than null.
        if (trackinfo != null) {
            this.activity.trackInfoArtist = trackinfo.artist;
            this.activity.trackInfoAlbum = trackinfo.album;
            this.activity.trackInfoYear = trackinfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked whatever the lookup returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Every field is assigned before refreshTrackInfoFields and prepareTrackInfoDialog run,
        // and showingTrackInfo is set before the dialog is shown.
        this.activity.refreshTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
