/*
 * Fills the owner's track-info fields from the AudioItem alone and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev641680.app1045015;

/** Shows the track info dialog with only the item's own details. */
final class Shoutcastradio_1619008592_b7a6dc0a9a_ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1619008592_b7a6dc0a9a owner;
    final AudioItem item;
    Shoutcastradio_1619008592_b7a6dc0a9a_ShowTrackInfoRunnable(Shoutcastradio_1619008592_b7a6dc0a9a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {

        // Dialog 3 is removed and the pending track-info task cleared before the fields are
        // overwritten.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        // Prepared before the fields are set, whereas TrackInfoCallback prepares the dialog after
        // refreshTrackInfo.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
