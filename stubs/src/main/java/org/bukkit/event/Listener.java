// Stand-in for Paper's Listener: a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
