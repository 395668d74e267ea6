package com.evtatec;

/**
 * Text helpers for names, lore, titles and messages written in config files.
 */
final class TextUtil {

    private TextUtil() {
    }

    /** Turns {@code &} colour and format codes into the {@code §} codes the client reads, e.g. "&aHi" into "§aHi". */
    static String color(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }
}
