package com.evtatec;

/**
 * Text helpers for names, lore, titles and messages written in config files.
 */
final class TextUtil {

    private TextUtil() {
    }

    /** Turns {@code &} colour, format and hex ({@code &x&f&f&0&0&0&0}) codes into the {@code §} codes the client reads. */
    static String color(String text) {
        return text.replaceAll("&([0-9a-fk-orxA-FK-ORX])", "§$1");
    }
}
