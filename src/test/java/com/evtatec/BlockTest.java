/*
 * Drives a test server through commands to check a custom block item. Placing it puts a barrier
 * with an item display centred in the cell, and breaking it gives the item back. It refuses to
 * place in blocked, occupied or out-of-range cells. Each test starts through start, which
 * registers the Deny listener, so a test can cancel place or break events by setting its flags
 * mid-run.
 */
package com.evtatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockTest {

    /**
     * Every display line shares this prefix up to the yaw, because each placement below is checked
     * at cell 2 64 0, centred at 2.5 64.5 0.5.
     */
    private static final String DISPLAY = "  item display at 2.5 64.5 0.5 yaw=";
    private final Deny deny = new Deny();

    @Test
    void placeFacesThePlacerTakesTheItemAndBreakingDropsIt(@TempDir Path dir) throws Exception {
        try (TestServer t = start(dir, 3)) {
            t.run("face Alex 100");
            // Using the top face of 2 63 0 places into the cell above it, 2 64 0.
            assertTrue(t.run("use Alex 2 63 0 UP").contains("sound block.glass.place at 2.5 64.5 0.5"));
            String look = t.run("look 2 64 0");
            assertTrue(look.startsWith("block 2 64 0: BARRIER\n" + DISPLAY + "270.0 FIXED scale=1.0 persistent=true item=PAPER x1 "), look);
            assertTrue(look.contains("model=packloader:ruby_crystal"), look);
            // Starting from three crystals, one survival placement leaves two in slot 0.
            assertTrue(t.run("inv Alex").contains("0: PAPER x2"));
            t.run("gamemode Alex creative");
            t.run("use Alex 3 63 0 UP");
            // In creative the placement at 3 64 0 uses up nothing, so the count stays at two.
            assertTrue(t.run("inv Alex").contains("0: PAPER x2"));
            String broke = t.run("break Alex 3 64 0");
            assertTrue(broke.contains("sound block.glass.break at 3.5 64.5 0.5"), broke);
            // A creative break plays the sound but drops nothing, while the survival hit below
            // drops the crystal with its name, model and id tag.
            assertFalse(broke.contains("dropped"));
            assertEquals("block 3 64 0: AIR", t.run("look 3 64 0"));
            t.run("gamemode Alex survival");
            String hit = t.run("hit Alex 2 64 0");
            assertTrue(hit.contains("sound block.glass.break at 2.5 64.5 0.5"), hit);
            assertTrue(hit.contains("dropped PAPER x1 name=\"§r§dRuby Crystal\""), hit);
            assertTrue(hit.contains("model=packloader:ruby_crystal data={packloader:item_id=ruby_crystal} at 2.5 64.5 0.5"), hit);
            assertEquals("block 2 64 0: AIR", t.run("look 2 64 0"));

            Files.writeString(t.data.resolve("items/lamp.yml"), """
                    items:
                      lamp: {material: PAPER, block: {scale: 0.5, rotation: 0, transform: SIDEWAYS, glow: true, sound: wood}}
                    """);
            t.reload();
            t.run("join Bob");
            t.run("packloader give Bob lamp");
            t.run("use Bob 2 63 0 UP");
            // The lamp's glow shows as full brightness and its scale as 0.5 in the display line,
            // with yaw 0.0 and transform NONE.
            assertTrue(t.run("look 2 64 0").contains(DISPLAY + "0.0 NONE scale=0.5 brightness=15/15 "));
        }
    }

    @Test
    void refusedPlacesLeaveTheCellAndTheItem(@TempDir Path dir) throws Exception {
        try (TestServer t = start(dir, 2)) {
            t.run("gamemode Alex adventure");
            t.run("use Alex 2 63 0 UP");
            t.run("gamemode Alex survival");
            t.run("use Alex 0 63 0 UP");
            t.run("use Alex 2 62 0 UP");
            t.run("setblock 2 64 0 SHORT_GRASS");
            deny.place = true;
            // The place flag cancels only this use on the grass and is cleared before the next
            // one.
            t.run("use Alex 2 64 0 UP");
            deny.place = false;
            t.run("setblock 2 319 0 STONE");
            t.run("use Alex 2 319 0 UP");
            // These would place at 320 and -65, outside the height the world holds; both cells are
            // asserted empty below.
            t.run("use Alex 2 -64 0 DOWN");
            t.run("setblock 4 64 0 CHEST");
            // Without sneaking, using the chest places nothing above it; with sneaking, further
            // down, it does.
            t.run("use Alex 4 64 0 UP");
            assertEquals("block 2 64 0: SHORT_GRASS", t.run("look 2 64 0"));
            assertEquals("block 0 64 0: AIR", t.run("look 0 64 0"));
            assertEquals("block 2 63 0: STONE", t.run("look 2 63 0"));
            assertEquals("block 4 65 0: AIR", t.run("look 4 65 0"));
            assertEquals("block 2 320 0: AIR", t.run("look 2 320 0"));
            assertEquals("block 2 -65 0: AIR", t.run("look 2 -65 0"));
            // None of the refused uses played the place sound or spent a crystal.
            assertFalse(t.output().contains("sound block.glass.place"));
            assertTrue(t.run("inv Alex").contains("0: PAPER x2"));

            t.run("use Alex 2 64 0 UP");
            assertTrue(t.run("look 2 64 0").startsWith("block 2 64 0: BARRIER\n" + DISPLAY));
            t.run("sneak Alex on");
            t.run("use Alex 4 64 0 UP");
            assertTrue(t.run("look 4 65 0").startsWith("block 4 65 0: BARRIER\n  item display at 4.5 65.5 0.5"));
            assertEquals("block 4 64 0: CHEST", t.run("look 4 64 0"));
        }
    }

    @Test
    void cancelledBreaksKeepBothAndOrphanDisplaysGoWhenLoaded(@TempDir Path dir) throws Exception {
        try (TestServer t = start(dir, 2)) {
            t.run("use Alex 2 63 0 UP");
            t.run("use Alex 3 63 0 UP");
            String placed = t.run("look 2 64 0");
            deny.breaks = true;
            // With breaks denied, both hitting and breaking print nothing, and the block and
            // display stay as they were.
            assertEquals("", t.run("hit Alex 2 64 0") + t.run("break Alex 2 64 0"));
            assertEquals(placed, t.run("look 2 64 0"));

            // Replacing the barrier with stone leaves a display with no block under it. Loading
            // that cell removes the display, while the intact neighbour at 3 64 0 keeps its own.
            t.run("setblock 2 64 0 STONE");
            t.run("load 2 64 0");
            assertEquals("block 2 64 0: STONE", t.run("look 2 64 0"));
            assertTrue(t.run("look 3 64 0").contains("item display at 3.5 64.5 0.5"));
        }
    }

    /** Alex joins (no pack offer to interleave with the output) and gets the crystals in slot 0. */
    private TestServer start(Path dir, int crystals) throws Exception {
        TestServer t = TestServer.start(dir, "send.on-join", false);
        t.server.getPluginManager().registerEvents(deny, t.plugin);
        t.run("join Alex");
        t.run("packloader give Alex ruby_crystal " + crystals);
        return t;
    }

    public static class Deny implements Listener {
        boolean place;
        boolean breaks;

        @EventHandler
        public void onPlace(BlockPlaceEvent event) {
            // Or-ing with the current state means this listener only ever adds a cancel and never
            // clears one set by another listener.
            event.setCancelled(event.isCancelled() || place);
        }

        @EventHandler
        public void onBreak(BlockBreakEvent event) {
            event.setCancelled(event.isCancelled() || breaks);
        }
    }
}
