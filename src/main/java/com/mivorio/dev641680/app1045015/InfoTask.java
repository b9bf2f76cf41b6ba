package com.mivorio.dev641680.app1045015;

import android.os.AsyncTask;

/**
 * A background look-up for the track-info dialog: stream statistics (ShoutcastInfoTask) or the tags
 * of an asset or remote file (AssetInfoTask, RemoteInfoTask). The result reaches the listener on
 * the UI thread.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
