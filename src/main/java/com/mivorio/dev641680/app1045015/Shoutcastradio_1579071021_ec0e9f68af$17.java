/*
 * Runnable that opens the activity's track-info dialog for one AudioItem without any looked-up
 * details: after closing dialog 3 and clearing the fields, only title and description come from
 * the item and the rest are emptied. Unlike the $16 callback, it prepares the dialog before
 * assigning the fields, then refreshes them.
 */
package com.mivorio.dev641680.app1045015;

final class Shoutcastradio_1579071021_ec0e9f68af$17 implements Runnable {
    final Shoutcastradio_1579071021_ec0e9f68af activity;
    final AudioItem item;

    Shoutcastradio_1579071021_ec0e9f68af$17(Shoutcastradio_1579071021_ec0e9f68af shoutcastradio_1579071021_ec0e9f68af, AudioItem audioItem) {
        this.activity = shoutcastradio_1579071021_ec0e9f68af;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Shoutcastradio_1579071021_ec0e9f68af.resetTrackInfo(this.activity);
        Shoutcastradio_1579071021_ec0e9f68af.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Shoutcastradio_1579071021_ec0e9f68af.refreshTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
