/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev641680.app1045015;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio264407 radio;

    UnableToGetTrackInfoRunnable(Radio264407 aRadio) {
        this.radio = aRadio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
