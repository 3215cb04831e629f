package com.jaldevio.drill;

import android.os.AsyncTask;

/** A background lookup of a track's info, kept and cancelled by the audio screen. */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, String, Void> {
}
