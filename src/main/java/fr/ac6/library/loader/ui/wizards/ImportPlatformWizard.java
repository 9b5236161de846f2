/*
 * An import wizard with one page. On Finish it takes the library root path and platform id chosen
 * on that page and runs a LibraryPlatformOperation under the wizard's progress monitor.
 */
package fr.ac6.library.loader.ui.wizards;

import fr.ac6.library.loader.ILibraryLoaderConstants;
import fr.ac6.library.loader.ui.wizards.operations.LibraryPlatformOperation;
import fr.ac6.library.loader.ui.wizards.pages.ImportPlatformWizardPage;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public class ImportPlatformWizard extends Wizard implements IImportWizard {
	private ImportPlatformWizardPage fImportPlatformWizardPage;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection structure) {
		// The progress bar must be enabled here so the container can show progress while the
		// operation runs.
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		super.addPages();
		fImportPlatformWizardPage = new ImportPlatformWizardPage();
		addPage(fImportPlatformWizardPage);
	}

	@Override
	public boolean performFinish() {
		try {
			Map<String, Object> mapInfo = fImportPlatformWizardPage.getPageData();
			String libPath = (String) mapInfo.get(ILibraryLoaderConstants.IMPORT_WIZARD_SOURCE_LIBRARY_PATH);
			String platformId = (String) mapInfo.get(ILibraryLoaderConstants.IMPORT_WIZARD_PLATFORM_ID);
			// Runs forked and cancelable, so the import runs off the UI thread and the user can
			// stop it.
			getContainer().run(true, true, new LibraryPlatformOperation(libPath, platformId));
			return true;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean performCancel() {
		super.performCancel();
		// Cancelling always lets the wizard close.
		return true;
	}

}
