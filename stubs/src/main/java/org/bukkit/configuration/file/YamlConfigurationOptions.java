// Stand-in for Paper's YamlConfigurationOptions: the header a saved file starts with.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    String header;

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    /** Defaults are always written where a value is missing (see {@link YamlConfiguration#addDefault}). */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        return this;
    }
}
