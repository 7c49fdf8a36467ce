// Stand-in of the Bukkit API for TelnoVan (not the real server API): only the members the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/** Holds the values as a map of top-level keys; a nested map is read as a section. */
public abstract class FileConfiguration implements ConfigurationSection {
    protected final Map<String, Object> values;

    protected FileConfiguration(Map<String, Object> values) { this.values = values; }

    public abstract void save(File file) throws IOException;

    @Override
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }

    @Override
    public Object get(String path) { return values.get(path); }

    @Override
    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return values.get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return values.get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (values.get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null) result.add(o.toString());
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (values.get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> map) result.add(map);
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        if (values.get(path) instanceof Map<?, ?> map) {
            // The section is a copy, so set on it never reaches this configuration, unlike
            // Bukkit's live sections.
            return new YamlConfiguration(new LinkedHashMap<>((Map<String, Object>) map));
        }
        return null;
    }

    @Override
    public void set(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }
}
