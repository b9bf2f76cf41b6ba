/*
 * Result callback for a ShoutcastInfoTask started for one AudioItem: loaded stream stats open the
 * activity's track-info dialog for that item, and a response with code -3 or -1 keeps its HTML in
 * the activity's lastBadHtml.
 */
package com.mivorio.dev641680.app1045015;

final class Shoutcastradio_1579071021_ec0e9f68af$15 implements ShoutcastInfoTask.ResultCallback {
    final Shoutcastradio_1579071021_ec0e9f68af activity;
    final AudioItem item;

    Shoutcastradio_1579071021_ec0e9f68af$15(Shoutcastradio_1579071021_ec0e9f68af shoutcastradio_1579071021_ec0e9f68af, AudioItem audioItem) {
        this.activity = shoutcastradio_1579071021_ec0e9f68af;
        this.item = audioItem;
    }

    @Override
    public final void onStatsLoaded(StreamStats streamStats) {
        this.activity.showTrackInfoDialog(this.item, streamStats);
    }

    @Override
    public final void onResponse(String html, int httpResponseCode) {
        if (httpResponseCode == -3 || httpResponseCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
