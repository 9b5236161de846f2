/*
 * Loads the library plugin's internal libraries through its shared instance at workbench early
 * startup.
 */
package fr.ac6.library.loader.core.startup;

import fr.ac6.library.LibraryPlugin;

import org.eclipse.ui.IStartup;

public class LoadLibrariesStartupHandler implements IStartup {

	@Override
	public void earlyStartup() {
		LibraryPlugin.getDefault().loadInternalLibraries();
	}
}
