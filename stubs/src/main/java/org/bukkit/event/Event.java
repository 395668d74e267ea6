// Stand-in for Paper's Event. The stand-in keeps the cancelled flag here, for the events that can be cancelled.
package org.bukkit.event;

public class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
