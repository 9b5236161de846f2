/*
 * Stand-in for the maker's library plug-in, which cannot be had: where a library keeps its files.
 */
package fr.ac6.library.core;

import java.io.File;

public class LibraryManager {

	public static File getPlatformManifest(File platformFolder) {
		return new File(platformFolder, "ac6_platform_manifest.xml");
	}

	public static File getPlatformScripts(File platformFolder) {
		return new File(platformFolder, "scripts");
	}

	public static File getPlatformResources(File platformFolder) {
		return new File(platformFolder, "resources");
	}

	public static File getPlatformMeta(File platformFolder) {
		return new File(platformFolder, "metadata");
	}

	public static File getPackageFolder(File libRoot, String id) {
		return new File(new File(libRoot, "packages"), id);
	}

	public static File getKernelFolder(File libRoot, String id) {
		return new File(new File(libRoot, "kernels"), id);
	}

	public static File getRootfsFolder(File libRoot, String id) {
		return new File(new File(libRoot, "rootfs"), id);
	}
}
