/*
 * Forwards stream statistics for one audio item to the activity's showStreamInfo; on error codes
 * -3 or -1 it stores the returned HTML in lastBadHtml, and it ignores other error codes.
 */
package com.mivorio.dev641680.app1045015;

final class Radio264404$15 implements StreamStatsFetcher.Listener {
	final Radio264404 outer;
	final AudioItem item;

	Radio264404$15(Radio264404 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

        @Override
		public final void onStreamStats(StreamStats stats) {
			outer.showStreamInfo(item, stats);
		}

        @Override
		public final void onError(String html, int errorCode) {
			if (errorCode == -3 || errorCode == -1) {
				outer.lastBadHtml = html;
			}
		}
}
