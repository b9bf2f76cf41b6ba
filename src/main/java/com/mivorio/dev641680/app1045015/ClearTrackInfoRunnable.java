/*
 * Runnable that swaps the radio screen's track info for a plain view of one audio item: it removes
 * dialog 3 and resets the track info and its controls. It then sets only the item's title and
 * description, blanks the other fields and, with the showing flag set, opens dialog 2.
 */
package com.mivorio.dev641680.app1045015;

      /** Clear track info runnable */
final class ClearTrackInfoRunnable implements Runnable {
        final Radio264725 radio;
        final AudioItem item;

        ClearTrackInfoRunnable(Radio264725 radio, AudioItem item) {
            super();
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.clearTrackInfo();
            radio.updateTrackInfoControls();
            radio.infoTitle = item.title;
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
            radio.infoShoutcast = "";
            radio.infoDescription = item.description;
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
