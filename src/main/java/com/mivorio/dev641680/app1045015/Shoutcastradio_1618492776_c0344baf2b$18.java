/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev641680.app1045015;

import android.widget.Toast;

final class Shoutcastradio_1618492776_c0344baf2b$18 implements Runnable {
    final Shoutcastradio_1618492776_c0344baf2b activity;

    Shoutcastradio_1618492776_c0344baf2b$18(Shoutcastradio_1618492776_c0344baf2b shoutcastradio_1618492776_c0344baf2b) {
        this.activity = shoutcastradio_1618492776_c0344baf2b;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
