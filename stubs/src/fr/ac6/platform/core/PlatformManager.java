/*
 * Stand-in for the maker's platform plug-in, which cannot be had: reads packages, resolves their
 * dependencies and finds what the workspace's platform projects hold.
 */
package fr.ac6.platform.core;

import fr.ac6.platform.core.dependencies.NoMatchedDependencyException;
import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.definitions.PlatformPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class PlatformManager {
	private static final PlatformManager manager = new PlatformManager();

	public static PlatformManager getDefault() {
		return manager;
	}

	/**
	 * @return the folder of the platform's metadata folder that holds packages of that type
	 */
	public static String getMetadataFolderName(String type) {
		return "kernel".equals(type) ? "kernels" : "rootfs".equals(type) ? "rootfs" : "packages";
	}

	/**
	 * @return the packages of the folders that hold a package.xml
	 */
	public static List<IPlatformPackage> getListPackages(File[] packageFolders) {
		List<IPlatformPackage> packages = new ArrayList<IPlatformPackage>();
		for (File folder : (packageFolders == null) ? new File[0] : packageFolders) {
			try {
				packages.add(new PlatformPackage(new File(folder, "package.xml")));
			} catch (Exception e) {
				// Not a package folder
			}
		}
		return packages;
	}

	/**
	 * @return the packages that pkg depends on, directly and through them, in resolution order
	 * @throws NoMatchedDependencyException when no available package matches a dependency
	 */
	public static List<IPlatformPackage> getListDependencies(IPlatformPackage pkg, Collection<IPlatformPackage> available,
			Map<String, String> aliasEnv) throws NoMatchedDependencyException {
		Set<IPlatformPackage> dependencies = new LinkedHashSet<IPlatformPackage>();
		addDependencies(pkg, new TreeSet<IPlatformPackage>(available), aliasEnv, dependencies);
		dependencies.remove(pkg);
		return new ArrayList<IPlatformPackage>(dependencies);
	}

	private static void addDependencies(IPlatformPackage pkg, Set<IPlatformPackage> available, Map<String, String> aliasEnv,
			Set<IPlatformPackage> dependencies) throws NoMatchedDependencyException {
		for (String dependency : pkg.getDependencies()) {
			IPlatformPackage found = findPackage(dependency, available, false);
			if ((found == null) && aliasEnv.containsKey("alias_" + dependency)) {
				found = findPackage(aliasEnv.get("alias_" + dependency), available, false);
			}
			if (found == null) {
				found = findPackage(dependency, available, true);
			}
			if (found == null) {
				throw new NoMatchedDependencyException(dependency);
			}
			if (dependencies.add(found)) {
				addDependencies(found, available, aliasEnv, dependencies);
			}
		}
	}

	private static IPlatformPackage findPackage(String idOrAlias, Set<IPlatformPackage> available, boolean byAlias) {
		for (IPlatformPackage pkg : available) {
			if (idOrAlias.equals(byAlias ? pkg.getAlias() : pkg.getId())) {
				return pkg;
			}
		}
		return null;
	}

	/**
	 * @return the target of the platform's machine setting
	 */
	public static Map<String, String> getTargetMachineInfo(PlatformProject platform) {
		ISetting machine = platform.getConfiguration("fr.ac6.platform.arch.target.settings").getSettingStore()
				.getSettingOrNull("machine");
		return PlatformCore.getDefault().getTargetInfo("machine", (machine == null) ? "" : machine.getValue());
	}

	/**
	 * @return whether a platform project of the workspace already holds the package's folder
	 */
	public boolean packageAlreadyExists(IPlatformPackage pkg) {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (PlatformNature.hasNature(project) && new File(project.getLocation().toFile(),
					"metadata/" + getMetadataFolderName(pkg.getType()) + "/" + pkg.getId()).exists()) {
				return true;
			}
		}
		return false;
	}
}
