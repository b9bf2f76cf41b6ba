/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast (duration 1 is Toast.LENGTH_LONG).
 */
package com.mivorio.dev641680.app1045015;

import android.widget.Toast;

final class Shoutcastradio_1579071021_ec0e9f68af$18 implements Runnable {
    final Shoutcastradio_1579071021_ec0e9f68af activity;

    Shoutcastradio_1579071021_ec0e9f68af$18(Shoutcastradio_1579071021_ec0e9f68af shoutcastradio_1579071021_ec0e9f68af) {
        this.activity = shoutcastradio_1579071021_ec0e9f68af;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
