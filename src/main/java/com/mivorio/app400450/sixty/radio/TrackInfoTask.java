package com.mivorio.app400450.sixty.radio;

import android.os.AsyncTask;

/**
 * A track-info lookup running in the background, the one a page keeps so it can cancel it: a
 * stream server's status (StreamInfoTask) or a file's tags (UrlInfoTask, AssetInfoTask). Each
 * tells its listener the result on the main thread; a cancelled lookup tells nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
