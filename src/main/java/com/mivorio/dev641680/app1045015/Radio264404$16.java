/*
 * When track info arrives, closes dialog 3, stops progress updates, fills the activity's info
 * fields from the item and the track info, and opens dialog 2. A null trackInfo sets artist, album
 * and year to empty strings, and the Shoutcast field is cleared in both cases.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264404$16 implements InfoCallback {
	final Radio264404 outer;
	final AudioItem item;

	Radio264404$16(Radio264404 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopUpdateProgress();
		outer.infoTitle = item.title;
        if (trackInfo != null) {
        	outer.infoArtist = trackInfo.artist;
        	outer.infoAlbum = trackInfo.album;
        	outer.infoYear = trackInfo.year;
        } else {
        	outer.infoArtist = "";
        	outer.infoAlbum = "";
        	outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.showStreamInfo();
        outer.showingTrackInfo = true;
        outer.refreshInfoDisplay();
        outer.showDialog(2);
	}
}
