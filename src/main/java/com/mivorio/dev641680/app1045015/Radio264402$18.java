/*
 * Handles a failed track-info lookup by closing dialog 3 and showing the unable-to-get-track-info
 * message as a long toast.
 */
package com.mivorio.dev641680.app1045015;

import android.widget.Toast;

final class Radio264402$18 implements Runnable {
    final Radio264402 radio;

    Radio264402$18(final Radio264402 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
