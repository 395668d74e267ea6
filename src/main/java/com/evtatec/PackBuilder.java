package com.evtatec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Merges resource packs and writes a {@code pack-<sha1>.zip}.
 *
 * <p>Pack contents are gathered into an ordered map of path→byte source, then written to the zip in a single pass
 * (PNGs and JSON are optimized on the way through when optimization is enabled). Untouched files stay as references;
 * only merged and generated JSON is held in memory.</p>
 */
public final class PackBuilder {

    /** Everything the builder needs but does not read from a {@link CustomItem}. */
    public record Settings(String namespace, int packFormat, String description, boolean optimize,
                           boolean stripMetadata, Collection<GuiDef> guis) {}

    /** A readable file. Lets merged JSON results live in memory while untouched files stay as references. */
    private interface Source {
        InputStream open() throws IOException;
    }

    /**
     * HTML escaping is off so characters like < and & stay literal in the output JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final Pattern MERGEABLE = Pattern.compile(
            "assets/[^/]+/(lang/.+|font/.+|atlases/.+)\\.json|assets/[^/]+/sounds\\.json|assets/minecraft/models/item/.+\\.json");
    /** A resource path must be a lowercase namespace plus a lowercase resource name. */
    private static final Pattern VALID_ASSET = Pattern.compile("assets/[a-z0-9_.-]+/[a-z0-9/._-]+");

    private final PackLoader plugin;
    private final Logger log;
    private int invalidNames;

    public PackBuilder(PackLoader plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * This is synchronized because invalidNames is per-builder state reset at the start of each
     * build.
     */
    public synchronized BuiltPack build(Collection<CustomItem> items, Settings settings) throws IOException {
        invalidNames = 0;
        // A TreeMap writes entries in sorted path order. With the fixed entry time this gives
        // identical bytes, and so the same hash, for identical inputs.
        Map<String, Source> files = new TreeMap<>();
        List<ZipFile> openZips = new ArrayList<>();
        try {
            Path data = plugin.getDataFolder().toPath();
            Path packsDir = data.resolve("packs");
            Files.createDirectories(packsDir);

            List<Path> sources;
            try (Stream<Path> s = Files.list(packsDir)) {
                // Dot-files are skipped. The case-insensitive sort fixes the order in which packs
                // override or merge onto each other.
                sources = s.filter(p -> !p.getFileName().toString().startsWith("."))
                        .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .toList();
            }
            int packCount = 0;
            for (Path p : sources) {
                String name = p.getFileName().toString();
                if (Files.isDirectory(p)) {
                    addDirectory(files, p);
                    packCount++;
                } else if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    if (addZip(files, openZips, p)) {
                        packCount++;
                    }
                }
            }
            if (packCount == 0) {
                log.info("No packs found in plugins/PackLoader/packs/ - building a pack with generated content only.");
            } else {
                log.info("Merged " + packCount + " pack(s).");
            }

            // Generated content overrides anything found in imported packs.
            Map<String, Integer> advances = addGenerated(files, items, settings);

            // pack.mcmeta: use the user's custom file if present to respect their pack_format & description.
            Path customMeta = data.resolve("pack.mcmeta");
            if (Files.isRegularFile(customMeta)) {
                // A user pack.mcmeta is streamed as-is, replacing the generated one.
                files.put("pack.mcmeta", () -> Files.newInputStream(customMeta));
            } else {
                files.put("pack.mcmeta", bytes(GSON.toJson(mcmeta(settings))));
            }

            // Custom pack icon - only set if the user supplied one (replaces/sets the icon in the pack).
            Path customIcon = data.resolve("pack.png");
            if (Files.isRegularFile(customIcon)) {
                files.put("pack.png", () -> Files.newInputStream(customIcon));
            }

            // Validation runs after generated content is added, so generated models and
            // definitions count as found.
            validateItems(files, items);
            // clean logs only the first 10 invalid paths; this line reports the rest as a count.
            if (invalidNames > 10) {
                log.warning("... and " + (invalidNames - 10) + " more invalid resource path(s).");
            }
            return write(files, settings, advances);
        } finally {
            for (ZipFile z : openZips) {
                try { z.close(); } catch (IOException ignored) {}
            }
        }
    }

    private void addDirectory(Map<String, Source> files, Path root) throws IOException {
        Map<String, Path> found = new LinkedHashMap<>();
        List<Path> all;
        try (Stream<Path> walk = Files.walk(root)) {
            all = walk.filter(Files::isRegularFile).toList();
        }
        for (Path p : all) {
            // Separators are normalized so paths match zip-style names on every OS.
            String rel = root.relativize(p).toString().replace('\\', '/');
            found.put(rel, p);
        }
        String prefix = detectPrefix(found.keySet());
        for (Map.Entry<String, Path> e : found.entrySet()) {
            String name = clean(e.getKey(), prefix);
            if (name == null) continue;
            Path path = e.getValue();
            put(files, name, () -> Files.newInputStream(path));
        }
    }

    /** Adds a zip's contents into {@code files} without extracting to disk. */
    private boolean addZip(Map<String, Source> files, List<ZipFile> openZips, Path zipPath) {
        ZipFile zf;
        try {
            // An unreadable zip is skipped and not counted as a pack.
            zf = new ZipFile(zipPath.toFile());
        } catch (IOException ex) {
            log.warning("Skipping invalid zip '" + zipPath.getFileName() + "': " + ex.getMessage());
            return false;
        }
        // The zip is registered before its entries are read so build's finally closes it. It must
        // stay open until write finishes, because its sources read entries lazily.
        openZips.add(zf);

        Map<String, ZipEntry> found = new LinkedHashMap<>();
        Enumeration<? extends ZipEntry> en = zf.entries();
        while (en.hasMoreElements()) {
            ZipEntry ze = en.nextElement();
            if (!ze.isDirectory()) {
                found.put(ze.getName().replace('\\', '/'), ze);
            }
        }
        String prefix = detectPrefix(found.keySet());
        for (Map.Entry<String, ZipEntry> e : found.entrySet()) {
            String name = clean(e.getKey(), prefix);
            if (name == null) continue;
            ZipEntry ze = e.getValue();
            put(files, name, () -> zf.getInputStream(ze));
        }
        return true;
    }

    /**
     * Some packs are archived with their whole content inside a wrapper folder
     * ({@code SomePack/assets/...}). Detects such a wrapper so we can strip it: it either finds an
     * {@code assets/} dir below a wrapper, or a {@code pack.mcmeta} one directory deep.
     * Returns the path prefix to remove (e.g. {@code SomePack/}) or "".
     */
    private static String detectPrefix(Collection<String> names) {
        for (String n : names) {
            // Any root-level pack.mcmeta or assets/ entry means there is no wrapper folder, even
            // if other names would suggest one.
            if (n.equals("pack.mcmeta") || n.startsWith("assets/")) return "";
        }
        final String meta = "/pack.mcmeta";
        for (String n : names) {
            // __MACOSX mirror folders are ignored so they cannot be taken as the wrapper.
            if (n.startsWith("__MACOSX/")) continue;
            int i = n.indexOf("/assets/");
            // The prefix keeps its trailing slash. For example, "SomePack/assets/x.png" gives
            // "SomePack/".
            if (i >= 0) return n.substring(0, i + 1);
            int slash = n.indexOf('/');
            // This matches a pack.mcmeta exactly one folder deep. For "Foo/pack.mcmeta", length 15
            // minus 12 puts the only slash at index 3, giving prefix "Foo/".
            if (slash >= 0 && n.endsWith(meta) && slash == n.length() - meta.length()) {
                return n.substring(0, slash + 1);
            }
        }
        return "";
    }

    /** Strips the detected wrapper prefix from a pack entry path and rejects junk/unsafe names. */
    private String clean(String raw, String prefix) {
        String n = raw;
        if (!prefix.isEmpty()) {
            // When a wrapper is found, entries outside it are dropped.
            if (!n.startsWith(prefix)) return null;
            n = n.substring(prefix.length());
        }
        // Packs never contribute their own pack.mcmeta; build always supplies it.
        if (n.isEmpty() || n.indexOf(':') >= 0 || n.equalsIgnoreCase("pack.mcmeta")) return null;
        // The -1 limit keeps trailing empty segments, so "a//b" and names ending in "/" are
        // rejected along with "." and "..".
        for (String seg : n.split("/", -1)) {
            if (seg.isEmpty() || seg.equals(".") || seg.equals("..") || seg.equals("__MACOSX")
                    || seg.equals(".git") || seg.equals(".DS_Store") || seg.equalsIgnoreCase("Thumbs.db")
                    || seg.equalsIgnoreCase("desktop.ini")) return null;
        }
        // Warn about resource paths the client would refuse; only the first 10 are logged.
        if (n.startsWith("assets/") && !VALID_ASSET.matcher(n).matches()) {
            // Invalid names are still returned and packed; they are only counted and warned about.
            invalidNames++;
            if (invalidNames <= 10) {
                log.warning("Invalid resource path (must be lowercase a-z 0-9 / . _ -): " + n);
            }
        }
        return n;
    }

    /** Adds a file, merging string-keyed JSON (lang/fonts/…) with what is already there. */
    private void put(Map<String, Source> files, String name, Source src) {
        Source existing = files.get(name);
        // Only names matching MERGEABLE are merged; any other duplicate is replaced by the later
        // source. If parsing either side fails, the later source also wins.
        if (existing != null && MERGEABLE.matcher(name).matches()) {
            try {
                JsonObject merged = mergeJson(readJson(existing), readJson(src));
                // The merged result is held in memory, so a third pack with the same name merges
                // onto the already merged JSON.
                files.put(name, bytes(GSON.toJson(merged)));
                return;
            } catch (Exception ex) {
                log.warning("Could not merge '" + name + "' (" + ex.getMessage() + ") - later pack wins.");
            }
        }
        files.put(name, src);
    }

    private static JsonObject readJson(Source src) throws IOException {
        try (Reader r = new InputStreamReader(src.open(), StandardCharsets.UTF_8)) {
            JsonElement el = JsonParser.parseReader(r);
            // A non-object root throws, which makes put fall back to the later source.
            if (!el.isJsonObject()) throw new IOException("not a JSON object");
            return el.getAsJsonObject();
        }
    }

    private static JsonObject mergeJson(JsonObject base, JsonObject over) {
        // Copies keep the parsed inputs untouched.
        JsonObject out = base.deepCopy();
        for (Map.Entry<String, JsonElement> e : over.entrySet()) {
            String key = e.getKey();
            JsonElement value = e.getValue();
            JsonElement current = out.get(key);
            // For these keys, arrays are joined with the base first. Any other key, including
            // nested objects, is replaced wholesale by the later value. For example, providers [a]
            // then [b] gives [a, b].
            boolean listKey = key.equals("providers") || key.equals("sources") || key.equals("overrides");
            if (listKey && current != null && current.isJsonArray() && value.isJsonArray()) {
                JsonArray joined = current.getAsJsonArray().deepCopy();
                joined.addAll(value.getAsJsonArray().deepCopy());
                out.add(key, joined);
            } else {
                out.add(key, value.deepCopy());
            }
        }
        return out;
    }

    /**
     * Adds generated item definitions (overriding anything already present), plus the icon font for any GUI
     * backgrounds.
     *
     * @return each generated GUI background's visible width in px plus one, keyed by GUI id
     */
    private Map<String, Integer> addGenerated(Map<String, Source> files, Collection<CustomItem> items, Settings st) {
        String ns = st.namespace();
        for (CustomItem item : items) {
            if (!item.generate()) continue;
            String modelRef;
            if (item.texture() != null) {
                // A plain texture gets its own generated model under packloader_generated/.
                modelRef = ns + ":packloader_generated/" + item.id();
                // The parent defaults to "generated", and a name without a namespace is resolved
                // under minecraft:item/. For example, "handheld" becomes
                // "minecraft:item/handheld".
                String parent = item.parent() == null ? "generated" : item.parent().trim().toLowerCase(Locale.ROOT);
                if (!parent.contains(":")) parent = "minecraft:item/" + parent;
                JsonObject model = new JsonObject();
                model.addProperty("parent", parent);
                JsonObject textures = new JsonObject();
                textures.addProperty("layer0", item.texture());
                model.add("textures", textures);
                // A direct put rather than put(...) means generated files replace same-named pack
                // files instead of merging with them.
                files.put("assets/" + ns + "/models/packloader_generated/" + item.id() + ".json",
                        bytes(GSON.toJson(model)));
            } else {
                modelRef = item.model();
            }

            JsonObject inner = new JsonObject();
            inner.addProperty("type", "minecraft:model");
            inner.addProperty("model", modelRef);

            JsonObject definition = new JsonObject();
            definition.add("model", inner);
            files.put("assets/" + ns + "/items/" + item.id() + ".json", bytes(GSON.toJson(definition)));
        }
        return addGuiFont(files, st);
    }

    /** Adds each GUI's background as a bitmap glyph in the namespace's gui font. Skips missing or unreadable backgrounds. */
    private Map<String, Integer> addGuiFont(Map<String, Source> files, Settings st) {
        Map<String, Integer> advances = new LinkedHashMap<>();
        // With no GUIs, no font file is written and the map is empty.
        if (st.guis().isEmpty()) return advances;
        String ns = st.namespace();

        JsonArray providers = new JsonArray();
        JsonObject space = new JsonObject();
        space.addProperty("type", "space");
        space.add("advances", Spacing.advances());
        providers.add(space);

        for (GuiDef gui : st.guis()) {
            if (gui.background() == null) {
                continue;
            }
            // "ns:ui/foo" -> assets/ns/textures/ui/foo.png
            String loc = gui.background();
            int i = loc.indexOf(':');
            String bns = i < 0 ? "minecraft" : loc.substring(0, i);
            String path = i < 0 ? loc : loc.substring(i + 1);
            String file = "assets/" + bns + "/textures/" + path + ".png";
            // Imported packs are already in the map here, so a background must come from one of
            // them.
            Source src = files.get(file);
            if (src == null) {
                log.warning("GUI '" + gui.id() + "': background texture not found in any pack: " + file);
                continue;
            }
            int[] size = pngSize(src);
            if (size == null) {
                log.warning("GUI '" + gui.id() + "': background is not a valid PNG: " + file);
                continue;
            }
            JsonObject bitmap = new JsonObject();
            bitmap.addProperty("type", "bitmap");
            bitmap.addProperty("file", loc + ".png");
            // The ascent is capped at the texture height. For height 20, offsetY 0 gives min(20,
            // 13) = 13, and offsetY -10 gives min(20, 23) = 20.
            bitmap.addProperty("ascent", Math.min(size[1], 13 - gui.offsetY()));
            bitmap.addProperty("height", size[1]);
            JsonArray chars = new JsonArray();
            chars.add(String.valueOf(gui.glyph()));
            bitmap.add("chars", chars);
            providers.add(bitmap);
            // Advance is the width plus one, measured as the client does: up to the last column
            // with a visible pixel. For example, a 176 px background gives 177.
            advances.put(gui.id(), visibleWidth(src, size[0]) + 1);
        }

        JsonObject font = new JsonObject();
        font.add("providers", providers);
        // This uses put, so an existing gui font from a pack is merged, with the pack's providers
        // first.
        put(files, "assets/" + ns + "/font/gui.json", bytes(GSON.toJson(font)));
        return advances;
    }

    /** Width and height from a PNG's IHDR chunk, or null if the header isn't a PNG. */
    private static int[] pngSize(Source src) {
        try (InputStream in = src.open()) {
            // Only the first 24 bytes are read, which is enough for the signature and IHDR width
            // and height.
            byte[] head = in.readNBytes(24);
            // 8-byte signature followed by the IHDR chunk: 4 length + "IHDR" + 4 width + 4 height
            if (head.length < 24 || head[1] != 'P' || head[2] != 'N' || head[3] != 'G') return null;
            // Width is read big-endian from bytes 16 to 19. A value with the top bit set becomes
            // negative and is rejected below.
            int w = (head[16] & 0xff) << 24 | (head[17] & 0xff) << 16 | (head[18] & 0xff) << 8 | (head[19] & 0xff);
            int h = (head[20] & 0xff) << 24 | (head[21] & 0xff) << 16 | (head[22] & 0xff) << 8 | (head[23] & 0xff);
            return (w > 0 && h > 0) ? new int[]{w, h} : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Columns up to the last one with a pixel that is not fully transparent, or the given width if unreadable. */
    private static int visibleWidth(Source src, int width) {
        try (InputStream in = src.open()) {
            BufferedImage image = ImageIO.read(in);
            for (int x = image.getWidth() - 1; x >= 0; x--) {
                for (int y = 0; y < image.getHeight(); y++) {
                    if (image.getRGB(x, y) >>> 24 != 0) return x + 1;
                }
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return width;
        }
    }

    /**
     * Warns when an item's texture, model or item definition cannot be found anywhere in the merged pack.
     * References in the {@code minecraft} namespace are not checked.
     */
    private void validateItems(Map<String, Source> files, Collection<CustomItem> items) {
        for (CustomItem item : items) {
            if (item.generate()) {
                if (item.texture() != null) {
                    check(files, item.texture(), "textures", ".png", item.id(), "texture");
                } else if (item.model() != null) {
                    check(files, item.model(), "models", ".json", item.id(), "model");
                }
            } else if (item.itemModel() != null) {
                check(files, item.itemModel(), "items", ".json", item.id(), "item definition");
            }
        }
    }

    private void check(Map<String, Source> files, String location, String folder, String ext, String itemId, String what) {
        int i = location.indexOf(':');
        String ns = i < 0 ? "minecraft" : location.substring(0, i);
        String path = i < 0 ? location : location.substring(i + 1);
        // Vanilla assets come from the base client, so they are never checked.
        if (ns.equals("minecraft")) return;
        String file = "assets/" + ns + "/" + folder + "/" + path + ext;
        if (!files.containsKey(file)) {
            log.warning("Item '" + itemId + "': " + what + " not found in any pack: " + file);
        }
    }

    private static JsonObject mcmeta(Settings st) {
        JsonObject range = new JsonObject();
        range.addProperty("min_inclusive", 34);
        range.addProperty("max_inclusive", 999);

        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", st.packFormat());
        pack.add("supported_formats", range);
        pack.addProperty("min_format", 34);
        pack.addProperty("max_format", 999);
        pack.addProperty("description", st.description());

        JsonObject root = new JsonObject();
        root.add("pack", pack);
        return root;
    }

    private static Source bytes(String text) {
        // The bytes are encoded once and can be reopened any number of times.
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        return () -> new ByteArrayInputStream(b);
    }

    private BuiltPack write(Map<String, Source> files, Settings settings, Map<String, Integer> advances) throws IOException {
        Path outDir = plugin.getDataFolder().toPath().resolve("generated");
        Files.createDirectories(outDir);
        // The final name depends on the hash, which is known only after writing, so output goes to
        // a temp file first.
        Path tmp = outDir.resolve("pack.tmp");

        long saved = 0;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // The digest stream sits under the zip stream, so the SHA-1 covers the exact archive
        // bytes. That includes the central directory, which is written when the try block closes.
        try (OutputStream fos = Files.newOutputStream(tmp);
             DigestOutputStream dos = new DigestOutputStream(new BufferedOutputStream(fos), md);
             ZipOutputStream zos = new ZipOutputStream(dos, StandardCharsets.UTF_8)) {
            zos.setComment(Credits.text());
            zos.setLevel(9);
            for (Map.Entry<String, Source> e : files.entrySet()) {
                String name = e.getKey();
                ZipEntry ze = new ZipEntry(name);
                // Every entry gets the same fixed timestamp, so rebuilding unchanged content
                // reproduces the same archive and hash.
                ze.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
                zos.putNextEntry(ze);

                String lower = name.toLowerCase(Locale.ROOT);
                boolean isPng = lower.endsWith(".png");
                // .mcmeta files are optimized as JSON.
                boolean isJson = lower.endsWith(".json") || lower.endsWith(".mcmeta");
                if (settings.optimize() && (isPng || isJson)) {
                    byte[] original;
                    try (InputStream in = e.getValue().open()) {
                        original = in.readAllBytes();
                    }
                    byte[] optimized = isPng
                            ? PackOptimizer.png(original, settings.stripMetadata())
                            : PackOptimizer.json(original);
                    // A single entry can grow, making this negative; the total is clamped at zero
                    // in the result.
                    saved += original.length - (long) optimized.length;
                    zos.write(optimized);
                } else {
                    try (InputStream in = e.getValue().open()) {
                        in.transferTo(zos);
                    }
                }
                zos.closeEntry();
            }
        }

        // The digest is read only after the try block has closed every stream, so the trailing zip
        // bytes are already counted.
        byte[] sha1 = md.digest();
        String hex = HexFormat.of().formatHex(sha1);
        Path out = outDir.resolve("pack-" + hex + ".zip");
        // Identical content yields the same name, so replacing an existing file is harmless.
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);

        // Drop stale pack archives from previous builds. The one still being served stays until
        // the new pack is swapped in, and goes with the next build.
        BuiltPack served = plugin.getPack();
        try (Stream<Path> s = Files.list(outDir)) {
            for (Path p : s.toList()) {
                String n = p.getFileName().toString();
                // Only other pack-*.zip files are removed, and delete failures are ignored.
                if (n.startsWith("pack-") && n.endsWith(".zip") && !p.equals(out)
                        && (served == null || !p.equals(served.file()))) {
                    try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                }
            }
        }

        return new BuiltPack(out, sha1, hex, Files.size(out), files.size(), Map.copyOf(advances), Math.max(0, saved));
    }
}
