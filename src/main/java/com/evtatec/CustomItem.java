package com.evtatec;

import java.util.List;

import org.bukkit.Material;

/**
 * One custom item declared in the configuration.
 */
public record CustomItem(
        String id,
        String displayName,
        List<String> lore,
        Material material,
        String itemModel,
        boolean generate,
        String model,
        String texture,
        String parent,
        Integer customModelData,
        boolean glint,
        boolean unbreakable,
        boolean hideFlags,
        BlockDef block          // null = plain item, not a placeable block
) {
    /**
     * Placeable block: right-click a surface to place it.
     *
     * <p>Mechanically this is a vanilla {@code minecraft:barrier} block with an {@code ItemDisplay} entity inside it
     * rendering the model. The yaw follows the player's facing, snapped to {@code rotationStep}.
     *
     * <p>NOTE: the barrier hitbox is solid even though it renders as nothing.
     *
     * @param scale           scale of the model (1.0 = original size)
     * @param rotationStep    snap yaw to increments of this many degrees (0 or less = no rotation)
     * @param transform       display context name, e.g. FIXED, NONE, GROUND, HEAD; unknown names fall back to NONE
     * @param glow            render at full brightness ignoring world light
     * @param sound           vanilla block sound set used for placing and breaking, e.g. "stone", "wood", "glass"
     */
    public record BlockDef(float scale, int rotationStep, String transform, boolean glow, String sound) {
    }
}
