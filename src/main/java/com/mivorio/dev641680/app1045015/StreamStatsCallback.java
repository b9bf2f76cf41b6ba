/*
 * Result callback for a Shoutcast info request about one audio item: loaded stats go to the radio
 * screen's track info display, and results -1 and -3 record the filename in lastBadHtml.
 */
package com.mivorio.dev641680.app1045015;

/** Stream stats callback  */
final class StreamStatsCallback implements ShoutcastInfoTask.ResultCallback {
    final Radio264725 radio;
    final AudioItem item;

    StreamStatsCallback(Radio264725 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(StreamStats stats) {
        radio.showTrackInfo(item, stats);
    }

	@Override
	public final void onResult(String filename, int result) {
		if (result == -3 || result == -1) {
			radio.lastBadHtml = filename;
		}
	}
}
