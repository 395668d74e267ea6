/*
 * Implements placeable custom blocks as a vanilla barrier paired with an ItemDisplay entity that
 * renders the item's model and carries the item id in its persistent data under the "block_id"
 * key. Main-hand right-clicks go through tryPlace, which picks a free cell, sets the barrier,
 * fires a BlockPlaceEvent that other listeners can veto, then spawns the display and consumes one
 * item. Left-clicks and ordinary BlockBreakEvents on a barrier with a tagged display both end in
 * breakBlock, which fires its own BlockBreakEvent while internalBreak is set so that onBreak
 * ignores it. onEntitiesLoad removes tagged displays whose cell no longer holds a barrier.
 */
package com.evtatec;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Custom blocks: right-clicking with a block-item places a vanilla barrier block with an ItemDisplay entity inside it
 * that renders the model. Breaking removes both and drops the item unless the player is in creative mode.
 *
 * <p>Left-clicks on such blocks are handled through {@link PlayerInteractEvent} and cancelled there, so the block is
 * broken by this plugin rather than by vanilla barrier logic.
 */
public final class BlockManager implements Listener {
    private final PackLoader plugin;
    /**
     * Tags every spawned display with its custom item id, and is how findDisplay and
     * onEntitiesLoad tell these displays apart from other ItemDisplays.
     */
    private final NamespacedKey key;
    /**
     * True only while breakBlock is dispatching its own BlockBreakEvent, so onBreak does not treat
     * that event as a fresh break and call breakBlock again.
     */
    private boolean internalBreak;

    public BlockManager(PackLoader plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "block_id");
    }

    /**
     * Searches a box of half-size 0.4 around the block centre, so a display centred in a
     * neighbouring cell (1.0 away) is not matched; returns the first tagged display found, or
     * null.
     */
    private ItemDisplay findDisplay(Block block) {
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        for (Entity e : block.getWorld().getNearbyEntities(center, 0.4, 0.4, 0.4)) {
            if (e instanceof ItemDisplay d && d.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
                return d;
            }
        }
        return null;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        if (clicked == null) {
            return;
        }

        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            leftClick(event, clicked);
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getHand() == EquipmentSlot.HAND) {
            // Exclude the off-hand's PlayerInteractEvent so every place is handled exactly once.
            tryPlace(event, clicked);
        }
    }

    /**
     * The event is cancelled before the game-mode check, so adventure and spectator left-clicks on
     * a custom block are swallowed too, not passed on to vanilla.
     */
    private void leftClick(PlayerInteractEvent event, Block clicked) {
        if (clicked.getType() != Material.BARRIER) {
            return;
        }
        ItemDisplay display = findDisplay(clicked);
        if (display == null) {
            return;
        }
        event.setCancelled(true);
        Player p = event.getPlayer();
        if (p.getGameMode() == GameMode.ADVENTURE || p.getGameMode() == GameMode.SPECTATOR) {
            // Adventure and spectator players can't break custom blocks.
            return;
        }
        breakBlock(p, clicked, display);
    }

    private void tryPlace(PlayerInteractEvent event, Block clicked) {
        ItemStack hand = event.getItem();
        // A null id means the held item is not a custom item, and a null block() means it is a
        // custom item that cannot be placed; vanilla then handles the click.
        String id = plugin.getItems().idOf(hand);
        if (id == null) {
            return;
        }
        CustomItem ci = plugin.getItems().get(id);
        if (ci == null || ci.block() == null) {
            return;
        }
        Player p = event.getPlayer();
        // Clicking an interactable block such as a chest or door without sneaking leaves the click
        // to vanilla, so the block is used instead of the custom block being placed.
        if (clicked.getType().isInteractable() && !p.isSneaking()) {
            return;
        }
        // From here on the event stays cancelled, so the held item's vanilla right-click action
        // never runs, even if placement is then refused.
        event.setCancelled(true);
        if (p.getGameMode() == GameMode.ADVENTURE || p.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        // Place INTO the clicked block when it's air or replaceable (tall grass, vines, snow...), and only use the
        // position next to the clicked face when the clicked block is occupied.
        Block target = isFree(clicked) ? clicked : clicked.getRelative(event.getBlockFace());
        if (!isFree(target)) {
            return;
        }
        // The world's minimum height is allowed and its maximum height is not, matching the range
        // of valid block Y values.
        if (target.getY() < target.getWorld().getMinHeight() || target.getY() >= target.getWorld().getMaxHeight()) {
            return;
        }
        // Any living entity in the target cell, other than a spectator player, stops placement, so
        // the solid barrier is never set around a mob or player.
        for (Entity en : target.getWorld().getNearbyEntities(BoundingBox.of(target))) {
            if (en instanceof LivingEntity && !(en instanceof Player pl && pl.getGameMode() == GameMode.SPECTATOR)) {
                return;
            }
        }

        // Snapshot of the cell before the change, used both as the event's replaced state and to
        // restore the cell if the place is vetoed.
        BlockState replaced = target.getState();
        // The barrier is set before the event is fired, so listeners see the placed block, and it
        // is set without physics so neighbours are not updated for a place that may be undone.
        target.setType(Material.BARRIER, false);
        BlockPlaceEvent placeEvent = new BlockPlaceEvent(target, replaced, clicked, hand, p, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(placeEvent);
        if (placeEvent.isCancelled() || !placeEvent.canBuild()) {
            // Forces the old state back without physics, leaving the world as it was before the
            // click.
            replaced.update(true, false);
            return;
        }

        spawnDisplay(target, ci, p);
        if (p.getGameMode() != GameMode.CREATIVE) {
            ItemStack main = p.getInventory().getItemInMainHand();
            main.setAmount(main.getAmount() - 1);
            // Setting the stack to null clears the slot once the last item is used: a stack of 1
            // goes to 0 and the slot is emptied.
            p.getInventory().setItemInMainHand(main.getAmount() <= 0 ? null : main);
        }
        p.swingMainHand();
        Location center = target.getLocation().add(0.5, 0.5, 0.5);
        // The sound key is built from the block definition, e.g. sound "wood" gives
        // "block.wood.place", played at pitch 0.8.
        target.getWorld().playSound(center, "block." + ci.block().sound() + ".place", 1.0f, 0.8f);
    }

    private static boolean isFree(Block b) {
        return b.getType().isAir() || b.isReplaceable();
    }

    private void spawnDisplay(Block target, CustomItem ci, Player placer) {
        CustomItem.BlockDef def = ci.block();
        Location loc = target.getLocation().add(0.5, 0.5, 0.5);
        // Adding 180 turns the model to face the placer: yaw 30 becomes 210, which with a step of
        // 90 snaps to 180.
        loc.setYaw(snapYaw(placer.getLocation().getYaw() + 180.0f, def.rotationStep()));
        loc.setPitch(0.0f);
        ItemStack model = plugin.getItems().create(ci.id(), 1);
        ItemDisplay.ItemDisplayTransform transform;
        // valueOf needs the exact constant name, so any name that does not match falls back to
        // NONE instead of failing the placement.
        try {
            transform = ItemDisplay.ItemDisplayTransform.valueOf(def.transform());
        } catch (IllegalArgumentException ex) {
            transform = ItemDisplay.ItemDisplayTransform.NONE;
        }
        final ItemDisplay.ItemDisplayTransform finalTransform = transform;
        // Configuring the entity in the spawn callback sets it up before it is added to the world,
        // so it never appears without its item, scale or tag.
        target.getWorld().spawn(loc, ItemDisplay.class, d -> {
            d.setItemStack(model);
            d.setItemDisplayTransform(finalTransform);
            float s = def.scale();
            // Identity translation and rotations, with the same scale on all three axes.
            d.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                    new Vector3f(s, s, s), new AxisAngle4f()));
            if (def.glow()) {
                d.setBrightness(new Display.Brightness(15, 15));
            }
            // The display is saved with the chunk, and the tag set on the next line is what
            // findDisplay and onEntitiesLoad look for after a reload.
            d.setPersistent(true);
            d.getPersistentDataContainer().set(key, PersistentDataType.STRING, ci.id());
        });
    }

    /**
     * Returns 0 when step is 0 or less. Otherwise the yaw is first brought into [0, 360), e.g. -90
     * becomes 270, and then rounded to the nearest multiple of step.
     */
    private static float snapYaw(float yaw, int step) {
        if (step <= 0) {
            return 0.0f;
        }
        float normalized = ((yaw % 360.0f) + 360.0f) % 360.0f;
        // The final modulo wraps a round-up to 360 back to 0: 350 with step 90 gives 350/90 =
        // 3.89, which rounds to 4, giving 360 and then 0.
        return (Math.round(normalized / step) * step) % 360.0f;
    }

    private void breakBlock(Player p, Block block, ItemDisplay display) {
        BlockBreakEvent breakEvent = new BlockBreakEvent(block, p);
        // The flag is cleared in finally, so an exception thrown by another listener cannot leave
        // onBreak ignoring every later break.
        internalBreak = true;
        try {
            Bukkit.getPluginManager().callEvent(breakEvent);
        } finally {
            internalBreak = false;
        }
        // Another plugin cancelling the event stops the break: the barrier, the display and the
        // item all stay.
        if (breakEvent.isCancelled()) {
            return;
        }

        // The id is read before the display is removed; it picks the sound and the drop.
        String id = display.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        CustomItem ci = plugin.getItems().get(id);
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        display.remove();
        block.setType(Material.AIR);
        // Falls back to the stone sound when the id is no longer defined or no longer has a block
        // definition.
        String sound = (ci == null || ci.block() == null) ? "stone" : ci.block().sound();
        block.getWorld().playSound(center, "block." + sound + ".break", 1.0f, 0.8f);

        // Drops one fresh item only when the id exists, the event still allows drops and the
        // player is not in creative.
        if (id != null && breakEvent.isDropItems() && p.getGameMode() != GameMode.CREATIVE) {
            ItemStack drop = plugin.getItems().create(id, 1);
            if (drop != null) {
                block.getWorld().dropItemNaturally(center, drop);
            }
        }
    }

    /**
     * Runs at HIGHEST, after every priority but MONITOR, and only for uncancelled events. Vanilla
     * handling is replaced by breakBlock, which fires its own event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Skips the event that breakBlock fires itself.
        if (internalBreak) {
            return;
        }
        Block b = event.getBlock();
        if (b.getType() != Material.BARRIER) {
            return;
        }
        ItemDisplay display = findDisplay(b);
        if (display == null) {
            return;
        }
        // The vanilla break is cancelled and replaced by breakBlock, which removes the display,
        // sets air and drops the item.
        event.setCancelled(true);
        breakBlock(event.getPlayer(), b, display);
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity e : event.getEntities()) {
            // A tagged display whose block is no longer a barrier is left over from a removed
            // custom block; its removal runs in a scheduled task instead of during this event.
            if (e instanceof ItemDisplay d
                    && d.getPersistentDataContainer().has(key, PersistentDataType.STRING)
                    && d.getLocation().getBlock().getType() != Material.BARRIER) {
                Bukkit.getScheduler().runTask(plugin, d::remove);
            }
        }
    }
}
