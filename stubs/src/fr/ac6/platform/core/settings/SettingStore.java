/*
 * Stand-in for the maker's platform plug-in, which cannot be had: the settings of a configuration.
 */
package fr.ac6.platform.core.settings;

import java.util.HashMap;
import java.util.Map;

public class SettingStore {
	private final Map<String, ISetting> settings = new HashMap<String, ISetting>();

	public ISetting getSettingOrNull(String name) {
		return this.settings.get(name);
	}

	public void setSetting(String name, String value) {
		this.settings.put(name, () -> value);
	}
}
