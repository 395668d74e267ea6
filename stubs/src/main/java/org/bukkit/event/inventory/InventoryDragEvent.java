// Stand-in for Paper's InventoryDragEvent: a drag over slots of an open view.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends Event {

    private final Inventory top;
    private final Set<Integer> rawSlots;

    /** Raw slots below the top inventory's size are its own, the others the player's. */
    public InventoryDragEvent(Player who, Inventory top, Set<Integer> rawSlots) {
        this.top = top;
        this.rawSlots = rawSlots;
    }

    public Inventory getInventory() {
        return top;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
