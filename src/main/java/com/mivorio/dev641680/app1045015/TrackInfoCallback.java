/*
 * Fills the owner's track-info fields from a TrackInfo result plus the item's own title and
 * description, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev641680.app1045015;

final class TrackInfoCallback implements InfoCallback {
    final Shoutcastradio_1619008592_b7a6dc0a9a owner;
    final AudioItem item;
    TrackInfoCallback(Shoutcastradio_1619008592_b7a6dc0a9a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, even when a result is present.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        // Prepared after refreshTrackInfo, the reverse of the order in ShowTrackInfoRunnable.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
