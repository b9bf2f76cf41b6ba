/*
 * Shows the details dialog for an AudioItem using only its title and description: it removes
 * dialog 3, resets and refreshes the track state, blanks the artist, album, year and shoutcast
 * fields, updates the views, then shows dialog 2.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264401_ShowDetailsTask implements Runnable {
    final Radio264401 radio;
    final AudioItem item;

    Radio264401_ShowDetailsTask(Radio264401 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackState();
        radio.refreshPlayerState();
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
