/*
 * Reads GUI definitions from every .yml or .yaml file in the guis folder into a map keyed by
 * lowercased id, which GuiManager uses through get. load rebuilds the map from scratch, reading
 * files in sorted order so each GUI's private-use glyph is assigned in a repeatable order. parse
 * turns one section into a GuiDef with clamped rows and validated button slots.
 */
package com.evtatec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads GUI definitions from the {@code guis} folder in the plugin's data folder.
 *
 * <p>Each GUI gets its own private-use glyph (U+E000 onward), assigned in load order.
 */
public final class GuiRegistry {

    private final PackLoader plugin;
    /**
     * Insertion order is load order, so all() and ids() list GUIs as they appear across files.
     */
    private final Map<String, GuiDef> guis = new LinkedHashMap<>();

    public GuiRegistry(PackLoader plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Cleared first, so a folder read failure leaves no GUIs loaded.
        guis.clear();
        Path dir = plugin.getDataFolder().toPath().resolve("guis");
        List<Path> files;
        try {
            Files.createDirectories(dir);
            try (Stream<Path> s = Files.list(dir)) {
                files = s.filter(p -> {
                    String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    // Hidden files are skipped; sorting by path fixes the order in which glyphs
                    // are handed out.
                    return !n.startsWith(".") && (n.endsWith(".yml") || n.endsWith(".yaml"));
                }).sorted().toList();
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not read guis folder: " + ex.getMessage());
            return;
        }

        // Counts accepted GUIs across all files; skipped ids use no glyph. A repeated id replaces
        // the earlier definition but still takes the next glyph.
        int index = 0;
        for (Path file : files) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file.toFile());
            ConfigurationSection root = cfg.getConfigurationSection("guis");
            if (root == null) continue;

            for (String rawId : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(rawId);
                if (s == null) continue;
                String id = rawId.toLowerCase(Locale.ROOT);

                if (!id.matches("[a-z0-9_]+")) {
                    plugin.getLogger().warning(file.getFileName() + ": invalid gui id '" + rawId
                        + "' (use a-z, 0-9, _).");
                    continue;
                }
                // 4000 glyphs from U+E000 end at U+EF9F, inside the Private Use Area.
                if (index >= 4000) {
                    plugin.getLogger().warning("Too many GUIs, ignoring '" + id + "'.");
                    continue;
                }
                guis.put(id, parse(id, s, (char) (0xE000 + index)));
                index++;
            }
        }
        plugin.getLogger().info("Loaded " + guis.size() + " custom GUI(s).");
    }

    private GuiDef parse(String id, ConfigurationSection s, char glyph) {
        // Example: rows 10 becomes 6, rows 0 becomes 1, and a missing value gives 3.
        int rows = Math.max(1, Math.min(6, s.getInt("rows", 3)));
        String background = normalize(s.getString("background"));

        Map<Integer, GuiDef.Button> buttons = new LinkedHashMap<>();
        ConfigurationSection bsec = s.getConfigurationSection("buttons");
        if (bsec != null) {
            for (String key : bsec.getKeys(false)) {
                int slot;
                try {
                    slot = Integer.parseInt(key.trim());
                } catch (NumberFormatException ex) {
                    plugin.getLogger().warning("GUI '" + id + "': button slot '" + key + "' is not a number.");
                    continue;
                }
                // Slots must fit the grid: 3 rows allow slots 0 to 26.
                if (slot < 0 || slot >= rows * 9) {
                    plugin.getLogger().warning("GUI '" + id + "': slot " + slot + " is outside the "
                        + rows + " row(s).");
                    continue;
                }
                ConfigurationSection b = bsec.getConfigurationSection(key);
                if (b == null) continue;

                Material mat = Material.matchMaterial(b.getString("material", "STONE"));
                // Unknown or non-item materials fall back to STONE instead of dropping the button.
                if (mat == null || !mat.isItem()) mat = Material.STONE;
                buttons.put(slot, new GuiDef.Button(
                    b.getString("item"), mat, b.getString("name"),
                    b.getStringList("lore"), b.getStringList("commands")));
            }
        }

        return new GuiDef(id, s.getString("title", ""), rows, background,
            s.getInt("offset_x", 0), s.getInt("offset_y", 0),
            s.getBoolean("hide_title", false), glyph, buttons);
    }

    /**
     * Example: 'Menus/Shop.PNG' becomes '<namespace>:menus/shop'; a value with a colon keeps its
     * own namespace, and a blank value gives null.
     */
    private String normalize(String v) {
        if (v == null || v.isBlank()) return null;
        String s = v.trim().toLowerCase(Locale.ROOT);
        if (s.endsWith(".png")) s = s.substring(0, s.length() - 4);
        return s.contains(":") ? s : plugin.getPackNamespace() + ":" + s;
    }

    /**
     * Views of the live map, so they change on the next load.
     */
    public Collection<GuiDef> all() { return guis.values(); }
    public Set<String> ids() { return guis.keySet(); }

    public GuiDef get(String id) {
        // Lookup is case-insensitive to match the lowercased keys; null gives null.
        return id == null ? null : guis.get(id.toLowerCase(Locale.ROOT));
    }
}
