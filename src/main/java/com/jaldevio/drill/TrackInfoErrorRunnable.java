/*
 * On failure, removes the owner's dialog id 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.jaldevio.drill;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio199564 owner;

    TrackInfoErrorRunnable(Audio199564 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
