/*
 * Tests LoaderCore's matching of libraries to a target and its copying of platforms and packages
 * into workspace projects, using the libraries in the folder that fr.ac6.library.dir names. Setup
 * boots Equinox, runs the startup handler to load the libraries, then builds the library-to-folder
 * map and board1's target info that every test shares. Each test recreates its project by name, so
 * files left by an earlier run or test do not show.
 */
package fr.ac6.library.loader.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.library.LibraryPlugin;
import fr.ac6.library.core.LibraryProject;
import fr.ac6.library.loader.EquinoxBoot;
import fr.ac6.library.loader.Widgets;
import fr.ac6.library.loader.core.startup.LoadLibrariesStartupHandler;
import fr.ac6.library.loader.ui.wizards.operations.LibraryPlatformOperation;
import fr.ac6.platform.core.PlatformCore;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LoaderCoreTest {
	private static final NullProgressMonitor MONITOR = new NullProgressMonitor();
	/**
	 * Maps each loaded library to its folder; filled once in setup and only read afterwards.
	 */
	private static final Map<LibraryProject, File> libraries = new HashMap<LibraryProject, File>();
	private static Map<String, String> board1;

	@BeforeAll
	public static void loadLibraries() throws Exception {
		EquinoxBoot.start();
		// Must follow EquinoxBoot.start, which provides the workspace; it fills LibraryPlugin's
		// folder list, which the loop below reads.
		new LoadLibrariesStartupHandler().earlyStartup();
		for (File folder : LibraryPlugin.getDefault().getAllLibrariesFolder()) {
			libraries.put(LibraryPlugin.getLibProject(folder), folder);
		}
		// Target info of the machine board1; library target types are looked up among its keys.
		board1 = PlatformCore.getDefault().getTargetInfo("machine", "board1");
	}

	private static File library(String name) {
		return new File(System.getProperty("fr.ac6.library.dir"), name);
	}

	private static IProject newProject(String name) throws Exception {
		// Deleting first gives an empty project even when an earlier run left one on disk.
		Widgets.deleteProject(name);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(MONITOR);
		project.open(MONITOR);
		return project;
	}

	@Test
	public void eachPackageComesFromTheMostSpecificLibraryThatListsIt() throws Exception {
		IProject project = newProject("stages");
		// Returns the ids that no matching library holds; of these five, only "nowhere" is in
		// none.
		Set<String> missing = LoaderCore.copyMatchedPackage(libraries, board1,
				Set.of("busybox", "u-boot-socA", "toolchain", "rootfs-minimal", "nowhere"), project, MONITOR);
		assertEquals(Set.of("nowhere"), missing);
		File metadata = project.getLocation().append("metadata").toFile();
		// busybox is taken from the board1-specific library, as its version text shows.
		assertTrue(Files.readString(new File(metadata, "packages/busybox/package.xml").toPath()).contains("1.36-board1"));
		for (String path : new String[] { "packages/u-boot-socA", "packages/toolchain", "rootfs/rootfs-minimal" }) {
			assertTrue(new File(metadata, path).exists(), path);
		}
		// When every id is found, the result is null, not an empty set.
		assertNull(LoaderCore.copyMatchedPackage(libraries, board1, Set.of("zlib"), project, MONITOR));
	}

	@Test
	public void aNullTypeMatchesNoLibrary() {
		// With the type "soc", only socA-lib fits board1.
		assertTrue(LoaderCore.getMatchingLibraries(libraries, board1, null).isEmpty());
		assertEquals(Set.of(LibraryPlugin.getLibProject(library("socA-lib"))),
				LoaderCore.getMatchingLibraries(libraries, board1, "soc"));
	}

	@Test
	public void anExistingProjectIsLeftAsItWas() throws Exception {
		// The file list is taken before the imports, so the final check shows that nothing was
		// added or removed.
		File project = newProject("demo-platform").getLocation().toFile();
		String[] files = project.list();
		File platform = new File(library("demo-lib"), "platforms/demo-platform");
		// Both overloads return null when the project already exists.
		assertNull(LoaderCore.importPlatform(library("demo-lib"), platform, MONITOR));
		assertNull(LoaderCore.importPlatform(libraries, library("demo-lib"), platform, MONITOR));
		assertArrayEquals(files, project.list());
	}

	@Test
	public void aLibraryWithoutTargetGivesItsOwnPackages() throws Exception {
		// deleteProject returns the folder that the operation recreates.
		File project = Widgets.deleteProject("demo-platform");
		// demo-lib has no target, so the platform gets only demo-lib's own packages, hello and
		// hello-data.
		new LibraryPlatformOperation(library("demo-lib").getPath(), "demo-platform").run(MONITOR);
		for (String path : new String[] { "ac6_platform_manifest.xml", "scripts/build.sh", "resources/demo.txt",
				"metadata/platform.properties", "metadata/packages/hello", "metadata/packages/hello-data" }) {
			assertTrue(new File(project, path).exists(), path);
		}
	}
}
