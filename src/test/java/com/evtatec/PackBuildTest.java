/*
 * Exercises the pack build end to end. Each server test starts a TestServer in a JUnit temporary
 * folder, writes pack sources under its data folder, rebuilds with reload or a console command,
 * and then inspects the built zip through read. The optimizer test needs no server: it calls
 * PackOptimizer and Spacing directly on hand-made PNG bytes. Console lines are matched with
 * TestServer.await, whose cursor moves past each line it finds, so waiting twice for the same text
 * needs two such lines.
 */
package com.evtatec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackBuildTest {

    /**
     * Folder pack a and zipped pack B both supply lang, font and t.txt, along with junk files, and
     * the zip also holds a name containing ".." and one containing a colon.
     */
    @Test
    void mergesPacksDropsJunkAndAddsGeneratedContent(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            Path a = t.data.resolve("packs/a");
            write(a.resolve("assets/x/lang/en_us.json"), "{\"a\":\"1\"}");
            write(a.resolve("assets/x/font/default.json"), "{\"providers\":[{\"file\":\"a\"}]}");
            write(a.resolve("assets/x/t.txt"), "A");
            write(a.resolve(".DS_Store"), "");
            write(a.resolve("assets/x/Thumbs.db"), "");
            write(a.resolve("__MACOSX/assets/x/t.txt"), "");
            // Every entry of B.zip sits under a top folder W with its own pack.mcmeta, and the
            // expected names show that W/ prefix removed.
            try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(t.data.resolve("packs/B.zip")))) {
                for (String[] e : new String[][]{{"W/pack.mcmeta", "{\"pack\":{}}"}, {"W/assets/x/lang/en_us.json", "{\"b\":\"2\"}"},
                        {"W/assets/x/font/default.json", "{\"providers\":[{\"file\":\"b\"}]}"}, {"W/assets/x/t.txt", "B"},
                        {"W/assets/x/../evil.txt", ""}, {"W/assets/x/a:b.txt", ""}}) {
                    z.putNextEntry(new ZipEntry(e[0]));
                    z.write(e[1].getBytes());
                }
            }
            t.reload();
            Map<String, String> zip = read(t);
            String p = "assets/packloader/";
            // TreeMap keys sort as Strings, so this is the full expected entry list in that order.
            // It has no .DS_Store, Thumbs.db, __MACOSX, evil.txt or a:b.txt entry, and it includes
            // the packloader files generated from the example content.
            assertEquals("[" + p + "font/gui.json, " + p + "items/ruby.json, " + p + "items/ruby_crystal.json, "
                    + p + "models/item/ruby_crystal.json, " + p + "models/packloader_generated/ruby.json, "
                    + p + "textures/gui/example_menu.png, " + p + "textures/item/ruby.png, assets/x/font/default.json, "
                    + "assets/x/lang/en_us.json, assets/x/t.txt, pack.mcmeta]", zip.keySet().toString());
            // Lang files merge key by key and font provider arrays are joined, with a's content
            // ahead of B's. A plain file like t.txt can't merge, so the built zip holds B's copy.
            assertEquals("{\"a\":\"1\",\"b\":\"2\"}", zip.get("assets/x/lang/en_us.json"));
            assertEquals("{\"providers\":[{\"file\":\"a\"},{\"file\":\"b\"}]}", zip.get("assets/x/font/default.json"));
            assertEquals("B", zip.get("assets/x/t.txt"));
            // The pack.mcmeta inside B is not kept; the built one carries the plugin's own
            // description.
            assertTrue(zip.get("pack.mcmeta").contains("\"description\":\"PackLoader resource pack\""));
            // The ruby item gets a model generated under packloader_generated with
            // minecraft:item/generated as parent. ruby_crystal instead points at
            // models/item/ruby_crystal, which the zip already holds.
            assertEquals("{\"model\":{\"type\":\"minecraft:model\",\"model\":\"packloader:packloader_generated/ruby\"}}",
                    zip.get(p + "items/ruby.json"));
            assertEquals("{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"packloader:item/ruby\"}}",
                    zip.get(p + "models/packloader_generated/ruby.json"));
            assertEquals("{\"model\":{\"type\":\"minecraft:model\",\"model\":\"packloader:item/ruby_crystal\"}}",
                    zip.get(p + "items/ruby_crystal.json"));
            assertEquals(JsonParser.parseString("{\"providers\":[{\"type\":\"space\",\"advances\":" + Spacing.advances()
                    + "},{\"type\":\"bitmap\",\"file\":\"packloader:gui/example_menu.png\",\"ascent\":13,\"height\":166,"
                    + "\"chars\":[\"\\uE000\"]}]}"), JsonParser.parseString(zip.get(p + "font/gui.json")));

            // A pack.mcmeta placed directly in the data folder is copied unchanged into the next
            // build.
            write(t.data.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":46,\"description\":\"mine\"}}");
            t.reload();
            assertEquals("{\"pack\":{\"pack_format\":46,\"description\":\"mine\"}}", read(t).get("pack.mcmeta"));
        }
    }

    /**
     * With send.delay-ticks 1, Alex is offered the pack soon after joining. A reload of unchanged
     * sources keeps the same SHA-1 and sends no second offer, which the count of one confirms.
     */
    @Test
    void reloadResendsOnlyWhenTheHashChangesAndQueuesABuildDuringABuild(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir, "send.delay-ticks", 1)) {
            t.run("join Alex");
            t.await("[Alex] resource pack:");
            String sha = t.plugin.getPack().sha1Hex();
            t.reload();
            assertEquals(sha, t.plugin.getPack().sha1Hex());
            t.run("inv Alex");
            assertEquals(1, count(t, "[Alex] resource pack:"));
            // The new lang file changes the content, so the hash changes and the online player is
            // offered the pack again with the new sha1.
            write(t.data.resolve("packs/example/assets/x/lang/en_us.json"), "{\"a\":\"1\"}");
            t.reload();
            String hex = t.plugin.getPack().sha1Hex();
            assertFalse(hex.equals(sha));
            assertTrue(t.await("[Alex] resource pack:").contains("sha1=" + hex));

            // The first reload is not joined, so the second one arrives while the first build is
            // still running and gets the queued message. Both builds then print Pack ready, which
            // is why that line is awaited twice.
            t.server.console("packloader reload");
            t.server.console("packloader reload").join();
            t.await("A build is already running - another one is queued.");
            t.await("[PackLoader] Pack ready");
            t.await("[PackLoader] Pack ready");
        }
    }

    /**
     * Feeds a hand-built PNG through PackOptimizer with and without stripping, then checks a
     * damaged PNG, a GIF header, invalid and valid JSON, and Spacing.shift sums.
     */
    @Test
    void optimizerShrinksPngsKeepsPixelsMinifiesJsonAndSpacingAddsUp() throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each raw scanline is filter byte 0 followed by 16 grey samples x*16, running 0, 16, …,
        // 240. That gives 16 rows of 17 bytes.
        for (int y = 0; y < 16; y++) {
            raw.write(0);
            for (int x = 0; x < 16; x++) {
                raw.write(x * 16);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // Deflater level 0 stores the data without compressing it, so a smaller optimized output
        // is always possible.
        try (DeflaterOutputStream d = new DeflaterOutputStream(idat, new Deflater(0))) {
            raw.writeTo(d);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // IHDR here means width 16, height 16, bit depth 8 and colour type 0 (greyscale), with
        // compression, filter and interlace all 0.
        PackOptimizer.writeChunk(png, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 0, 0, 0, 0});
        PackOptimizer.writeChunk(png, "tEXt", "Comment\0hi".getBytes());
        PackOptimizer.writeChunk(png, "IDAT", idat.toByteArray());
        PackOptimizer.writeChunk(png, "IEND", new byte[0]);
        byte[] in = png.toByteArray();
        // In both modes the output must be shorter, must contain tEXt only when not stripping, and
        // must decode to the same pixels.
        for (boolean strip : new boolean[]{true, false}) {
            byte[] out = PackOptimizer.png(in, strip);
            assertTrue(out.length < in.length);
            assertEquals(!strip, new String(out, "ISO-8859-1").contains("tEXt"));
            assertArrayEquals(pixels(in), pixels(out));
        }
        // These 20 bytes are the PNG signature, a chunk length of -12 and the tEXt type. They must
        // come back unchanged, and the timeout stops the check if the call runs past five seconds.
        byte[] damaged = ByteBuffer.allocate(20).put(in, 0, 8).putInt(-12).put("tEXt".getBytes()).array();
        assertArrayEquals(damaged, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> PackOptimizer.png(damaged, true)));
        // Bytes that are not PNG and text that is not JSON come back unchanged, while valid JSON
        // is minified.
        byte[] gif = "GIF89a".getBytes();
        assertArrayEquals(gif, PackOptimizer.png(gif, true));
        byte[] text = "not json".getBytes();
        assertArrayEquals(text, PackOptimizer.json(text));
        assertEquals("{\"a\":[1,2]}", new String(PackOptimizer.json("{ \"a\" : [1, 2] }\n".getBytes())));

        // The cases cover a negative, a zero and a large shift. Every character of the shift must
        // have an entry in Spacing.advances, or get returns null and the test fails, and must lie
        // outside U+E000..U+EF9F. The advances must add up exactly to n.
        for (int n : new int[]{-169, 0, 3000}) {
            int sum = 0;
            for (char c : Spacing.shift(n).toCharArray()) {
                assertFalse(c >= '\uE000' && c <= '\uEF9F');
                sum += Spacing.advances().get(String.valueOf(c)).getAsInt();
            }
            assertEquals(n, sum);
        }
    }

    /**
     * Creates missing parent folders, so a deep pack path can be written in one call.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Opens the pack file currently built and reads every entry as text, keyed by name in sorted
     * order.
     */
    private static Map<String, String> read(TestServer t) throws Exception {
        Map<String, String> m = new TreeMap<>();
        try (ZipFile z = new ZipFile(t.plugin.getPack().file().toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                m.put(e.getName(), new String(z.getInputStream(e).readAllBytes()));
            }
        }
        return m;
    }

    /**
     * Counts matching lines across the whole output, unaffected by the await cursor.
     */
    private static long count(TestServer t, String text) {
        return t.output().lines().filter(l -> l.contains(text)).count();
    }

    /**
     * Decodes with ImageIO and returns all 256 ARGB values of the 16x16 image, so that two
     * encodings can be compared pixel by pixel.
     */
    private static int[] pixels(byte[] png) throws Exception {
        BufferedImage i = ImageIO.read(new ByteArrayInputStream(png));
        return i.getRGB(0, 0, 16, 16, null, 0, 16);
    }
}
