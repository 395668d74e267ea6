package com.evtatec;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * A GUI definition: title, rows, background, layout offsets, glyph and the buttons by slot.
 */
public record GuiDef(
        String id,
        String title,
        int rows,
        String background,
        int offsetX, int offsetY,
        boolean hideTitle,
        char glyph,
        Map<Integer, Button> buttons
) {
    /**
     * Holds the contents of one slot. GuiDef.buttons maps each slot index to its Button.
     */
    public record Button(
            String item,
            Material material,
            String name,
            List<String> lore,
            List<String> commands
    ) {
    }
}
