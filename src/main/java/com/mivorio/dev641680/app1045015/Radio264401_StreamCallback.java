/*
 * Receives stream stats for one AudioItem and passes them, with that item, to showTrackInfo.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264401_StreamCallback implements StreamStatsFetcher.Listener {
    final Radio264401 radio;
    final AudioItem item;

    Radio264401_StreamCallback(Radio264401 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatsReceived(StreamStats streamStats) {
        radio.showTrackInfo(item, streamStats);
    }

    @Override
    public final void onError(String html, int result) {
        // Only error results -3 and -1 keep the returned html in lastBadHtml; any other result is
        // ignored.
        if (result == -3  ||  result == -1) {
            radio.lastBadHtml = html;
        }
    }
}
