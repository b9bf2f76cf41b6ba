/*
 * Shows the info dialog for an item without track metadata: closes dialog 3 and stops progress,
 * clears artist, album, year and Shoutcast, takes title and description from the item, then opens
 * dialog 2. refreshInfoDisplay runs before these fields are set.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264404$17 implements Runnable {
	final Radio264404 outer;
	final AudioItem item;

	Radio264404$17(Radio264404 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
    public final void run() {
		outer.removeDialog(3);
		outer.stopUpdateProgress();
        outer.refreshInfoDisplay();
    	outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.showStreamInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
