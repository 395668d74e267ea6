/*
 * Checks the custom GUIs and the item browser through a test server. It covers the example GUI's
 * glyph title and what each button does, that clicks and drags move nothing into or out of a GUI,
 * and the browser's paging, giving and admin-only clicks. Actions that a click defers to the next
 * tick are caught by the ticks helper, which returns all output since it began.
 */
package com.evtatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiTest {

    /**
     * The start of a one-ruby slot line in a listing; the lore and the rest follow it.
     */
    private static final String RUBY = "PAPER x1 name=\"§r§cRuby\"";

    /** Runs the lines, then one more tick, and returns all they printed, also what they deferred to the next tick. */
    private static String ticks(TestServer t, String... lines) {
        int from = t.output().length();
        for (String line : lines) {
            t.run(line);
        }
        // The tab line only gives deferred work a tick to run; its own [tab] line ends the
        // returned text, as the second browser page check expects.
        t.run("tab packloader x");
        return t.output().substring(from);
    }

    @Test
    void exampleGuiOpensWithItsGlyphTitleAndEachButtonKindRuns(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            t.run("join Alex op");
            // In the asserted title, -169 splits into 128 + 32 + 8 + 1, so four left shifts follow
            // the glyph after the single 8 px shift before it.
            String open = t.run("as Alex packloader gui example");
            // the glyph U+E000 between shifts (U+F100 + n: 2^n px left) of -8 and 8 - 177 (the 176 px image's advance): sum 0
            assertTrue(open.startsWith("[Alex] opened: <packloader:gui>\\uF103\\uE000\\uF107\\uF105\\uF103\\uF100</packloader:gui>"
                    + "Example menu\n"), open);
            assertTrue(open.contains("  11: PAPER x1 name=\"§r§cGet a ruby\""));
            assertTrue(open.contains("  13: BOOK x1 name=\"§r§ePack info\"\n  15: EMERALD x1 name=\"§r§aSend me the pack\"\n"
                    + "  22: ARROW x1 name=\"§r§7Open again\"\n  26: BARRIER x1 name=\"§r§cClose\""));

            // Slot 11 gives a ruby with a message naming the player, 13 prints pack info and 15
            // sends the pack. Reopening at 22 and closing at 26 happen a tick later, so they go
            // through ticks.
            assertTrue(t.run("click Alex 11").contains("[to Alex] §aHere is your ruby, Alex!"));
            assertTrue(t.run("inv Alex").contains("  0: " + RUBY));
            assertTrue(t.run("click Alex 13").contains("[to Alex] " + PackLoader.PREFIX + "Files: §f8"));
            String send = t.run("click Alex 15");
            assertTrue(send.contains("[Alex] resource pack: ") && send.contains("[to console] " + PackLoader.PREFIX + "Pack sent to Alex."));
            assertTrue(ticks(t, "click Alex 22").contains("[Alex] opened: <packloader:gui>"));
            assertTrue(ticks(t, "click Alex 26").contains("[Alex] closed the inventory"));

            // From the console the player argument is required, and an unknown GUI or player is
            // refused.
            assertTrue(t.run("packloader gui nope Alex").contains("§cUnknown GUI 'nope'."));
            assertTrue(t.run("packloader gui example Bob").contains("§cPlayer not found."));
            assertTrue(t.run("packloader gui example").contains("§cPlayer not found. Usage: /packloader gui <id> <player>"));

            // The advance stops at the last visible column, as the client measures it; hex codes in any case.
            BufferedImage wide = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
            // One opaque pixel at column 175 makes the 256 px image measure 176 px, so its shifts
            // equal the example's.
            wide.setRGB(175, 255, 0xFF000000);
            ImageIO.write(wide, "png", t.data.resolve("packs/example/assets/packloader/textures/gui/wide.png").toFile());
            Files.writeString(t.data.resolve("guis/more.yml"),
                    "guis:\n  hex:\n    title: '&X&F&F&0&0&0&0Red'\n  wide:\n    background: gui/wide\n");
            t.reload();
            assertTrue(t.run("as Alex packloader gui hex").startsWith("[Alex] opened: <packloader:gui></packloader:gui>Red"));
            assertTrue(t.run("as Alex packloader gui wide").startsWith(
                    "[Alex] opened: <packloader:gui>\\uF103\\uE002\\uF107\\uF105\\uF103\\uF100</packloader:gui>"));
            // No scheduled task failed along the way.
            assertFalse(t.output().contains("Task failed"));
        }
    }

    @Test
    void nothingMovesInOrOutOfAGuiButDragsWithinTheOwnInventoryDo(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            t.run("join Alex op");
            t.run("packloader give Alex ruby 2");
            t.run("packloader gui example Alex");
            // 13 is a button, 27 (shift or not) Alex's own slot 0 (38 his slot 11, not button 11), a drag over 0 and 28 reaches in
            t.run("click Alex 13");
            t.run("click Alex 38");
            t.run("click Alex 27");
            t.run("click Alex 27 shift");
            t.run("drag Alex 0 28");
            // After all five actions the inventory is unchanged, with both rubies still in slot 0.
            assertEquals("[Alex] inventory:\n  0: PAPER x2 name=\"§r§cRuby\" lore=[§r§7A polished gem.] model=packloader:ruby "
                    + "data={packloader:item_id=ruby}", t.run("inv Alex"));
            // A drag over 28 and 29 stays within Alex's own inventory, so it splits the stack one
            // each into slots 1 and 2.
            t.run("drag Alex 28 29");
            String inv = t.run("inv Alex");
            assertTrue(inv.contains("  1: " + RUBY) && inv.contains("  2: " + RUBY) && !inv.contains("  0: "), inv);
        }
    }

    @Test
    void browserPagesGivesOneOrAStackAndClosesForAdminsOnly(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StringBuilder many = new StringBuilder("items:\n");
            // Fifty stone items plus the two defaults make 52, more than the 45 item slots of one
            // page.
            for (int i = 0; i < 50; i++) {
                many.append("  m").append(i).append(": {material: STONE}\n");
            }
            Files.writeString(t.data.resolve("items/many.yml"), many);
            t.reload();
            // The browser needs a player, so the console is refused.
            assertTrue(t.run("packloader browser").contains("§cOnly players can open the browser."));
            t.run("join Alex op");
            // ruby, ruby_crystal, then m0-m42 fill page 1; m43-m49 are on page 2
            String first = t.run("as Alex packloader browser");
            assertTrue(first.startsWith("[Alex] opened: §8PackLoader items §7(1/2)\n  0: PAPER x1 name=\"§r§cRuby\""), first);
            assertTrue(first.contains("  44: STONE x1 data={packloader:item_id=m42}\n  49: BARRIER x1 name=\"§cClose\"\n"
                    + "  53: ARROW x1 name=\"§eNext page\""), first);
            // Page 1 has no previous-page arrow, so slot 45 opens nothing; page 2 likewise has no
            // next arrow at 53.
            assertFalse(ticks(t, "click Alex 45").contains("opened"));
            String second = ticks(t, "click Alex 53");
            assertTrue(second.contains("[Alex] opened: §8PackLoader items §7(2/2)\n  0: STONE x1 data={packloader:item_id=m43}\n"), second);
            assertTrue(second.contains("  6: STONE x1 data={packloader:item_id=m49}\n  45: ARROW x1 name=\"§ePrevious page\"\n"
                    + "  49: BARRIER x1 name=\"§cClose\"\n[tab]"), second);
            assertFalse(ticks(t, "click Alex 53").contains("opened"));
            // A plain click gives one item, and a shift-click gives a stack of 64.
            t.run("click Alex 0");
            t.run("click Alex 6 shift");
            assertEquals("[Alex] inventory:\n  0: STONE x1 data={packloader:item_id=m43}\n  1: STONE x64 data={packloader:item_id=m49}",
                    t.run("inv Alex"));
            assertTrue(ticks(t, "click Alex 45").contains("[Alex] opened: §8PackLoader items §7(1/2)"));
            assertTrue(ticks(t, "click Alex 49").contains("[Alex] closed the inventory"));

            t.run("join Steve");
            // Steve joined without op, so the browser is opened through the GUI manager on a task
            // rather than by command.
            t.server.runTask(t.plugin, () -> t.plugin.getGuiManager().openBrowser(Bukkit.getPlayerExact("Steve"), 0));
            assertTrue(ticks(t).contains("[Steve] opened: §8PackLoader items §7(1/2)"));
            // For a non-admin, taking items, paging and closing all do nothing: his inventory
            // stays empty and no page opens or closes.
            String steve = ticks(t, "click Steve 0", "click Steve 1 shift", "click Steve 53", "click Steve 49", "inv Steve");
            assertTrue(steve.endsWith("[Steve] inventory:\n[tab] "), steve);
            assertFalse(steve.contains("opened") || steve.contains("closed"), steve);
        }
    }
}
