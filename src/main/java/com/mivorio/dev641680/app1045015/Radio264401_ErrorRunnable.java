/*
 * Removes dialog 3 from the given Radio264401 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev641680.app1045015;

import android.widget.Toast;

final class Radio264401_ErrorRunnable implements Runnable {
    final Radio264401 radio;

    Radio264401_ErrorRunnable(Radio264401 radio) {
        this.radio =radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
