/*
 * Stand-in for the maker's platform plug-in, which cannot be had: the targets defined in the file
 * targets.properties of the libraries folder, one line <type>.<name>=<parentType>.<parentName> per target.
 */
package fr.ac6.platform.core;

import fr.ac6.library.LibraryPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PlatformCore {
	private static final PlatformCore core = new PlatformCore();

	public static PlatformCore getDefault() {
		return core;
	}

	private Properties readTargets() {
		Properties targets = new Properties();
		String dir = System.getProperty(LibraryPlugin.LIBRARY_DIR_PROPERTY);
		if (dir != null) {
			try (InputStream in = new FileInputStream(new File(dir, "targets.properties"))) {
				targets.load(in);
			} catch (IOException e) {
				// No target is defined
			}
		}
		return targets;
	}

	/**
	 * @return the sorted names of the targets of that type
	 */
	public List<String> getListTargetName(String type) {
		List<String> names = new ArrayList<String>();
		for (String key : readTargets().stringPropertyNames()) {
			if (key.startsWith(type + ".")) {
				names.add(key.substring(type.length() + 1));
			}
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * @return type -> name of the target and of each of its parents, with linux and native, or an
	 *         empty map for an unknown target
	 */
	public Map<String, String> getTargetInfo(String type, String name) {
		Map<String, String> targetInfo = new HashMap<String, String>();
		Properties targets = readTargets();
		String key = type + "." + name;
		if (!targets.containsKey(key)) {
			return targetInfo;
		}
		while ((key != null) && (key.indexOf('.') > 0)) {
			String targetType = key.substring(0, key.indexOf('.'));
			if (targetInfo.containsKey(targetType)) {
				break;
			}
			targetInfo.put(targetType, key.substring(key.indexOf('.') + 1));
			key = targets.getProperty(key, "").trim();
		}
		targetInfo.put("linux", "");
		targetInfo.put("native", "");
		return targetInfo;
	}
}
