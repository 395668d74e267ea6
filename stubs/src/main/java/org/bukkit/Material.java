// Stand-in for Paper's Material: only the materials that PackLoader, its example files and its tests name, with the
// properties the code reads.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false, false, true),
    STONE(true, false, false),
    SHORT_GRASS(true, false, true),
    CHEST(true, true, false),
    BARRIER(true, false, false),
    PAPER(true, false, false),
    ARROW(true, false, false),
    EMERALD(true, false, false),
    BOOK(true, false, false);

    private final boolean item;
    private final boolean interactable;
    private final boolean replaceable;

    Material(boolean item, boolean interactable, boolean replaceable) {
        this.item = item;
        this.interactable = interactable;
        this.replaceable = replaceable;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** A block that does something when right-clicked, such as a chest. */
    public boolean isInteractable() {
        return interactable;
    }

    /** A block that a placed block takes the place of, such as grass. */
    public boolean isReplaceable() {
        return replaceable;
    }

    /** A name in any case, with or without "minecraft:"; null when there is no such material. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
