// Stand-in for Paper's HumanEntity: who clicks in an inventory.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class HumanEntity extends LivingEntity {

    protected HumanEntity(World world, Location location) {
        super(world, location, 0.6, 1.8);
    }
}
