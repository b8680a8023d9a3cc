package com.lorradex.acc;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup off the main thread. Its result reaches its callback on the main thread; a
 * lookup that fails runs the screen's failure step there instead.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	private final Runnable failure;

	protected MetadataTask(Runnable failure)
	{
		this.failure = failure;
	}

	/** @return the result, or null when the lookup failed */
	protected abstract Result lookUp(Params param) throws IOException;

	protected abstract void deliver(Result result);

	@SafeVarargs
	@Override
	protected final Result doInBackground(Params... params)
	{
		try
		{
			return lookUp(params[0]);
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result)
	{
		if (result != null)
			deliver(result);
		else
			failure.run();
	}
}
