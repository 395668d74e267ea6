// Stand-in for Paper's InventoryClickEvent: a click in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends Event {

    private final Player who;
    private final Inventory top;
    private final Inventory clicked;
    private final int slot;
    private final boolean shift;

    /** {@code slot} is the index in {@code clicked}, the top inventory or the player's own. */
    public InventoryClickEvent(Player who, Inventory top, Inventory clicked, int slot, boolean shift) {
        this.who = who;
        this.top = top;
        this.clicked = clicked;
        this.slot = slot;
        this.shift = shift;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    /** The top inventory of the view. */
    public Inventory getInventory() {
        return top;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getSlot() {
        return slot;
    }

    public boolean isShiftClick() {
        return shift;
    }
}
