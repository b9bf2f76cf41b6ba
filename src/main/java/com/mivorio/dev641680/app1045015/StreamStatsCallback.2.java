/*
 * Passes stream stats for an item to the owner's showTrackInfo, and on certain errors keeps the
 * returned HTML in the owner's lastBadHtml.
 */
package com.mivorio.dev641680.app1045015;

final class Shoutcastradio_1619008592_b7a6dc0a9a_StreamStatsCallback implements ResultCallback {
    final Shoutcastradio_1619008592_b7a6dc0a9a owner;
    final AudioItem item;
    Shoutcastradio_1619008592_b7a6dc0a9a_StreamStatsCallback(Shoutcastradio_1619008592_b7a6dc0a9a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onStats(StreamStats s) {
        this.owner.showTrackInfo(this.item, s);
    }

    @Override
    public final void onError(String html, int error_code) {
        // Only codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
        if (error_code == -3 ||
                error_code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
