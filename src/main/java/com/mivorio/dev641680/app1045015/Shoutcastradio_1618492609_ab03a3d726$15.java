/*
 * Receives the result of a ShoutcastInfoTask for one AudioItem captured at construction, and hands
 * the returned stream stats to the activity's showTrackInfo together with that item.
 */
package com.mivorio.dev641680.app1045015;

final class Shoutcastradio_1618492609_ab03a3d726$15 implements ShoutcastInfoTask.ResultCallback {
    final Shoutcastradio_1618492609_ab03a3d726 activity;

    final AudioItem item;

    Shoutcastradio_1618492609_ab03a3d726$15(Shoutcastradio_1618492609_ab03a3d726 shoutcastradio_1618492609_ab03a3d726, AudioItem audioiteminner) {
        this.activity = shoutcastradio_1618492609_ab03a3d726;
        this.item = audioiteminner;
    }

    @Override
    public final void onStreamStats(StreamStats streamstats) {
        this.activity.showTrackInfo(this.item, streamstats);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the passed text in the activity's lastBadHtml; every
        // other code is ignored.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = s;
        }
    }
}
