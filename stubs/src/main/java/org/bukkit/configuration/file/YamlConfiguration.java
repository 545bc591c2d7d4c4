// Stand-in for the server API's YamlConfiguration, on SnakeYAML: a dotted path is a nested map.
// getKeys lists the top-level keys only, the one listing the plugin asks for.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
	private Map<String, Object> root = new LinkedHashMap<>();

	public void load(File file) throws IOException {
		try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			root = stringKeys(new Yaml().load(reader));
		}
	}

	public void save(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
			new Yaml(options).dump(root, writer);
		}
	}

	public Set<String> getKeys(boolean deep) {
		return root.keySet();
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	/**
	 * Sets the value at a dotted path, making the maps on the way; a null value removes the key.
	 */
	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> map = root;
		for (int i = 0; i < keys.length - 1; i++) {
			Object next = map.get(keys[i]);
			if (!(next instanceof Map)) {
				next = new LinkedHashMap<String, Object>();
				map.put(keys[i], next);
			}
			map = (Map<String, Object>) next;
		}
		if (value == null) {
			map.remove(keys[keys.length - 1]);
		} else {
			map.put(keys[keys.length - 1], value);
		}
	}

	private Object get(String path) {
		Object value = root;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}

	/**
	 * Copies what SnakeYAML read with every map key as a string; anything but a map reads as empty.
	 */
	private static Map<String, Object> stringKeys(Object data) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (data instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
				Object value = entry.getValue();
				map.put(String.valueOf(entry.getKey()), value instanceof Map ? stringKeys(value) : value);
			}
		}
		return map;
	}
}
