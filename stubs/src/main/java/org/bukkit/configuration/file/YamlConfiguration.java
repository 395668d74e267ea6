// Stand-in for Paper's YamlConfiguration: loads and saves a YAML file with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    private YamlConfiguration(Map<String, Object> map) {
        super(map);
    }

    /** The file's YAML; an empty configuration when the file is missing or isn't YAML. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) return new YamlConfiguration(new LinkedHashMap<>());
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(r);
            return new YamlConfiguration(root instanceof Map<?, ?> m ? strings(m) : new LinkedHashMap<>());
        } catch (Exception ex) {
            System.err.println("Cannot load " + file + ": " + ex.getMessage());
            return new YamlConfiguration(new LinkedHashMap<>());
        }
    }

    /** YAML keys may be numbers (GUI slots); a configuration's keys are always text. */
    private static Map<String, Object> strings(Map<?, ?> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        in.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? strings(m) : v));
        return out;
    }

    /** A default is only written where the file has no value. */
    public void addDefault(String path, Object value) {
        if (!isSet(path)) set(path, value);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void save(File file) throws IOException {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header != null) {
            for (String line : options.header.split("\n")) text.append("# ").append(line).append('\n');
        }
        text.append(new Yaml(dump).dump(map));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
