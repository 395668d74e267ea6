// Stand-in for Paper's Inventory: numbered slots, a title and a holder.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    /**
     * Any size is taken here; Bukkit.createInventory accepts only multiples of 9 from 9 to 54.
     */
    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item;
    }

    /**
     * Fills similar stacks first, then empty slots, up to each stack's size.
     *
     * @return what didn't fit, by the index of the argument it came from
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack add = stacks[i].clone();
            int max = add.getMaxStackSize();
            for (ItemStack at : items) {
                if (at != null && at.isSimilar(add)) {
                    int moved = Math.max(0, Math.min(max - at.getAmount(), add.getAmount()));
                    at.setAmount(at.getAmount() + moved);
                    add.setAmount(add.getAmount() - moved);
                }
            }
            for (int s = 0; s < items.length && add.getAmount() > 0; s++) {
                if (items[s] == null) {
                    items[s] = add.clone();
                    items[s].setAmount(Math.min(max, add.getAmount()));
                    add.setAmount(add.getAmount() - items[s].getAmount());
                }
            }
            if (add.getAmount() > 0) left.put(i, add);
        }
        return left;
    }
}
