/*
 * Stand-in for the maker's platform plug-in, which cannot be had: a configuration of a platform.
 */
package fr.ac6.platform.core.settings;

public class PlatformConfiguration {
	private final SettingStore settingStore = new SettingStore();

	public SettingStore getSettingStore() {
		return this.settingStore;
	}
}
