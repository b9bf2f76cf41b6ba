/*
 * Shows the track-info dialog for one audio item without looked-up details. It removes dialog 3,
 * blanks artist, album, year and shoutcast, copies title and description from the item, and opens
 * dialog 2.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264724$17 implements Runnable {
	final Radio264724 radio;
	final AudioItem audioItem;

	Radio264724$17(Radio264724 radio, AudioItem item) {
		this.radio = radio;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio264724.access$5200(this.radio);
		// Here access$5400 runs before the fields are filled, while the InfoCallback path calls it
		// after.
		Radio264724.access$5400(this.radio);
		this.radio.trackInfoTitle = this.audioItem.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		Radio264724.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
