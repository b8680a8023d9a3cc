package com.lorradex.acc;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread twice a second from start until stop. */
public class BlinkController
{
	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, INTERVAL_MILLIS);
	}

	public void stop()
	{
		handler.removeCallbacks(repeat);
	}
}
