/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev641680.app1045015;

import android.widget.Toast;

final class Shoutcastradio_1618492609_ab03a3d726$18 implements Runnable {
    final Shoutcastradio_1618492609_ab03a3d726 activity;

    Shoutcastradio_1618492609_ab03a3d726$18(Shoutcastradio_1618492609_ab03a3d726 shoutcastradio_1618492609_ab03a3d726) {
        this.activity = shoutcastradio_1618492609_ab03a3d726;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
