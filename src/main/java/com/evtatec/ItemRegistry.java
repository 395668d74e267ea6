/*
 * Reads custom item definitions from the items section of each YAML file in the items folder and
 * builds ItemStacks from them. load rebuilds the map in sorted file order. parse validates one
 * entry and resolves its model, texture, item model and block settings into a CustomItem. create
 * turns a stored item into a stack whose persistent data holds its id, and idOf reads that id back
 * so such stacks can be recognised later.
 */
package com.evtatec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Loads custom items from the {@code items} section of YAML files in the plugin's
 * {@code items} folder, and builds item stacks tagged with their id.
 */
public final class ItemRegistry {

    /**
     * Ids must be lowercase letters, digits or underscores after lowercasing.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]+");

    private final PackLoader plugin;
    /**
     * Tag key under which create stores the item id and idOf reads it.
     */
    private final NamespacedKey idKey;
    private final Map<String, CustomItem> items = new LinkedHashMap<>();
    /**
     * Limits the missing item-model warning to once per registry; load does not reset it.
     */
    private boolean warnedItemModel;

    public ItemRegistry(PackLoader plugin) {
        this.plugin = plugin;
        this.idKey = new NamespacedKey(plugin, "item_id");
    }

    public void load() {
        // Cleared first, so a folder read failure leaves no items.
        items.clear();
        Path dir = plugin.getDataFolder().toPath().resolve("items");
        List<Path> files;
        try {
            Files.createDirectories(dir);
            try (Stream<Path> s = Files.list(dir)) {
                // Hidden files are skipped and the list sorted, so on a duplicate id the file
                // later in sort order wins.
                files = s.filter(p -> {
                    String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    return !n.startsWith(".") && (n.endsWith(".yml") || n.endsWith(".yaml"));
                }).sorted().toList();
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not read items folder: " + ex.getMessage());
            return;
        }

        for (Path file : files) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file.toFile());
            ConfigurationSection root = cfg.getConfigurationSection("items");
            if (root == null) continue;

            for (String rawId : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(rawId);
                if (s == null) continue;

                CustomItem item = parse(file.getFileName().toString(), rawId, s);
                if (item != null) {
                    // A duplicate replaces the earlier entry but keeps its original position in
                    // the map's order.
                    if (items.containsKey(item.id())) {
                        plugin.getLogger().warning("Duplicate item id '" + item.id() + "' in " + file.getFileName()
                            + " - overriding the earlier one.");
                    }
                    items.put(item.id(), item);
                }
            }
        }

        // Counts items that will be placeable, whether from a block section or block: true.
        long blocks = items.values().stream().filter(i -> i.block() != null).count();
        plugin.getLogger().info("Loaded " + items.size() + " custom item(s), " + blocks
            + " placeable block(s).");
    }

    private CustomItem parse(String fileName, String rawId, ConfigurationSection s) {
        String id = rawId.toLowerCase(Locale.ROOT);
        // Rejected entries return null and load skips them.
        if (!ID.matcher(id).matches()) {
            plugin.getLogger().warning(fileName + ": invalid item id '" + rawId
                + "' (use a-z, 0-9, _ only).");
            return null;
        }

        Material material = Material.matchMaterial(s.getString("material", "PAPER"));
        // Unlike GUI buttons, an invalid material drops the item rather than falling back.
        if (material == null || !material.isItem()) {
            plugin.getLogger().warning(fileName + ": item '" + id + "' has an invalid material.");
            return null;
        }

        String ns = plugin.getPackNamespace();
        String explicitItemModel = norm(s.getString("item_model"), ns);
        String model = norm(s.getString("model"), ns);
        // stripPng runs before norm, so 'Items/Ruby.PNG' becomes '<namespace>:items/ruby'.
        String texture = norm(stripPng(s.getString("texture")), ns);
        String parent = s.getString("parent", "generated");

        // an explicit item_model wins; otherwise a model or texture gets a generated one
        String itemModel;
        boolean generate;
        // Example: item 'gem' with texture 'ruby' and no item_model gets item model
        // '<namespace>:gem' with generate true; an explicit item_model is used as-is and nothing
        // is generated.
        if (explicitItemModel != null) {
            itemModel = explicitItemModel;
            generate = false;
        } else if (model != null || texture != null) {
            itemModel = ns + ":" + id;
            generate = true;
        } else {
            itemModel = null;
            generate = false;
        }

        // Null unless the key exists, so a missing value doesn't become custom model data 0.
        Integer cmd = s.contains("custom_model_data") ? s.getInt("custom_model_data") : null;

        CustomItem.BlockDef block = null;
        ConfigurationSection bs = s.getConfigurationSection("block");
        if (bs != null) {
            // Scale is floored at 0.05 and rotation at 0; transform is uppercased and sound
            // lowercased, with defaults NONE and stone.
            block = new CustomItem.BlockDef(
                (float) Math.max(0.05, bs.getDouble("scale", 1.0)),
                Math.max(0, bs.getInt("rotation", 90)),
                bs.getString("transform", "NONE").toUpperCase(Locale.ROOT),
                bs.getBoolean("glow", false),
                bs.getString("sound", "stone").toLowerCase(Locale.ROOT));
        } else if (s.isBoolean("block") && s.getBoolean("block")) {
            // Shorthand block: true gets the same defaults as an empty block section.
            block = new CustomItem.BlockDef(1f, 90, "NONE", false, "stone");
        }

        // A block is still loaded without a model, only with a warning.
        if (block != null && itemModel == null) {
            plugin.getLogger().warning(fileName + ": block '" + id + "' has no model/texture"
                + "/item_model - it will be invisible.");
        }

        return new CustomItem(id, s.getString("display_name"),
            s.getStringList("lore"), material, itemModel, generate, model, texture, parent,
            cmd, s.getBoolean("glint", false), s.getBoolean("unbreakable", false),
            s.getBoolean("hide_flags", false), block);
    }

    /** Strips a trailing {@code .png} (any case) from a texture path. */
    private static String stripPng(String v) {
        if (v == null) return null;
        String s = v.toLowerCase(Locale.ROOT);
        // The suffix test ignores case but the returned text keeps the original case; norm
        // lowercases it later.
        return s.endsWith(".png") ? v.substring(0, v.length() - 4) : v;
    }

    /**
     * Blank becomes null; a value without a namespace gets the pack namespace, so 'ruby' becomes
     * '<namespace>:ruby'.
     */
    private static String norm(String v, String ns) {
        if (v == null || v.isBlank()) return null;
        String s = v.trim().toLowerCase(Locale.ROOT);
        return s.contains(":") ? s : ns + ":" + s;
    }

    /**
     * Views of the live map that change on the next load.
     */
    public Collection<CustomItem> all() { return items.values(); }
    public Set<String> ids() { return items.keySet(); }

    public CustomItem get(String id) {
        return id == null ? null : items.get(id.toLowerCase(Locale.ROOT));
    }

    /** Builds a stack of the item, tagged with its id, or null if the id is unknown. */
    public ItemStack create(String id, int amount) {
        CustomItem ci = get(id);
        if (ci == null) return null;
        // An amount below 1 becomes 1; larger amounts are not capped here.
        ItemStack stack = new ItemStack(ci.material(), Math.max(1, amount));
        ItemMeta meta = stack.getItemMeta();
        // Without meta the stack is returned untagged, so idOf gives null for it.
        if (meta == null) return stack;

        // RESET first, so the item's default formatting doesn't bleed into the text
        if (ci.displayName() != null) {
            meta.setDisplayName(ChatColor.RESET + TextUtil.color(ci.displayName()));
        }
        if (!ci.lore().isEmpty()) {
            List<String> lore = new ArrayList<>();
            for (String l : ci.lore()) lore.add(ChatColor.RESET + TextUtil.color(l));
            meta.setLore(lore);
        }
        if (ci.itemModel() != null) applyItemModel(meta, ci.itemModel());
        if (ci.customModelData() != null) meta.setCustomModelData(ci.customModelData());
        if (ci.glint()) meta.setEnchantmentGlintOverride(true);
        if (ci.unbreakable()) meta.setUnbreakable(true);
        // Hides every item flag at once.
        if (ci.hideFlags()) meta.addItemFlags(ItemFlag.values());

        // Written last onto the same meta, before setItemMeta applies everything.
        meta.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, ci.id());
        stack.setItemMeta(meta);
        return stack;
    }

    // servers without ItemMeta.setItemModel get one warning and items without a model
    private void applyItemModel(ItemMeta meta, String model) {
        // fromString gives null for an invalid key, which is logged and skipped.
        NamespacedKey key = NamespacedKey.fromString(model);
        if (key == null) {
            plugin.getLogger().warning("Invalid item model key: " + model);
            return;
        }
        try {
            // On servers without this method the NoSuchMethodError is caught and the item keeps no
            // custom model.
            meta.setItemModel(key);
        } catch (NoSuchMethodError old) {
            if (!warnedItemModel) {
                warnedItemModel = true;
                plugin.getLogger().warning("This server version has no item_model support (needs "
                    + "1.21.2+; generated 3D items need 1.21.4+). Items are given without a custom model.");
            }
        }
    }

    /** PDC id of an item stack, or null if it isn't one of ours. */
    public String idOf(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return null;
        // Null when the tag is absent, as for ordinary items.
        return stack.getItemMeta().getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
    }
}
