// Stand-in for Paper's NamespacedKey: a namespace:key pair.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {

    /** A key in the plug-in's namespace, its name in lower case. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    /** "ns:key", or "key" in the minecraft namespace; null when either part has a character a key can't hold. */
    public static NamespacedKey fromString(String text) {
        int i = text.indexOf(':');
        String ns = i < 0 ? "minecraft" : text.substring(0, i);
        String key = text.substring(i + 1);
        return ns.matches("[a-z0-9._-]+") && key.matches("[a-z0-9/._-]+") ? new NamespacedKey(ns, key) : null;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
