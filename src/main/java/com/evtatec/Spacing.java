package com.evtatec;

import com.google.gson.JsonObject;

/**
 * Space characters of the GUI font that move the text cursor by a number of pixels, so a background glyph can be
 * drawn left of the title and the title put back where it belongs.
 *
 * <p>There is one private-use character per power of two from 1 to 1024 px in each direction, outside the GUI
 * glyphs' U+E000..U+EF9F.
 */
final class Spacing {

    /** U+F000 + n moves right by 2^n px, U+F100 + n left by 2^n px. */
    private static final char RIGHT = '\uF000';
    private static final char LEFT = '\uF100';
    private static final int MAX_POWER = 10;

    private Spacing() {
    }

    /** Characters whose advances add up to {@code px}; empty for 0. */
    static String shift(int px) {
        char base = px < 0 ? LEFT : RIGHT;
        int rest = Math.abs(px);
        StringBuilder out = new StringBuilder();
        for (int power = MAX_POWER; power >= 0; power--) {
            while (rest >= 1 << power) {
                out.append((char) (base + power));
                rest -= 1 << power;
            }
        }
        return out.toString();
    }

    /** Character → advance, for the {@code space} provider of the GUI font. */
    static JsonObject advances() {
        JsonObject advances = new JsonObject();
        for (int power = 0; power <= MAX_POWER; power++) {
            advances.addProperty(String.valueOf((char) (RIGHT + power)), 1 << power);
            advances.addProperty(String.valueOf((char) (LEFT + power)), -(1 << power));
        }
        return advances;
    }
}
