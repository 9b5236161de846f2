/*
 * Turns a platform folder from a library into a new workspace project. It parses the library
 * manifest, stops with null if a project with the platform id already exists, creates the project
 * and overwrites its manifest with the library copy. It then parses the project's copy, copies the
 * scripts, resources and meta folders, and copies each listed package into metadata subfolders.
 * The first importPlatform looks for packages in a single library root. The second tries
 * compatible libraries in stages, from the machine layer down to native. Caught failures are
 * logged or printed and give null, and a project created before the failure stays in the
 * workspace.
 */
package fr.ac6.library.loader.core;

import fr.ac6.library.core.LibraryManager;
import fr.ac6.library.core.LibraryProject;
import fr.ac6.library.loader.LibraryLoaderPlugin;
import fr.ac6.platform.core.PlatformFactory;
import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.parsers.PlatformDefinitionParser;
import fr.ac6.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.SAXException;

/**
 * @short Low-level functions concerning the loader
 */
public class LoaderCore {
	/**
	 * Name of the manifest file inside the created project; its contents are replaced by the
	 * library's platform manifest.
	 */
	private static final String PLATFORMS_MANIFEST = "ac6_platform_manifest.xml";
	
	/**
	 * Single-library import: every package id is looked up under libRootFolder only. Returns the
	 * new project, or null if the project exists or a caught exception occurs.
	 */
	public static IProject importPlatform(File libRootFolder, File platformFolder, IProgressMonitor monitor) {
		try {
			File entryManifestFile = LibraryManager.getPlatformManifest(platformFolder);
			File scriptsMetaFile = LibraryManager.getPlatformScripts(platformFolder);
			File resourcesMetaFile = LibraryManager.getPlatformResources(platformFolder);
			File platformMetaFile = LibraryManager.getPlatformMeta(platformFolder);
			PlatformProject pfmFromLib = PlatformDefinitionParser.parse(entryManifestFile);
			Set<String> listPackages = pfmFromLib.getListPackages();
			String projectName = pfmFromLib.getId();
			IProject newProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			// An existing project is left untouched, and the caller only sees null, the same
			// result as a failure.
			if (newProject.exists()) { //Check if the project already exists
				return null;
			}
			//Create the project
			URI location = LibraryLoaderPlugin.getWorkspace().getRoot().getLocationURI();
			IProject project = PlatformFactory.createProject(projectName, location, monitor);
			// Copy the platform manifest from library
			IFile manifestFile = project.getFile(PLATFORMS_MANIFEST);
			// IFile.setContents throws unless the file already exists, so this relies on
			// createProject having created the manifest; force is true and no local history is
			// kept.
			manifestFile.setContents(new FileInputStream(entryManifestFile), true, false, monitor);
			manifestFile.refreshLocal(IResource.DEPTH_ZERO, monitor);
			// The project's own copy is parsed, not pfmFromLib, so the addPackage calls below act
			// on the platform tied to the project.
			PlatformProject platform = PlatformDefinitionParser.parse(project);
			// Copy metadata files from library
			FileUtils.copyFolderInto(scriptsMetaFile, new File(project.getLocationURI()), monitor);
			FileUtils.copyFolderInto(resourcesMetaFile, new File(project.getLocationURI()), monitor);
			FileUtils.copyFolderInto(platformMetaFile, new File(project.getLocationURI()), monitor);
			// Copy packages files from the library
			for(String pkgid : listPackages) {
				//Find the package in the library and copy it
				platform.addPackage(pkgid);
				// Lookup order is package folder, then kernel folder, then rootfs folder, and the
				// first one that exists is copied. An id matching none of them is still added to
				// the platform, but no files are copied.
				File pkgFolder = LibraryManager.getPackageFolder(libRootFolder, pkgid);
				if ((pkgFolder != null) && (pkgFolder.exists())){
					addPackageToFolder(project, pkgFolder, monitor);
					continue;
				}
				pkgFolder = LibraryManager.getKernelFolder(libRootFolder, pkgid);
				if ((pkgFolder != null) && (pkgFolder.exists())){
					addKernelToFolder(project, pkgFolder, monitor);
					continue;
				}
				pkgFolder = LibraryManager.getRootfsFolder(libRootFolder, pkgid);
				if ((pkgFolder != null) && (pkgFolder.exists())){
					addRootfsToFolder(project, pkgFolder, monitor);
				}
			}
			// Files were written with java.io rather than through the workspace, so a full-depth
			// refresh is needed for Eclipse to see them.
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			return project;
		} catch (ParserConfigurationException e) {
			// Exceptions that occur after createProject leave the partly filled project in the
			// workspace while null is returned.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			LibraryLoaderPlugin.logException(e, "Import platform", "Cannot import platform fully");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Multi-library import: packages are resolved through copyMatchedPackage across all libraries
	 * in mapLibraries, each mapped to its root folder. Unresolved package ids only go to stderr,
	 * and the project is still returned.
	 */
	public static IProject importPlatform(Map<LibraryProject, File> mapLibraries, File libRootFolder, File platformFolder, IProgressMonitor monitor) {
		try {
			File entryManifestFile = LibraryManager.getPlatformManifest(platformFolder);
			File scriptsMetaFile = LibraryManager.getPlatformScripts(platformFolder);
			File resourcesMetaFile = LibraryManager.getPlatformResources(platformFolder);
			File platformMetaFile = LibraryManager.getPlatformMeta(platformFolder);
			PlatformProject pfmFromLib = PlatformDefinitionParser.parse(entryManifestFile);
			Set<String> listPackages = pfmFromLib.getListPackages();
			String projectName = pfmFromLib.getId();
			IProject newProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if (newProject.exists()) { //Check if the project already exists
				return null;
			}
			//Create the project
			URI location = LibraryLoaderPlugin.getWorkspace().getRoot().getLocationURI();
			IProject project = PlatformFactory.createProject(projectName, location, monitor);
			// Copy the platform manifest from library
			IFile manifestFile = project.getFile(PLATFORMS_MANIFEST);
			manifestFile.setContents(new FileInputStream(entryManifestFile), true, false, monitor);
			manifestFile.refreshLocal(IResource.DEPTH_ZERO, monitor);
			PlatformProject platform = PlatformDefinitionParser.parse(project);
			// Copy metadata files from library
			FileUtils.copyFolderInto(scriptsMetaFile, new File(project.getLocationURI()), monitor);
			FileUtils.copyFolderInto(resourcesMetaFile, new File(project.getLocationURI()), monitor);
			FileUtils.copyFolderInto(platformMetaFile, new File(project.getLocationURI()), monitor);
			// Copy packages files from the library
			Map<String, String> targetInfo = PlatformManager.getTargetMachineInfo(platform);
			Set<String> missingPackage = copyMatchedPackage(mapLibraries, targetInfo, listPackages, project, monitor);
			// Null means every package was found before the native stage. An empty set can also
			// come back, and then the loop simply prints nothing.
			if (missingPackage != null) {
				for (String pkgId : missingPackage) {
					System.err.println("Missing package : " + pkgId);
				}
			}
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			return project;
		} catch (ParserConfigurationException e) {
			LibraryLoaderPlugin.logException(e, "Cannot import platform", "Cannot parse the platform definition");
			e.printStackTrace();
		} catch (SAXException e) {
			LibraryLoaderPlugin.logException(e, "Cannot import platform", "The platform definition is corrupted");
			e.printStackTrace();
		} catch (IOException e) {
			LibraryLoaderPlugin.logException(e, "Cannot import platform", "Cannot open platform definition file");
			e.printStackTrace();
		} catch (CoreException e) {
			LibraryLoaderPlugin.logException(e, "Cannot import platform", "Cannot import platform fully");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A failed copy is thrown as a CoreException, which stops the import.
	 */
	private static void addPackageToFolder(IProject platformIProject, File pkgFolder, IProgressMonitor monitor) throws CoreException {
		try {
			// Contents of pkgFolder go under metadata/packages in the project location; an
			// IOException is wrapped as an ERROR status using the plugin id.
			FileUtils.copyFolderInto(pkgFolder, new File (platformIProject.getFolder("metadata")
					.getFolder("packages").getLocationURI()), monitor);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, LibraryLoaderPlugin.PLUGIN_ID, e.getMessage(), e));
		}
	}

	private static void addKernelToFolder(IProject platformIProject, File pkgFolder, IProgressMonitor monitor) throws CoreException {
		try {
			// Same as addPackageToFolder, but the target is metadata/kernels.
			FileUtils.copyFolderInto(pkgFolder, new File (platformIProject.getFolder("metadata")
					.getFolder("kernels").getLocationURI()), monitor);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, LibraryLoaderPlugin.PLUGIN_ID, e.getMessage(), e));
		}
	}

	private static void addRootfsToFolder(IProject platformIProject, File pkgFolder, IProgressMonitor monitor) throws CoreException {
		try {
			// Same as addPackageToFolder, but the target is metadata/rootfs.
			FileUtils.copyFolderInto(pkgFolder, new File (platformIProject.getFolder("metadata")
					.getFolder("rootfs").getLocationURI()), monitor);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, LibraryLoaderPlugin.PLUGIN_ID, e.getMessage(), e));
		}
	}

	/**
	 * Returns a new set of the libraries in mapLibraries that report compatibility with targetInfo
	 * for the given layer type. Both maps must be non-null, and a null type gives an empty set.
	 */
	public static Set<LibraryProject> getMatchingLibraries(Map<LibraryProject, File> mapLibraries, Map<String, String> targetInfo, String type) {
		Set<LibraryProject> setLibraries = null;
		Assert.isNotNull(mapLibraries);
		Assert.isNotNull(targetInfo);
		setLibraries = new HashSet<LibraryProject>();
		if (type == null) {
			return setLibraries;
		}
		for (LibraryProject lib : mapLibraries.keySet()) {
			if (lib.isTargetCompatible(targetInfo, type)) {
					setLibraries.add(lib);
			}
		}
		return setLibraries;
	}
	
	
	/**
	 * Copies the packages from the libraries matching the target, from the most
	 * specific (machine) to the most generic (native).
	 * Returns the packages not found, or null if all were found.
	 */
	public static Set<String> copyMatchedPackage(Map<LibraryProject, File> mapLibraries, Map<String, String> targetInfo, Set<String> listPackages, IProject project, IProgressMonitor monitor) throws CoreException {
		// All six layer sets are computed first, even when an early stage already resolves every
		// package.
		Set<LibraryProject> setMachineLibraries = getMatchingLibraries(mapLibraries, targetInfo, "machine");
		Set<LibraryProject> setSocLibraries = getMatchingLibraries(mapLibraries, targetInfo, "soc");
		Set<LibraryProject> setCpuLibraries = getMatchingLibraries(mapLibraries, targetInfo, "cpu");
		Set<LibraryProject> setArchLibraries = getMatchingLibraries(mapLibraries, targetInfo, "arch");
		Set<LibraryProject> setLinuxLibraries = getMatchingLibraries(mapLibraries, targetInfo, "linux");
		Set<LibraryProject> setNativeLibraries = getMatchingLibraries(mapLibraries, targetInfo, "native");
		// Each stage only searches for what earlier stages left. For example, with packages
		// {a,b,c}, machine libraries holding a leave {b,c}, soc libraries holding b leave {c}, and
		// if no later layer lists c, {c} is returned.
		Set<String> packageToImport = copyMatchPackage(mapLibraries, setMachineLibraries, listPackages, project, monitor);
		if (packageToImport.isEmpty()) {
			return null;
		}
		packageToImport = copyMatchPackage(mapLibraries, setSocLibraries, packageToImport, project, monitor);
		if (packageToImport.isEmpty()) {
			return null;
		}
		packageToImport = copyMatchPackage(mapLibraries, setCpuLibraries, packageToImport, project, monitor);
		if (packageToImport.isEmpty()) {
			return null;
		}
		packageToImport = copyMatchPackage(mapLibraries, setArchLibraries, packageToImport, project, monitor);
		if (packageToImport.isEmpty()) {
			return null;
		}
		packageToImport = copyMatchPackage(mapLibraries, setLinuxLibraries, packageToImport, project, monitor);
		if (packageToImport.isEmpty()) {
			return null;
		}
		// The native result is returned as is, so when native supplies the last packages the
		// result is an empty set, not null.
		packageToImport = copyMatchPackage(mapLibraries, setNativeLibraries, packageToImport, project, monitor);
		return packageToImport;
		}

	/**
	 * For each package id, the first library in setLibraries that lists it is used, and the search
	 * moves to the next id. Because setLibraries is a HashSet, which library counts as first when
	 * several match is not defined. Ids are removed from a copy so the set being iterated is not
	 * changed.
	 */
	private static Set<String> copyMatchPackage(Map<LibraryProject, File> mapLibraries, Set<LibraryProject> setLibraries, Set<String> setPackages, IProject project, IProgressMonitor monitor) throws CoreException {
		Set<String> packagesLeft = new HashSet<String>(setPackages);
		for (String pkgId : setPackages) {
			for (LibraryProject lib : setLibraries) {
				if (isPackageInLibrary(lib, pkgId)) {
					// Copy the package
					File libRootFolder = mapLibraries.get(lib);
					File pkgFolder = LibraryManager.getPackageFolder(libRootFolder, pkgId);
					if ((pkgFolder != null) && (pkgFolder.exists())){
						addPackageToFolder(project, pkgFolder, monitor);
					} else {
						pkgFolder = LibraryManager.getKernelFolder(libRootFolder, pkgId);
						if ((pkgFolder != null) && (pkgFolder.exists())){
							addKernelToFolder(project, pkgFolder, monitor);
						} else {
							pkgFolder = LibraryManager.getRootfsFolder(libRootFolder, pkgId);
							if ((pkgFolder != null) && (pkgFolder.exists())){
								addRootfsToFolder(project, pkgFolder, monitor);
							}
						}
					}
					// The id counts as resolved as soon as the library lists it, whether or not
					// one of the three folders existed and was copied.
					packagesLeft.remove(pkgId);
					break;
				}
			}
		}
		return packagesLeft;
	}
	
	private static boolean isPackageInLibrary(LibraryProject library, String packageId) {
		// Membership is decided by the library's declared package list, not by what is on disk.
		return library.getListPackages().contains(packageId);
	}
}
