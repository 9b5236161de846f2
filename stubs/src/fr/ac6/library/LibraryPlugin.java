/*
 * Stand-in for the maker's library plug-in, which cannot be had: keeps the libraries installed in the
 * folder that the system property fr.ac6.library.dir names.
 */
package fr.ac6.library;

import fr.ac6.library.core.LibraryProject;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class LibraryPlugin {
	/** The folder whose sub-folders are the installed libraries */
	public static final String LIBRARY_DIR_PROPERTY = "fr.ac6.library.dir";

	private static final LibraryPlugin plugin = new LibraryPlugin();

	private final Map<File, LibraryProject> libraries = new LinkedHashMap<File, LibraryProject>();
	private boolean loaded = false;

	public static LibraryPlugin getDefault() {
		return plugin;
	}

	/**
	 * Reads, once, every library of the libraries folder.
	 */
	public synchronized void loadInternalLibraries() {
		if (this.loaded) {
			return;
		}
		String dir = System.getProperty(LIBRARY_DIR_PROPERTY);
		File[] folders = (dir == null) ? null : new File(dir).listFiles(File::isDirectory);
		if (folders == null) {
			return;
		}
		Arrays.sort(folders);
		for (File folder : folders) {
			LibraryProject library = LibraryProject.read(folder);
			if (library != null) {
				this.libraries.put(folder.getAbsoluteFile(), library);
			}
		}
		this.loaded = true;
	}

	public synchronized File[] getAllLibrariesFolder() {
		return this.libraries.keySet().toArray(new File[0]);
	}

	public synchronized LibraryProject[] getAllLibraries() {
		return this.libraries.values().toArray(new LibraryProject[0]);
	}

	/**
	 * @return the loaded library of that folder, else the library read from it, else null
	 */
	public static LibraryProject getLibProject(File libFolder) {
		synchronized (plugin) {
			LibraryProject library = plugin.libraries.get(libFolder.getAbsoluteFile());
			return (library != null) ? library : LibraryProject.read(libFolder);
		}
	}
}
