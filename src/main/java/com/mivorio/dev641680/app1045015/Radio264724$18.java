/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev641680.app1045015;

import android.widget.Toast;

final class Radio264724$18 implements Runnable {
	final Radio264724 radio;

	Radio264724$18(Radio264724 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
