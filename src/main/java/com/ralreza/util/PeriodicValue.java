package com.ralreza.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents a value that will be periodically refreshed.
 *
 * @param <T>
 *            The type of value that will be cached.
 */
public class PeriodicValue<T>
{
	// ========================================= FIELDS =========================================

	private final ValueHolder<T> loader;

	private final long periodMillis;

	private final boolean eternal;

	private boolean loaded;

	private T value;

	public final static Timer timer;

	static
	{
		// A daemon timer shared by all instances, so pending refreshes do not keep the JVM alive.
		timer = new Timer("Cache Value", true);
	}

	private TimerTask refreshTask;

	// ========================================= METHODS =========================================

	public PeriodicValue(final ValueHolder<T> loader, final long periodMillis)
	{
		this.loader = loader;
		this.periodMillis = periodMillis;
		// -1 means the value is loaded once and never refreshed.
		eternal = (this.periodMillis == -1L);
	}

	public synchronized void cancelRefresh()
	{
		if (refreshTask == null)
			return;

		// loaded stays true, so get never reschedules a cancelled refresh.
		refreshTask.cancel();
	}

	public synchronized T get()
	{
		if (!loaded)
		{
			value = loader.get();

			if (!eternal)
			{
				refreshTask = new TimerTask()
				{
					@Override
					public void run()
					{
						try
						{
							refresh();
						}
						catch (final RuntimeException e)
						{
							// Keep the previous value; the next scheduled refresh tries again.
						}
					}
				};

				// Scheduled on the first get only. The first refresh runs one period later.
				timer.scheduleAtFixedRate(refreshTask, periodMillis, periodMillis);
			}

			loaded = true;
		}

		return value;
	}

	private synchronized void setValue(final T value)
	{
		this.value = value;
	}

	public void refresh()
	{
		// loader.get runs without the lock, and only the store is synchronized.
		setValue(loader.get());
	}
}
