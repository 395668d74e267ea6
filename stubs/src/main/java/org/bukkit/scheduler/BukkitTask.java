// Stand-in for Paper's BukkitTask: what scheduling returns; nobody here keeps it.
package org.bukkit.scheduler;

public class BukkitTask {
}
