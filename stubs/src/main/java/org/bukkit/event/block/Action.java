// Stand-in for Paper's Action: which click a PlayerInteractEvent is.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
