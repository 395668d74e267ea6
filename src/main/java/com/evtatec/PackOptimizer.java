package com.evtatec;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Makes pack files smaller without changing what the client sees: JSON loses its whitespace, PNG image data is
 * re-compressed and, if asked, metadata chunks are dropped. Anything it can't read comes back unchanged.
 */
final class PackOptimizer {

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    /** Chunks that only describe the image (text, time, EXIF, physical size, palette hints) and never change its pixels. */
    private static final Set<String> METADATA = Set.of("tEXt", "zTXt", "iTXt", "tIME", "eXIf", "pHYs", "sPLT", "hIST");
    /** Reads one JSON value from a strict reader; stateless, so one serves every file. */
    private static final TypeAdapter<JsonElement> JSON = new Gson().getAdapter(JsonElement.class);

    private PackOptimizer() {
    }

    /** The same JSON without whitespace; bytes that aren't strict JSON come back as they are. */
    static byte[] json(byte[] data) {
        try {
            JsonReader reader = new JsonReader(new StringReader(new String(data, StandardCharsets.UTF_8)));
            JsonElement element = JSON.read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) return data;
            return element.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return data;
        }
    }

    /**
     * The PNG with its image data re-compressed at the best level when that is smaller, and with
     * {@code stripMetadata} its metadata chunks dropped. Every other chunk stays, in its order.
     */
    static byte[] png(byte[] data, boolean stripMetadata) {
        if (data.length < 8 || !Arrays.equals(data, 0, 8, PNG_SIGNATURE, 0, 8)) return data;
        try {
            ByteBuffer in = ByteBuffer.wrap(data, 8, data.length - 8);
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            ByteArrayOutputStream before = new ByteArrayOutputStream();
            ByteArrayOutputStream after = new ByteArrayOutputStream();
            while (in.hasRemaining()) {
                int start = in.position();
                int length = in.getInt();
                // A length past 2 GiB reads as negative; stepping back by it could loop forever.
                if (length < 0) return data;
                String type = new String(data, start + 4, 4, StandardCharsets.ISO_8859_1);
                in.position(start + 12 + length);
                if (type.equals("IDAT")) {
                    idat.write(data, start + 8, length);
                } else if (!(stripMetadata && METADATA.contains(type))) {
                    (idat.size() == 0 ? before : after).write(data, start, 12 + length);
                }
            }
            byte[] image = idat.toByteArray();
            if (image.length == 0) return data;
            byte[] smaller = recompress(image);
            if (smaller.length < image.length) image = smaller;

            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            out.write(PNG_SIGNATURE);
            before.writeTo(out);
            writeChunk(out, "IDAT", image);
            after.writeTo(out);
            return out.toByteArray();
        } catch (RuntimeException | IOException ex) {
            return data;
        }
    }

    /** Throws when the data is cut short, so a damaged image is never re-written. */
    private static byte[] recompress(byte[] zlib) throws IOException {
        byte[] raw;
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(zlib))) {
            raw = in.readAllBytes();
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed, deflater)) {
            out.write(raw);
        } finally {
            deflater.end();
        }
        return packed.toByteArray();
    }

    static void writeChunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        out.writeBytes(ByteBuffer.allocate(4).putInt(body.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(body);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
