/*
 * Imports one platform of a library through LoaderCore. A library with no target type is imported
 * on its own. Otherwise every installed library that is compatible with its target is passed along
 * with it. Nothing is imported unless both the library folder and its platforms subfolder exist.
 */
package fr.ac6.library.loader.ui.wizards.operations;

import fr.ac6.library.LibraryPlugin;
import fr.ac6.library.core.LibraryProject;
import fr.ac6.library.loader.core.LoaderCore;
import fr.ac6.platform.core.PlatformCore;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class LibraryPlatformOperation implements IRunnableWithProgress {
	private String sourceLibPath;
	private String platformId;

	public LibraryPlatformOperation(String sourceLibPath, String platformId) {
		this.sourceLibPath = sourceLibPath;
		this.platformId = platformId;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		File selectedLibFolder = new File(this.sourceLibPath);
		File platformsFolder = new File(selectedLibFolder, "platforms");
		LibraryProject selectedLib = LibraryPlugin.getLibProject(selectedLibFolder);
		if (selectedLib.getTargetType() == null) {
			if (selectedLibFolder.exists() && platformsFolder.exists()) {
				// The platform's folder is platforms/<platformId> under the library root.
				LoaderCore.importPlatform(selectedLibFolder, new File(platformsFolder, this.platformId), monitor);
			}
		} else {
			// Maps each library project to its folder: the selected library first, then each
			// compatible library found among all installed library folders.
			Map<LibraryProject, File> listLibs = new HashMap<LibraryProject, File>();
			listLibs.put(selectedLib, selectedLibFolder);
			// An empty target type adds no other library, so only the selected library is passed.
			if (selectedLib.getTargetType() != null && !selectedLib.getTargetType().isEmpty()) {
				String targetType = selectedLib.getTargetType();
				String targetValue = selectedLib.getTargetValue();
				Map<String, String> targetInfo = PlatformCore.getDefault().getTargetInfo(targetType, targetValue);
				// When the platform core knows no details for this target, the type and value pair
				// becomes the only criterion, for example type "cpu" with the library's target
				// value.
				if (targetInfo.isEmpty()) {
					targetInfo.put(targetType, targetValue);
				}
				for (File libFolder : LibraryPlugin.getDefault().getAllLibrariesFolder()) {
					LibraryProject libProj = LibraryPlugin.getLibProject(libFolder);
					if (libProj.isTargetCompatible(targetInfo)) {
						listLibs.put(libProj, libFolder);
					}
				}
			}
			if (selectedLibFolder.exists() && platformsFolder.exists()) {
				LoaderCore.importPlatform(listLibs, selectedLibFolder, new File(platformsFolder, this.platformId),
						monitor);
			}
		}
	}
}
