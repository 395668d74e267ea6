// Stand-in for Paper's Block: one position of the stand-in world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Each lookup makes a new Block and equals is not overridden, so two Blocks at one position are
 * not equal, unlike Paper.
 */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /** The stand-in has no block physics, so {@code applyPhysics} changes nothing. */
    public void setType(Material type, boolean applyPhysics) {
        world.setType(x, y, z, type);
    }

    public boolean isReplaceable() {
        return getType().isReplaceable();
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public BlockState getState() {
        return new BlockState(this, getType());
    }
}
