package com.galrimex.via.vallen.kalhonahoo;

import android.widget.Toast;

final class Audio250790$19 implements Runnable {

    Audio250790$19(Audio250790 audio250790) {
        super();
        owner = audio250790;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay open after the failure.
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    final Audio250790 owner;
}
