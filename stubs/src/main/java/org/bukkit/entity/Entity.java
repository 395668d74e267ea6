// Stand-in for Paper's Entity: a thing in the stand-in world with a location and a persistent data container.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;

public class Entity {

    private final World world;
    protected Location location;
    private final double width;
    private final double height;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private boolean persistent = true;

    protected Entity(World world, Location location, double width, double height) {
        this.world = world;
        this.location = location;
        this.width = width;
        this.height = height;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return location.clone();
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    /** The box it takes up: {@code width} wide around its location, {@code height} tall above it. */
    public BoundingBox getBoundingBox() {
        double w = width / 2;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w,
                location.getX() + w, location.getY() + height, location.getZ() + w);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void remove() {
        world.entities.remove(this);
    }
}
