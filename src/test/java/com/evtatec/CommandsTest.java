/*
 * Checks the /packloader subcommands through a test server's console and its players. It covers
 * give with its item lookup and amount limits, list and info over the default pack, help and the
 * permission gate, and tab completion. Items come from YAML written into items/, followed by a
 * reload.
 */
package com.evtatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {

    @Test
    void giveTagsTheItemClampsTheAmountAndDropsWhatDoesNotFit(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // The id Gem is looked up in lower case, bad id is logged as invalid, and the AIR item
            // is reported as unknown.
            Files.writeString(t.data.resolve("items/gem.yml"), """
                    items:
                      Gem:
                        material: emerald
                        display_name: "&x&f&f&0&0&0&0Gem"
                        item_model: minecraft:emerald
                        custom_model_data: 7
                        glint: true
                        unbreakable: true
                        hide_flags: true
                      bad id: {material: PAPER}
                      nothing: {material: AIR}
                    """);
            t.reload();
            t.run("join Alex op");
            // An amount of 0 is raised to one.
            assertTrue(t.run("packloader give Alex GEM 0").contains("Gave 1x gem to Alex."));
            // The &x hex code turns into lower-case § codes after a §r reset, and hide_flags shows
            // as hidden=7.
            assertTrue(t.run("inv Alex").contains("0: EMERALD x1 name=\"§r§x§f§f§0§0§0§0Gem\" model=minecraft:emerald "
                    + "custom-model-data=7 glint=true unbreakable hidden=7 data={packloader:item_id=gem}"));
            String gave = t.run("packloader give Alex ruby 5000");
            // 5000 is capped at 2304, which is 36 stacks of 64. Slot 0 already holds the gem, so
            // one stack of 64 does not fit and is dropped.
            assertTrue(gave.contains("Gave 2304x ruby to Alex."));
            assertTrue(gave.contains("dropped PAPER x64 name=\"§r§cRuby\" lore=[§r§7A polished gem.] model=packloader:ruby"));
            assertTrue(t.run("packloader give Alex ruby lots").contains("Amount must be a number."));
            assertTrue(t.run("packloader give Alex nothing").contains("Unknown item 'nothing'"));
            assertTrue(t.run("packloader give Bob ruby").contains("Player not found."));
            assertTrue(t.run("packloader give Alex").contains("Usage: /packloader give <player> <item> [amount]"));
            assertTrue(t.output().contains("invalid item id 'bad id'"));
        }
    }

    @Test
    void listAndInfo(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // The default pack holds two items, listed in this order.
            assertTrue(t.run("packloader list").contains("Items (2): §fruby§7, §fruby_crystal"));
            String info = t.run("packloader info");
            assertTrue(info.contains("Files: §f8§7  Size: §f2 KB§7  Items: §f2"), info);
            assertTrue(info.contains("SHA-1: §f" + t.plugin.getPack().sha1Hex()));
            // Without example.yml, after a reload no items remain.
            Files.delete(t.data.resolve("items/example.yml"));
            t.reload();
            assertTrue(t.run("packloader list").contains("No custom items."));
        }
    }

    @Test
    void helpForNoOrUnknownWordsAndNothingWithoutPermission(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            String help = t.run("packloader");
            assertTrue(help.contains("§b/packloader give <player> <item> [amount] §7- give a custom item"));
            assertTrue(help.contains("§b/packloader gui <id> [player]") && help.contains("§b/packloader browser")
                    && help.contains("§b/packloader diag"), help);
            // An unknown word prints the same help as no word at all.
            assertTrue(t.run("packloader frobnicate").contains("Commands:"));
            t.run("join Steve");
            // Without op, Steve gets only the permission message, no completions and no item.
            assertEquals("[to Steve] §8[§bPackLoader§8] §7§cYou do not have permission.", t.run("as Steve packloader list"));
            assertEquals("[tab] ", t.run("tab Steve packloader "));
            assertFalse(t.run("as Steve packloader give Steve ruby").contains("Gave"));
        }
    }

    @Test
    void tabCompletesSubcommandsPlayersItemsAndGuis(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            t.run("join Alex op");
            // An upper-case G matches give and gui, so matching ignores case.
            assertEquals("[tab] give, gui", t.run("tab Alex packloader G"));
            // send offers all as well as the online players.
            assertEquals("[tab] Alex, all", t.run("tab Alex packloader send "));
            // Without a player name the console completes, and only Alex is online.
            assertEquals("[tab] Alex", t.run("tab packloader give "));
            assertEquals("[tab] ruby, ruby_crystal", t.run("tab Alex packloader give Alex r"));
            assertEquals("[tab] example", t.run("tab Alex packloader gui "));
            // A word past what list takes completes to nothing.
            assertEquals("[tab] ", t.run("tab Alex packloader list x"));
        }
    }
}
