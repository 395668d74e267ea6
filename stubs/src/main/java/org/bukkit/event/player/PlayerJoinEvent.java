// Stand-in for Paper's PlayerJoinEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

    /**
     * Carries no join message, unlike Bukkit's.
     */
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
