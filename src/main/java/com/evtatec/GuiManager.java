/*
 * Opens YAML-defined GUIs and a paged item browser as chest inventories and turns clicks in them
 * into actions. Each inventory carries a GuiHolder or BrowserHolder. The event handlers use it to
 * recognise the inventory, cancel item moves and find the button or page behind a click. Button
 * commands go through run, and reopening or closing is scheduled rather than done inside the click
 * event. Styled titles depend on the adventure flag fixed in the constructor.
 */
package com.evtatec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds and runs custom GUIs and the item browser.
 *
 * <p>Background glyphs in the title need the Adventure API, detected once at construction.
 * When it's not available every GUI still opens - as a plain inventory with a plain title.
 */
public final class GuiManager implements Listener {

    /**
     * Lets onClick map a slot to the GUI's button; inventory is set after creation because the
     * holder must exist before the inventory does.
     */
    static final class GuiHolder implements InventoryHolder {
        final GuiDef def;
        Inventory inventory;
        GuiHolder(GuiDef def) { this.def = def; }
        @Override public Inventory getInventory() { return inventory; }
    }

    /**
     * Page and page count as of opening, so the arrows navigate relative to that snapshot.
     */
    static final class BrowserHolder implements InventoryHolder {
        final int page;
        final int pages;
        Inventory inventory;
        BrowserHolder(int page, int pages) { this.page = page; this.pages = pages; }
        @Override public Inventory getInventory() { return inventory; }
    }

    /**
     * Five rows of items; the sixth row of the 54-slot browser holds navigation at 45, 49 and 53.
     */
    private static final int BROWSER_ITEMS = 45;

    private final PackLoader plugin;
    /** True when the Adventure API and the PaperTitles helper could be loaded. */
    private final boolean adventure;

    /**
     * Any Throwable, including linkage errors, leaves adventure false, and open then uses the
     * plain path.
     */
    public GuiManager(PackLoader plugin) {
        this.plugin = plugin;
        boolean ok;
        try {
            Class.forName("net.kyori.adventure.text.Component");
            Class.forName("com.evtatec.PaperTitles");
            ok = true;
        } catch (Throwable t) {
            ok = false;
        }
        this.adventure = ok;
    }

    /** Opens the given GUI for the player. */
    public void open(Player player, GuiDef def) {
        int size = def.rows() * 9;
        String title = TextUtil.color(def.title());

        GuiHolder holder = new GuiHolder(def);
        Inventory inv = null;

        BuiltPack pack = plugin.getPack();
        // A glyph is drawn only with a built pack, a background set, and an advance stored under
        // this GUI's id.
        Integer advance = (pack != null && def.background() != null)
            ? pack.glyphAdvances().get(def.id()) : null;

        if (adventure) {
            try {
                String glyphs = "";
                // The widths sum to zero when the glyph advances by the stored amount, so the
                // title text starts where it would without a background: offsetX 0 and advance 176
                // give shift(-8), glyph, shift(-168).
                if (advance != null) {
                    // shift left, draw the background glyph, then shift back past it
                    glyphs = Spacing.shift(-8 + def.offsetX()) + def.glyph()
                        + Spacing.shift(8 - advance - def.offsetX());
                }
                inv = PaperTitles.create(holder, size, plugin.getPackNamespace(), glyphs,
                    def.hideTitle() ? "" : title);
            } catch (Throwable t) {
                inv = null;
            }
        }

        // Reached when Adventure is missing or the styled path threw; a hidden title becomes a
        // single space here instead of the empty string used above.
        if (inv == null) {
            // plain inventory - still fully functional, just unstyled
            inv = Bukkit.createInventory(holder, size, def.hideTitle() ? " " : title);
        }
        holder.inventory = inv;

        // Only configured slots get items; other slots stay empty.
        for (Map.Entry<Integer, GuiDef.Button> e : def.buttons().entrySet()) {
            inv.setItem(e.getKey(), buildButton(e.getValue()));
        }
        player.openInventory(inv);
    }

    /**
     * An item id that ItemRegistry cannot build shows as a barrier; material is used only when no
     * item id is given.
     */
    private ItemStack buildButton(GuiDef.Button b) {
        ItemStack stack = null;
        if (b.item() != null) stack = plugin.getItems().create(b.item(), 1);
        if (stack == null) stack = new ItemStack(b.item() != null ? Material.BARRIER : b.material());

        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // RESET first, so the button text doesn't inherit the item's default formatting
            if (b.name() != null) meta.setDisplayName(ChatColor.RESET + TextUtil.color(b.name()));
            if (!b.lore().isEmpty()) {
                List<String> lore = new ArrayList<>();
                for (String l : b.lore()) lore.add(ChatColor.RESET + TextUtil.color(l));
                meta.setLore(lore);
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /** Runs a button's command list. Supports %player% and the [player]/[console]/... prefixes. */
    private void run(Player p, List<String> commands) {
        // %player% is replaced first; prefixes match case-insensitively but arguments are cut from
        // the original so they keep their case. Lines without a known prefix are ignored.
        for (String raw : commands) {
            String c = raw.trim().replace("%player%", p.getName());
            String lower = c.toLowerCase(Locale.ROOT);

            if (lower.startsWith("[close]")) {
                // Deferred to the next tick so the inventory isn't closed inside the click event.
                Bukkit.getScheduler().runTask(plugin, () -> p.closeInventory());
            } else if (lower.startsWith("[player]")) {
                p.performCommand(arg(c, "[player]".length()));
            } else if (lower.startsWith("[console]")) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), arg(c, "[console]".length()));
            } else if (lower.startsWith("[message]")) {
                p.sendMessage(TextUtil.color(c.substring("[message]".length()).trim()));
            } else if (lower.startsWith("[open]")) {
                // An unknown GUI id does nothing.
                GuiDef target = plugin.getGuis().get(c.substring("[open]".length()).trim());
                if (target != null) Bukkit.getScheduler().runTask(plugin, () -> open(p, target));
            } else if (lower.startsWith("[give]")) {
                ItemStack st = plugin.getItems().create(c.substring("[give]".length()).trim(), 1);
                if (st != null) giveOrDrop(p, st);
            }
        }
    }

    /**
     * Example: '[console] /say hi' gives 'say hi'; one leading slash is removed.
     */
    private static String arg(String command, int prefixLength) {
        String s = command.substring(prefixLength).trim();
        return s.startsWith("/") ? s.substring(1) : s;
    }

    // ---------------------------------------------------------------- item browser

    /** Opens one page of the item browser: 45 items + a nav row. Admin-only interaction. */
    public void openBrowser(Player player, int page) {
        // Copied for index access; order is the registry's load order.
        List<String> ids = new ArrayList<>(plugin.getItems().ids());
        // 100 ids give ceil(100/45) = 3 pages; an empty registry still gets 1 page and opens
        // blank.
        int pages = Math.max(1, (int) Math.ceil(ids.size() / (double) BROWSER_ITEMS));
        // A request for page 5 of 3 clamps to index 2; negative pages clamp to 0.
        int current = Math.max(0, Math.min(page, pages - 1));

        BrowserHolder holder = new BrowserHolder(current, pages);
        Inventory inv = Bukkit.createInventory(holder, 54,
            ChatColor.DARK_GRAY + "PackLoader items " + ChatColor.GRAY + "(" + (current + 1) + "/" + pages + ")");
        holder.inventory = inv;

        for (int i = 0; i < BROWSER_ITEMS; i++) {
            int idx = current * BROWSER_ITEMS + i;
            if (idx >= ids.size()) break;
            ItemStack st = plugin.getItems().create(ids.get(idx), 1);
            // An item that fails to build leaves its slot empty without shifting later items.
            if (st != null) inv.setItem(i, st);
        }

        // Arrows appear only where a neighbouring page exists; onClick repeats the same bounds
        // check.
        if (current > 0) inv.setItem(45, named(Material.ARROW, ChatColor.YELLOW + "Previous page"));
        inv.setItem(49, named(Material.BARRIER, ChatColor.RED + "Close"));
        if (current < pages - 1) inv.setItem(53, named(Material.ARROW, ChatColor.YELLOW + "Next page"));

        player.openInventory(inv);
    }

    private static ItemStack named(Material material, String name) {
        ItemStack st = new ItemStack(material);
        ItemMeta meta = st.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            st.setItemMeta(meta);
        }
        return st;
    }

    private static void giveOrDrop(Player p, ItemStack stack) {
        // addItem returns what didn't fit; each leftover drops at the player's location.
        for (ItemStack rest : p.getInventory().addItem(stack).values()) {
            p.getWorld().dropItemNaturally(p.getLocation(), rest);
        }
    }

    // ---------------------------------------------------------------- events

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The top inventory's holder is checked, so clicks anywhere are caught while one of these
        // menus is open.
        Inventory top = event.getInventory();
        InventoryHolder holder = top.getHolder();

        boolean gui = holder instanceof GuiHolder;
        boolean browser = holder instanceof BrowserHolder;
        if (!gui && !browser) return;

        // never let anything move in/out of any of our inventories
        event.setCancelled(true);

        // The cancel above also blocks shift-clicks from the player's own inventory; only clicks
        // in the top inventory act.
        if (event.getClickedInventory() != top) return;  // clicking their own inventory
        if (!(event.getWhoClicked() instanceof Player p)) return;

        if (gui) {
            // Slots without a button are ignored.
            GuiDef.Button b = ((GuiHolder) holder).def.buttons().get(event.getSlot());
            if (b != null) run(p, b.commands());
            return;
        }

        // item browser
        BrowserHolder bh = (BrowserHolder) holder;
        // Without packloader.admin the click stays cancelled and does nothing.
        if (!p.hasPermission("packloader.admin")) return;

        int slot = event.getSlot();
        // Navigation rebuilds the page through openBrowser on the next tick.
        if (slot == 45 && bh.page > 0) {
            int target = bh.page - 1;
            Bukkit.getScheduler().runTask(plugin, () -> openBrowser(p, target));
        } else if (slot == 53 && bh.page < bh.pages - 1) {
            int target = bh.page + 1;
            Bukkit.getScheduler().runTask(plugin, () -> openBrowser(p, target));
        } else if (slot == 49) {
            Bukkit.getScheduler().runTask(plugin, () -> p.closeInventory());
        } else if (slot < BROWSER_ITEMS) {
            // give the clicked item - one, or a full stack on shift-click
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType().isAir()) return;
            ItemStack give = item.clone();
            // Shift-click gives a full stack, such as 64 paper or 1 sword; Math.max keeps it at
            // least 1.
            give.setAmount(event.isShiftClick() ? Math.max(1, item.getMaxStackSize()) : 1);
            giveOrDrop(p, give);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getInventory();
        // Raw slots below the top size belong to the menu, so only drags touching it are
        // cancelled.
        if (!(top.getHolder() instanceof GuiHolder) && !(top.getHolder() instanceof BrowserHolder)) return;
        for (int raw : event.getRawSlots()) {
            if (raw < top.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }
}
