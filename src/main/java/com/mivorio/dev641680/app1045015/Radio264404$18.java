/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev641680.app1045015;

import android.widget.Toast;

final class Radio264404$18 implements Runnable {
	final Radio264404 outer;

	Radio264404$18(Radio264404 activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
