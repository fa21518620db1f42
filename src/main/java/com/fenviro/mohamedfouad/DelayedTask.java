/*
 * Wraps the caller's runnable in one that posts itself again after each run, checking the flag
 * both before and after the wrapped work.
 */
package com.fenviro.mohamedfouad;

import android.os.Handler;

/**
 * Runs a task every delayMillis on the main thread for as long as it stays scheduled. The owner posts
 * {@link #task} and sets {@link #scheduled}; clearing the flag and removing the callbacks stops it.
 */
final class DelayedTask
{
	/**
	 * new Handler() binds to the looper of the constructing thread, so this object must be built
	 * on a thread that has a looper.
	 */
	final Handler handler = new Handler();
	final long delayMillis;
	volatile boolean scheduled;
	final Runnable task;

	DelayedTask(Runnable runnable)
	{
		this(runnable, 500L);
	}

	DelayedTask(final Runnable runnable, long delayMillis)
	{
		this.delayMillis = delayMillis;
		this.task = new Runnable()
		{
			@Override
			public void run()
			{
				// Checked before running, so a post still queued when the flag was cleared does
				// nothing.
				if (!scheduled)
					return;
				runnable.run();
				// Checked again because the runnable itself may clear the flag; in that case no
				// further post is made.
				if (scheduled)
					handler.postDelayed(this, DelayedTask.this.delayMillis);
			}
		};
	}
}
