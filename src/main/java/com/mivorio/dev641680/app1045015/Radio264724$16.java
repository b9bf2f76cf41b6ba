/*
 * Fills the track-info fields of Radio264724 for one audio item once the lookup returns. It then
 * removes dialog 3, shows dialog 2 and marks track info as showing.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264724$16 implements InfoCallback {
	final Radio264724 radio;
	final AudioItem audioItem;

	Radio264724$16(Radio264724 radio, AudioItem item) {
		this.radio = radio;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);
		Radio264724.access$5200(this.radio);
		this.radio.trackInfoTitle = this.audioItem.title;
		// A null result clears artist, album and year to empty strings, so values from an earlier
		// item do not remain.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The shoutcast field is always blanked, and the description always comes from the audio
		// item, not from the lookup.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		Radio264724.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio264724.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
