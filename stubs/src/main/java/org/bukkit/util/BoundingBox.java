// Stand-in for Paper's BoundingBox: an axis-aligned box.
package org.bukkit.util;

import org.bukkit.block.Block;

public record BoundingBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {

    /** The block's whole cell. */
    public static BoundingBox of(Block block) {
        return new BoundingBox(block.getX(), block.getY(), block.getZ(), block.getX() + 1, block.getY() + 1, block.getZ() + 1);
    }

    /** True when the boxes share more than a face; a box of no size strictly inside the other overlaps it. */
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }
}
