/*
 * Callback for a stream-info request about one audio item. A result is forwarded to Radio264724
 * together with that item, and on error codes -3 or -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264724$15 implements ShoutcastInfoTask.ResultCallback {
	final Radio264724 radio;
	final AudioItem audioItem;

	Radio264724$15(Radio264724 radio, AudioItem item) {
		this.radio = radio;
		this.audioItem = item;
	}

	@Override
	public final void onResult(StreamStats streamStats) {
		Radio264724.access$3100(this.radio, this.audioItem, streamStats);
	}

	@Override
	public final void onError(String html, int jsonErrorCode) {
		// Any other error code is ignored and leaves lastBadHtml unchanged.
		if ((-3 == jsonErrorCode) || (-1 == jsonErrorCode))
			this.radio.lastBadHtml = html;
	}
}
