// Stand-in for Paper's ChatColor: the colours PackLoader names, as § codes.
package org.bukkit;

public enum ChatColor {
    RESET('r'), DARK_GRAY('8'), GRAY('7'), YELLOW('e'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
