package com.mivorio.dev641680.app1045015;

    /** Track info loaded callback */
final class TrackInfoLoadCallback implements InfoCallback {
        final Radio264725 radio;
        final AudioItem item;

        TrackInfoLoadCallback(Radio264725 radio, AudioItem item) {
            super();
            this.radio = radio;
            this.item = item;
        }

    /**
     * Title and description always come from the item. A null info leaves artist, album and year
     * empty. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onInfoLoaded(TrackInfo info) {
            radio.removeDialog(3);
            radio.clearTrackInfo();
            radio.infoTitle = item.title;
            if (info != null) {
                radio.infoArtist = info.artist;
                radio.infoAlbum = info.album;
                radio.infoYear = info.year;
            } else {
                radio.infoArtist = "";
                radio.infoAlbum = "";
                radio.infoYear = "";
            }
            radio.infoShoutcast = "";
            radio.infoDescription = item.description;
            radio.updateTrackInfoViews();
            // The flag is set before the controls update, so the controls reflect the shown state.
            radio.showingTrackInfo = true;
            radio.updateTrackInfoControls();
            radio.showDialog(2);
        }
    }
