package com.zalretec.ringtonemobilelegendshd;

import android.os.AsyncTask;

/**
 * A track-info fetch. The screens keep the running one here and call {@code cancel(true)} when
 * the progress dialog is cancelled or the screen goes away; a cancelled task delivers nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
