/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev641680.app1045015;

import android.widget.Toast;

final class Shoutcastradio_1619008592_b7a6dc0a9a_TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1619008592_b7a6dc0a9a owner;
    Shoutcastradio_1619008592_b7a6dc0a9a_TrackInfoErrorRunnable(Shoutcastradio_1619008592_b7a6dc0a9a owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
