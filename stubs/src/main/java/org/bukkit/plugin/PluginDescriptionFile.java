// Stand-in for Paper's PluginDescriptionFile: what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.util.Map;

/**
 * A key missing from the map becomes the text "null" here, where Bukkit rejects such a plugin.yml.
 */
@SuppressWarnings("unchecked")
public record PluginDescriptionFile(String name, String version, String main, Map<String, Object> commands) {

    public PluginDescriptionFile(Map<String, Object> yml) {
        this(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")),
                (Map<String, Object>) yml.getOrDefault("commands", Map.of()));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
