/*
 * Passes Shoutcast stats for one audio item back to the radio screen it was built with, and keeps
 * the returned HTML on the screen for two error codes.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264402$15 implements ShoutcastInfoTask.ResultCallback {
    final Radio264402 radio;
    final AudioItem item;

    Radio264402$15(final Radio264402 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStats(final StreamStats stats) {
        Radio264402.access$3100(this.radio, this.item, stats);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Any other error code is ignored, so lastBadHtml keeps its earlier value.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.radio.lastBadHtml = html;
        }
    }
}
