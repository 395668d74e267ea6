// Stand-in for Paper's PlayerInventory: 36 slots, the main hand being slot 0.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(null, 36, "Inventory");
    }

    /** The main-hand stack; an empty hand is a stack of air. */
    public ItemStack getItemInMainHand() {
        ItemStack hand = getItem(0);
        return hand == null ? new ItemStack(Material.AIR, 0) : hand;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
