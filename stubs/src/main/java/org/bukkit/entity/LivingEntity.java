// Stand-in for Paper's LivingEntity.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class LivingEntity extends Entity {

    protected LivingEntity(World world, Location location, double width, double height) {
        super(world, location, width, height);
    }

    /** An animation other players would see; the stand-in has none to show. */
    public void swingMainHand() {
    }
}
