/*
 * Removes dialog 3 on the owning Radio264403 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev641680.app1045015;

import android.widget.Toast;

final class Radio264403$18 implements Runnable {
    final Radio264403 radio;

    Radio264403$18(Radio264403 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
