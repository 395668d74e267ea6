// Stand-in for a Paper world: one flat world (stone below y 64, air above) with block types by position and
// entities; nothing is saved.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public class World {

    private final Server server;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();
    public final List<Entity> entities = new CopyOnWriteArrayList<>();

    World(Server server) {
        this.server = server;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** The type at a position: what was set there, else the flat world's. */
    public Material getType(int x, int y, int z) {
        Material set = blocks.get(List.of(x, y, z));
        if (set != null) return set;
        return y >= getMinHeight() && y < 64 ? Material.STONE : Material.AIR;
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public List<Entity> getNearbyEntities(Location center, double x, double y, double z) {
        return getNearbyEntities(new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
                center.getX() + x, center.getY() + y, center.getZ() + z));
    }

    public List<Entity> getNearbyEntities(BoundingBox box) {
        return entities.stream().filter(e -> box.overlaps(e.getBoundingBox())).toList();
    }

    /** Makes the entity, lets {@code setup} finish it, then adds it to the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        try {
            T entity = type.getDeclaredConstructor(World.class, Location.class).newInstance(this, location.clone());
            setup.accept(entity);
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot spawn " + type.getSimpleName(), e);
        }
    }

    /** The stand-in has no item entities: a drop is printed. */
    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("dropped " + item + " at " + location);
    }

    /** The stand-in has no clients to play it to: a sound is printed. */
    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("sound " + sound + " at " + location);
    }
}
