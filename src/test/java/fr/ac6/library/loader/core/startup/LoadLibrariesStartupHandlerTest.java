/*
 * Checks that earlyStartup loads one library from each folder under fr.ac6.library.dir, in sorted
 * folder order. Two folders hold libraries named linux-generic, so that name appears twice.
 */
package fr.ac6.library.loader.core.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.ac6.library.LibraryPlugin;
import fr.ac6.library.core.LibraryProject;
import fr.ac6.library.loader.EquinoxBoot;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class LoadLibrariesStartupHandlerTest {

	@Test
	public void earlyStartupLoadsTheInstalledLibraries() throws Exception {
		EquinoxBoot.start();
		new LoadLibrariesStartupHandler().earlyStartup();
		List<String> names = new ArrayList<String>();
		for (LibraryProject library : LibraryPlugin.getDefault().getAllLibraries()) {
			names.add(library.getName());
		}
		assertEquals(List.of("board1-bsp", "demo-lib", "linux-generic", "linux-generic", "native-tools", "socA-lib"), names);
		// This counts folders, not distinct names, so both linux-generic folders are included.
		assertEquals(6, LibraryPlugin.getDefault().getAllLibrariesFolder().length);
	}
}
