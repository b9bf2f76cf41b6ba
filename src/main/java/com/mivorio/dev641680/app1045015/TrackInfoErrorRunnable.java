/*
 * Runnable that removes dialog 3 from the radio screen and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev641680.app1045015;

import android.widget.Toast;

        /** Track info error runnable */
final class TrackInfoErrorRunnable implements Runnable {
        final Radio264725 radio;

        TrackInfoErrorRunnable(Radio264725 radio) {
            super();
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
