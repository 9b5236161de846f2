/*
 * Copies the library packages the user picks in an import dialog into the platform's metadata
 * folders, and returns the packages it copied. The dialog yields each chosen package with its
 * source folder, and it is filtered by the project type when one is set. Packages the platform
 * manager already knows are passed to addConflictedPkgs instead of being copied.
 */
package fr.ac6.library.loader.ui.editor.actions;

import fr.ac6.library.loader.ui.dialogs.ImportLibraryPackageDialog;
import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.ui.editors.pages.actions.AbstractImportPackageAction;
import fr.ac6.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class ImportPackageAction extends AbstractImportPackageAction {

	@Override
	protected IPlatformPackage[] importPackages(Shell shell) {
		// A HashSet, so the returned array does not follow the dialog's order and holds each
		// package at most once.
		Set<IPlatformPackage> listPkgs = new HashSet<IPlatformPackage>();
		ImportLibraryPackageDialog dialog = new ImportLibraryPackageDialog(shell, platform);
		if (getProjectType() != null) {
			dialog.setPackageTypeFilter(getProjectType());
		}
		Map<IPlatformPackage, File> mapSelectedPackages = dialog.openDialog();
		try {
			// When nothing is chosen, the method returns an empty array rather than null.
			if (mapSelectedPackages.size() == 0) {
				return new IPlatformPackage[0];
			}
			Iterator<IPlatformPackage> pkgIterator = mapSelectedPackages.keySet().iterator();
			File pkgDir = null;
			IFolder pkgsFolder = null;
			// The first package is handled before the loop, with the same steps the loop then
			// applies to every later package.
			IPlatformPackage selectedPkg = pkgIterator.next();
			if (PlatformManager.getDefault().packageAlreadyExists(selectedPkg)) {
				addConflictedPkgs(selectedPkg);
			} else {
				pkgDir = mapSelectedPackages.get(selectedPkg);
				pkgsFolder = getMetadataFolder(selectedPkg);
				// Copies the package's source folder into the metadata folder that the base class
				// resolves for that package. The package is recorded only after the copy has
				// returned.
				FileUtils.copyFolderInto(pkgDir, new File(pkgsFolder.getLocationURI()), new NullProgressMonitor());
				listPkgs.add(selectedPkg);
			}
			while (pkgIterator.hasNext()) {
				IPlatformPackage pkg = pkgIterator.next();
				if (PlatformManager.getDefault().packageAlreadyExists(pkg)) {
					addConflictedPkgs(pkg);
				} else {
					pkgDir = mapSelectedPackages.get(pkg);
					pkgsFolder = getMetadataFolder(pkg);
					FileUtils.copyFolderInto(pkgDir, new File(pkgsFolder.getLocationURI()),
							new NullProgressMonitor());
					listPkgs.add(pkg);
				}
			}
		} catch (IOException e1) {
			// An IOException stops the copying, and the user is told. Packages copied before it are
			// still returned, and the rest are skipped.
			MessageDialog.openError(shell, "Import package", "Cannot copy a package: " + e1.getMessage());
			e1.printStackTrace();
		}
		return listPkgs.toArray(new IPlatformPackage[listPkgs.size()]);
	}
}
