/*
 * Passes a ShoutcastInfoTask result and its AudioItem to the activity's showTrackInfo; on an error
 * it only records the returned HTML.
 */
package com.mivorio.dev641680.app1045015;

final class TrackInfoResultCallback implements ShoutcastInfoTask.ResultCallback {
    final Radio264407 radio;
    final AudioItem item;

    TrackInfoResultCallback(Radio264407 aRadio, AudioItem item) {
        this.radio = aRadio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStats data) {
        radio.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML; other codes change nothing and show nothing.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
