// Stand-in for Paper's Display entity: transformation and brightness.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Transformation;

public class Display extends Entity {

    /** Block and sky light to render with, in place of the world's. */
    public record Brightness(int blockLight, int skyLight) {
    }

    protected Transformation transformation;
    protected Brightness brightness;

    protected Display(World world, Location location) {
        super(world, location, 0, 0);
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }
}
