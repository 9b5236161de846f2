/*
 * Stand-in for the host's platform editor, which is not rebuilt: the package import of a platform
 * project's context menu.
 */
package fr.ac6.platform.ui.editors.pages.actions;

import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.parsers.PlatformDefinitionParser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractImportPackageAction implements IObjectActionDelegate {
	/** The selected platform project's platform */
	protected PlatformProject platform;
	private IProject project;
	private Shell shell;
	private final List<IPlatformPackage> conflictedPkgs = new ArrayList<IPlatformPackage>();

	/**
	 * @return the packages imported
	 */
	protected abstract IPlatformPackage[] importPackages(Shell shell);

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.shell = targetPart.getSite().getShell();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		this.project = null;
		this.platform = null;
		if (selection instanceof IStructuredSelection) {
			this.project = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IProject.class);
		}
		try {
			this.platform = (this.project == null) ? null : PlatformDefinitionParser.parse(this.project);
		} catch (Exception e) {
			// Not a platform project
		}
		action.setEnabled(this.platform != null);
	}

	@Override
	public void run(IAction action) {
		this.conflictedPkgs.clear();
		Shell parent = (this.shell != null) ? this.shell : Display.getDefault().getActiveShell();
		IPlatformPackage[] imported = importPackages(parent);
		try {
			this.project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (Exception e) {
			// The files are on disk; the workspace sees them at its next refresh
		}
		MessageDialog.openInformation(parent, "Import package",
				"Imported: " + names(List.of(imported)) + "\nAlready in a platform project: " + names(this.conflictedPkgs));
	}

	private static String names(List<IPlatformPackage> packages) {
		List<String> ids = new ArrayList<String>();
		for (IPlatformPackage pkg : packages) {
			ids.add(pkg.getId());
		}
		return ids.isEmpty() ? "none" : String.join(", ", ids);
	}

	/**
	 * @return the package type that the editor page filters on: none here
	 */
	protected String getProjectType() {
		return null;
	}

	/**
	 * @return the project's metadata folder for the package's type
	 */
	protected IFolder getMetadataFolder(IPlatformPackage pkg) {
		return this.project.getFolder("metadata").getFolder(PlatformManager.getMetadataFolderName(pkg.getType()));
	}

	/**
	 * Records a package that was not copied.
	 */
	protected void addConflictedPkgs(IPlatformPackage pkg) {
		this.conflictedPkgs.add(pkg);
	}
}
