/*
 * Receives stream statistics for one audio item and passes them to the owning Radio264403 to show
 * with that item. For error types -3 and -1 it keeps the response body in the radio's lastBadHtml.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264403$15 implements StreamStatsFetcher.ResultCallback {
    final Radio264403 radio;
    final AudioItem item;

    Radio264403$15(Radio264403 radio, final AudioItem item) {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onResult(StreamStats streamData) {
        radio.showTrackInfo(item, streamData);
    }

    @Override
    public final void onError(String body, int errorType) {
        // Keep the response body for these error types
        if (errorType == -3 || errorType == -1) {
            radio.lastBadHtml = body;
        }
    }
}
