package com.evtatec;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text helpers for names, lore, titles and messages written in config files.
 */
final class TextUtil {

    private TextUtil() {
    }

    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orx])", Pattern.CASE_INSENSITIVE);

    /**
     * Turns {@code &} colour, format and hex ({@code &x&f&f&0&0&0&0}) codes into the {@code §} codes the client reads,
     * in lower case, since GUI titles read a hex code only so.
     */
    static String color(String text) {
        return CODE.matcher(text).replaceAll(m -> "§" + m.group(1).toLowerCase(Locale.ROOT));
    }
}
