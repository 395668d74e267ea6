// Stand-in for Paper's ItemDisplay: an entity that shows an item's model.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {

    /** How the item is shown, as in which hand or slot. */
    public enum ItemDisplayTransform {
        NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND, HEAD, GUI, GROUND, FIXED
    }

    private ItemStack item;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    public ItemDisplay(World world, Location location) {
        super(world, location);
    }

    public void setItemStack(ItemStack item) {
        this.item = item;
    }

    public void setItemDisplayTransform(ItemDisplayTransform transform) {
        this.transform = transform;
    }

    /** What {@code look} prints of it. */
    @Override
    public String toString() {
        return "item display at " + location + " yaw=" + location.getYaw() + " " + transform
                + (transformation == null ? "" : " scale=" + transformation.getScale().x)
                + (brightness == null ? "" : " brightness=" + brightness.blockLight() + "/" + brightness.skyLight())
                + " persistent=" + isPersistent() + " item=" + item;
    }
}
