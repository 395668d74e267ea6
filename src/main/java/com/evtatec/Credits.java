package com.evtatec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Holds a Base64-encoded string and returns it decoded.
 */
final class Credits {
    private static final String DATA = "UGFja0xvYWRlciBieSBlenJhL25hdGFuIC0gZ2l0aHViLmNvbS9uYXRhbjMwNw==";

    private Credits() {
    }

    static String text() {
        // Decoded on every call. Throws IllegalArgumentException if DATA is not valid Base64.
        return new String(Base64.getDecoder().decode(DATA), StandardCharsets.UTF_8);
    }
}
