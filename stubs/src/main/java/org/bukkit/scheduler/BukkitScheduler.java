// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: runs tasks by server ticks. The host calls tick() (20
// times a second, or at once for "tick <n>"); "asynchronous" tasks run on the same tick thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler
{
	private final List<Task> tasks = new ArrayList<>();
	private long currentTick;

	private class Task implements BukkitTask
	{
		private final Plugin plugin;
		private final Runnable runnable;
		private final long period;
		private long nextRun;

		Task(Plugin plugin, Runnable runnable, long delay, long period)
		{
			this.plugin = plugin;
			this.runnable = runnable;
			this.period = period;
			this.nextRun = currentTick + Math.max(1, delay);
		}

		@Override
		public void cancel()
		{
			tasks.remove(this);
		}
	}

	private BukkitTask add(Plugin plugin, Runnable runnable, long delay, long period)
	{
		Task task = new Task(plugin, runnable, delay, period);
		tasks.add(task);
		return task;
	}

	/** Runs on the next tick. */
	public BukkitTask runTask(Plugin plugin, Runnable runnable)
	{
		return add(plugin, runnable, 1, 0);
	}

	/** First run after delay ticks (at least 1), then every period ticks (at least 1). */
	public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period)
	{
		return add(plugin, runnable, delay, Math.max(1, period));
	}

	public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable runnable, long delay, long period)
	{
		return runTaskTimer(plugin, runnable, delay, period);
	}

	public void cancelTasks(Plugin plugin)
	{
		tasks.removeIf(task -> task.plugin == plugin);
	}

	/** Host only: one server tick; runs the tasks that are due, oldest first. */
	public void tick()
	{
		currentTick++;
		for (Task task : new ArrayList<>(tasks))
		{
			if (task.nextRun > currentTick || !tasks.contains(task))
				continue;
			if (task.period > 0)
				task.nextRun += task.period;
			else
				tasks.remove(task);
			try
			{
				task.runnable.run();
			}
			catch (RuntimeException | Error e)
			{
				task.plugin.getLogger().log(Level.WARNING, "A task of " + task.plugin.getName() + " failed", e);
			}
		}
	}
}
