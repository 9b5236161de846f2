/*
 * Stand-in for the maker's platform plug-in, which cannot be had: a platform read from its manifest.
 */
package fr.ac6.platform.core;

import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.core.settings.PlatformConfiguration;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PlatformProject {
	private final String id;
	private final String name;
	private final String version;
	private final String description;
	private final Set<String> listPackages = new LinkedHashSet<String>();
	private final Map<String, PlatformConfiguration> configurations = new HashMap<String, PlatformConfiguration>();
	private final Map<String, ISetting> envVars = new HashMap<String, ISetting>();

	public PlatformProject(String id, String name, String version, String description) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.description = description;
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getVersion() {
		return this.version;
	}

	public String getDescription() {
		return this.description;
	}

	public Set<String> getListPackages() {
		return this.listPackages;
	}

	public void addPackage(String id) {
		this.listPackages.add(id);
	}

	/**
	 * @return the configuration of that id, empty when the platform has none
	 */
	public PlatformConfiguration getConfiguration(String id) {
		return this.configurations.computeIfAbsent(id, key -> new PlatformConfiguration());
	}

	public Map<String, ISetting> getEnvVars() {
		return this.envVars;
	}
}
