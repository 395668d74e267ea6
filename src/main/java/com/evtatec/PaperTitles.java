package com.evtatec;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Makes inventories whose title draws a GUI background glyph. It is the only class that touches Adventure, so
 * {@link GuiManager} can fall back to plain titles on servers without it.
 */
final class PaperTitles {

    private PaperTitles() {
    }

    /**
     * The glyphs are drawn in the {@code <namespace>:gui} font and in white, so the background isn't tinted; the
     * title follows in the default font, its § codes kept.
     */
    static Inventory create(InventoryHolder holder, int size, String namespace, String glyphs, String title) {
        Component text = Component.text()
                .append(Component.text(glyphs, NamedTextColor.WHITE).font(Key.key(namespace, "gui")))
                .append(LegacyComponentSerializer.legacySection().deserialize(title))
                .build();
        return Bukkit.createInventory(holder, size, text);
    }
}
