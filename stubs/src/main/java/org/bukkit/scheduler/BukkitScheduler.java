// Stand-in for Paper's BukkitScheduler: tasks on the tick thread, or on a worker thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs the task on the tick thread, on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task on the tick thread after {@code delay} ticks. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
