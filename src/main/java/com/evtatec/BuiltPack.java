package com.evtatec;

import java.nio.file.Path;
import java.util.Map;

/**
 * Result of building a pack: the zip {@link #file}, its SHA-1 as bytes and in hex form, size, file count, glyph
 * advances and the bytes saved by the optimizer.
 */
public record BuiltPack(Path file, byte[] sha1, String sha1Hex, long size, int fileCount,
                        Map<String, Integer> glyphAdvances, long savedBytes) {
}
