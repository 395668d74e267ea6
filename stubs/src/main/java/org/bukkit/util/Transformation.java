// Stand-in for Paper's Transformation: how a display entity moves, turns and scales what it shows.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class Transformation {

    private final Vector3f scale;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this.scale = scale;
    }

    public Vector3f getScale() {
        return scale;
    }
}
