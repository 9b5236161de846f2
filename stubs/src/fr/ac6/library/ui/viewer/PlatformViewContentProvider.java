/*
 * Stand-in for the maker's viewers, which cannot be had: the platforms of a library's platforms
 * folder, given as its File[].
 */
package fr.ac6.library.ui.viewer;

import fr.ac6.library.core.LibraryManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.parsers.PlatformDefinitionParser;
import fr.ac6.platform.ui.packages.viewer.PackageViewContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlatformViewContentProvider extends PackageViewContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		List<PlatformProject> platforms = new ArrayList<PlatformProject>();
		for (File platformFolder : (inputElement instanceof File[]) ? (File[]) inputElement : new File[0]) {
			try {
				platforms.add(PlatformDefinitionParser.parse(LibraryManager.getPlatformManifest(platformFolder)));
			} catch (Exception e) {
				// Not a platform folder
			}
		}
		return platforms.toArray();
	}
}
