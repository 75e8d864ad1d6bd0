// Stand-in for Bukkit's FileConfiguration: a YAML file read and written with SnakeYAML, over the
// defaults of the plug-in's own config.yml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final File file;
    private final Map<String, Object> values;
    private final Map<String, Object> defaults;

    public FileConfiguration(File file, Map<String, Object> defaults) throws IOException {
        this.file = file;
        this.defaults = defaults;
        values = read(file.exists() ? file.toURI().toURL() : null);
    }

    /** Reads a YAML map; empty for a missing resource or file. */
    public static Map<String, Object> read(URL url) throws IOException {
        if (url == null)
            return new LinkedHashMap<>();
        try (InputStream in = url.openStream()) {
            Map<String, Object> map = new Yaml().load(in);
            return map == null ? new LinkedHashMap<>() : map;
        }
    }

    public FileConfiguration options() {
        return this;
    }

    public FileConfiguration copyDefaults(boolean copy) {
        if (copy)
            merge(defaults, values);
        return this;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> from, Map<String, Object> to) {
        from.forEach((key, value) -> {
            Object old = to.putIfAbsent(key, value);
            if (old instanceof Map && value instanceof Map)
                merge((Map<String, Object>) value, (Map<String, Object>) old);
        });
    }

    /** Follows a dotted path such as Config-BDD.HOTE through nested sections. */
    private Object get(String path) {
        // Looks only in the file's values, whereas Bukkit's getters fall back to the defaults even
        // without copyDefaults.
        Object value = values;
        for (String key : path.split("\\."))
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public void set(String key, Object value) {
        // The key is stored flat; Bukkit's set splits a dotted path into sections.
        values.put(key, value);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void save() {
        file.getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(values, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
