/*
 * A wizard page for choosing a library, one of its versions and one of its platforms, with an
 * optional filter that narrows the libraries to those compatible with a target. The target type
 * and value combos drive updateLibraryCombo. The library combo fills the version combo, and the
 * version combo loads the platforms tree. Selecting a tree item fills the details label and
 * enables Finish. The library combo's data table holds two kinds of keys. A display label maps to
 * a library name, and a name followed by a version maps to its LibraryProject; the listeners and
 * getPageData use these keys to get back to the project.
 */
package fr.ac6.library.loader.ui.wizards.pages;

import fr.ac6.library.LibraryPlugin;
import fr.ac6.library.core.LibraryProject;
import fr.ac6.library.loader.ILibraryLoaderConstants;
import fr.ac6.library.loader.ui.LibraryLoaderUIMessages;
import fr.ac6.library.ui.viewer.PlatformViewContentComparator;
import fr.ac6.library.ui.viewer.PlatformViewContentProvider;
import fr.ac6.library.ui.viewer.PlatformViewLabelProvider;
import fr.ac6.library.ui.viewer.PlatformViewVersionProvider;
import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.PlatformCore;
import fr.ac6.platform.core.PlatformNature;
import fr.ac6.platform.core.PlatformProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class ImportPlatformWizardPage extends WizardPage {
	private Combo targetTypeCombo;
	private Combo targetValueCombo;
	private Combo libCombo;
	private Combo versionCombo;
	private TreeViewer platformsViewer;
	private Label descLabel;
	/**
	 * Holds the libraries that have at least one platform, in LibraryProject's natural order. Only
	 * initializeForm assigns it; the combo listeners and updateLibraryCombo read it.
	 */
	private List<LibraryProject> listAllLibs;

	public ImportPlatformWizardPage() {
		super(LibraryLoaderUIMessages.LibraryLoader_WizardPage_title);
		setTitle(LibraryLoaderUIMessages.LibraryLoader_WizardPage_title);
		setDescription(LibraryLoaderUIMessages.LibraryLoader_WizardPage_desc);
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);

		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		createLibSelecterForm(container);
		// Both forms are built before initializeForm runs. The listeners on the combos reach the
		// version combo, the platforms tree and the details label, so all of them must exist
		// first.
		createPlatformSelecterForm(container);

		setControl(container);
		initializeForm();
		validateWorkspace();
	}

	protected void validateWorkspace() {
		IWorkspace workspace = PlatformPlugin.getWorkspace();
		for (IProject project : workspace.getRoot().getProjects()) {
			// Finding one accessible project with the platform nature is enough to show the
			// warning.
			if (project.isAccessible() && PlatformNature.hasNature(project)) {
				setMessage(
						"Having multiple platforms is NOT recommended. Please switch workspace...",
						IMessageProvider.WARNING);
				return;
			}
		}
		// With no such project, any error message is cleared. A warning set through setMessage is
		// a separate message and is left unchanged.
		setErrorMessage(null);
	}

	protected void initializeForm() {
		// Maps each library name to its label, so several versions of one library give a single
		// combo entry. The label of the last version in sort order overwrites the earlier ones.
		Map<String, String> mapUniqueLibrary = new HashMap<String, String>();
		this.listAllLibs = new ArrayList<LibraryProject>();
		for (File libFolder : LibraryPlugin.getDefault().getAllLibrariesFolder()) {
			LibraryProject libProj = LibraryPlugin.getLibProject(libFolder);
			// A library is skipped unless a LibraryProject was read for its folder and that folder
			// holds platforms.
			if ((libProj != null) && (hasPlatforms(libFolder))) {
				this.listAllLibs.add(libProj);
				// The key is the name followed by the version: a library named "lib" with version
				// "2" is stored under "lib2". The version listener and getPageData rebuild the
				// same key.
				this.libCombo.setData(libProj.getName() + libProj.getVersion(), libProj);
			}
		}
		// Sorting here also sets the order in which the version combo later lists the versions of
		// a library.
		Collections.sort(this.listAllLibs);
		for (LibraryProject libProj : this.listAllLibs) {
			mapUniqueLibrary.put(libProj.getName(), libProj.getLabel());
		}

		int i = 0;
		String[] libItems = new String[mapUniqueLibrary.size()];
		for (String libName : mapUniqueLibrary.keySet()) {
			String libLabel = mapUniqueLibrary.get(libName);
			// A library with no label is shown by its name.
			if (libLabel == null) {
				libLabel = libName;
			}
			// Maps the label back to the library name, so a displayed entry can be resolved to its
			// library.
			this.libCombo.setData(libLabel, libName);
			libItems[i] = libLabel;
			i++;
		}
		// Items are sorted by label text, whatever order the HashMap iterates in.
		Arrays.sort(libItems);
		this.libCombo.setItems(libItems);

		// An empty list leaves nothing selected. Otherwise the label that sorts first is selected.
		if (this.libCombo.getItemCount() > 0) {
			this.libCombo.select(0);
		}
	}

	private boolean hasPlatforms(File libRootDir) {
		// Returns true only when the library root holds a platforms folder with at least one entry
		// in it.
		File platformsFolder = new File(libRootDir, "platforms");
		if (!platformsFolder.exists()) {
			return false;
		}
		if (platformsFolder.list().length > 0) {
			return true;
		}
		return false;
	}

	protected void createLibSelecterForm(Composite parent) {
		Composite filterComposite = new Composite(parent, SWT.NONE);
		GridLayout filterLayout = new GridLayout(3, false);
		filterComposite.setLayout(filterLayout);
		filterComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label filterLabel = new Label(filterComposite, SWT.NONE);
		filterLabel.setText("Display libraries compatible with:");

		// The combo is read-only, so its text is always one of the seven labels. Each label's data
		// is the target type string that is passed to the platform core.
		this.targetTypeCombo = new Combo(filterComposite, SWT.BORDER | SWT.READ_ONLY);
		this.targetTypeCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true, 1, 1));
		this.targetTypeCombo.add("Native", 0);
		this.targetTypeCombo.setData("Native", "native");
		this.targetTypeCombo.add("Linux generic", 1);
		this.targetTypeCombo.setData("Linux generic", "linux");
		this.targetTypeCombo.add("Architecture", 2);
		this.targetTypeCombo.setData("Architecture", "arch");
		this.targetTypeCombo.add("CPU", 3);
		this.targetTypeCombo.setData("CPU", "cpu");
		this.targetTypeCombo.add("SOC", 4);
		this.targetTypeCombo.setData("SOC", "soc");
		this.targetTypeCombo.add("Machine", 5);
		this.targetTypeCombo.setData("Machine", "machine");
		this.targetTypeCombo.add("All", 6);
		this.targetTypeCombo.setData("All", "All");

		// Starts on "All". updateLibraryCombo compares the data of this label to list every
		// library.
		this.targetTypeCombo.select(6);
		this.targetTypeCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				int selectedIdx = ImportPlatformWizardPage.this.targetTypeCombo.getSelectionIndex();
				// Native, Linux generic and All (indices 0, 1 and 6) take no target value, so the
				// value combo is disabled for them.
				if ((selectedIdx == 0) || (selectedIdx == 1) || (selectedIdx == 6)) {
					ImportPlatformWizardPage.this.targetValueCombo.setEnabled(false);
				} else {
					ImportPlatformWizardPage.this.targetValueCombo.setEnabled(true);
				}
				// The value choices are refilled for the new type before the library list is
				// filtered with it.
				ImportPlatformWizardPage.this.updateTargetValueCombo(
						(String) ImportPlatformWizardPage.this.targetTypeCombo.getData(
								ImportPlatformWizardPage.this.targetTypeCombo.getText()));
				ImportPlatformWizardPage.this.updateLibraryCombo();
			}
		});
		// The combo is editable, so the user can type a value that is not in the list. Every
		// change filters the libraries again.
		this.targetValueCombo = new Combo(filterComposite, SWT.BORDER);
		this.targetValueCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.targetValueCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				ImportPlatformWizardPage.this.updateLibraryCombo();
			}
		});
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		this.libCombo = new Combo(composite, SWT.READ_ONLY);
		this.libCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.libCombo.setFont(composite.getFont());
		this.libCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String selection = ImportPlatformWizardPage.this.libCombo.getText();
				// An empty or unknown label clears the version list. An empty library name leaves
				// the versions unchanged.
				if (selection == null) {
					ImportPlatformWizardPage.this.versionCombo.removeAll();
					return;
				}
				String selectedLib = (String) ImportPlatformWizardPage.this.libCombo.getData(selection);
				if (selectedLib == null) {
					ImportPlatformWizardPage.this.versionCombo.removeAll();
				} else if (!selectedLib.isEmpty()) {
					ImportPlatformWizardPage.this.versionCombo.removeAll();
					// Adds every version of the chosen name in listAllLibs order, and then selects
					// the first one.
					for (LibraryProject libProj : ImportPlatformWizardPage.this.listAllLibs) {
						if (libProj.getName().equals(selectedLib)) {
							ImportPlatformWizardPage.this.versionCombo.add(libProj.getVersion());
						}
					}
					ImportPlatformWizardPage.this.versionCombo.select(0);
				}
			}
		});
		this.versionCombo = new Combo(composite, SWT.READ_ONLY);
		this.versionCombo.setFont(composite.getFont());
		this.versionCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String selection = ImportPlatformWizardPage.this.libCombo.getText();
				// Neither a library nor its platforms can be resolved without a selected label.
				if ((selection == null) || (selection.isEmpty())) {
					// No library is listed any more, so neither are the platforms of the last one.
					ImportPlatformWizardPage.this.updatePlatformsViewer(null);
					return;
				}
				// The label's data is the library name. Adding the selected version gives the key
				// under which initializeForm stored the LibraryProject.
				String selectedLib = (String) ImportPlatformWizardPage.this.libCombo.getData(selection);
				String selectedVersion = ImportPlatformWizardPage.this.versionCombo.getText();
				if ((!selectedLib.isEmpty()) && (!selectedVersion.isEmpty())) {
					ImportPlatformWizardPage.this
							.updatePlatformsViewer((LibraryProject) ImportPlatformWizardPage.this.libCombo
									.getData(selectedLib + selectedVersion));
				}
			}
		});
	}

	protected void updateTargetValueCombo(String targetType) {
		// The previous choices are dropped, then the names the platform core lists for this type
		// are added.
		this.targetValueCombo.removeAll();

		for (String targetName : PlatformCore.getDefault().getListTargetName(targetType)) {
			this.targetValueCombo.add(targetName);
		}
	}

	protected void updateLibraryCombo() {
		this.libCombo.removeAll();
		Map<String, String> mapUniqueLibrary = new HashMap<String, String>();
		// The data of the shown label, for example "cpu" for the label "CPU".
		String targetType = (String) this.targetTypeCombo.getData(this.targetTypeCombo.getText());
		String targetValue = this.targetValueCombo.getText();
		Map<String, String> targetInfo = null;
		// targetInfo stays null when the type is null or empty. A null type then lists every
		// library, and an empty type lists none.
		if ((targetType != null) && (!targetType.isEmpty())) {
			targetInfo = PlatformCore.getDefault().getTargetInfo(targetType, targetValue);
			// When the platform core knows no details for the target, the type and value pair
			// itself becomes the only criterion.
			if (targetInfo.isEmpty()) {
				targetInfo.put(targetType, targetValue);
			}
		}
		for (LibraryProject libProj : this.listAllLibs) {
			// "All" lists every library without checking compatibility. Any other type keeps only
			// the libraries compatible with targetInfo.
			if ((targetType == null) || (targetType.equals("All"))) {
				mapUniqueLibrary.put(libProj.getName(), libProj.getLabel());
			} else if (targetInfo != null) {
				if (libProj.isTargetCompatible(targetInfo)) {
					mapUniqueLibrary.put(libProj.getName(), libProj.getLabel());
				}
			}
		}
		// The combo is rebuilt the same way as in initializeForm: one entry per library name,
		// sorted by label, with the label mapped to the name.
		int i = 0;
		String[] libItems = new String[mapUniqueLibrary.size()];
		for (String libName : mapUniqueLibrary.keySet()) {
			String libLabel = mapUniqueLibrary.get(libName);
			if (libLabel == null) {
				libLabel = libName;
			}
			this.libCombo.setData(libLabel, libName);
			libItems[i] = libLabel;
			i++;
		}
		Arrays.sort(libItems);
		this.libCombo.setItems(libItems);

		if (this.libCombo.getItemCount() > 0) {
			this.libCombo.select(0);
		}
	}

	protected void updatePlatformsViewer(LibraryProject libProject) {
		// The input is the raw file array of the platforms folder, none without a library. The
		// description is cleared because the previous selection no longer applies.
		this.platformsViewer.setInput((libProject == null) ? null
				: new File(libProject.getRootDir(), "platforms").listFiles());
		this.platformsViewer.refresh(true);
		this.descLabel.setText("");
		// The selection went with the old input, so Finish is updated too.
		if (isCurrentPage()) {
			getContainer().updateButtons();
		}
	}

	protected void createPlatformSelecterForm(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Platforms are ordered by PlatformViewContentComparator, and the content provider expands
		// the file array that updatePlatformsViewer sets as input.
		this.platformsViewer = new TreeViewer(composite, SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.minimumWidth = 400;
		this.platformsViewer.getTree().setLayoutData(gd);
		this.platformsViewer.getTree().setHeaderVisible(true);

		this.platformsViewer.setComparator(new PlatformViewContentComparator());
		this.platformsViewer.setContentProvider(new PlatformViewContentProvider());

		// The name column delegates to PlatformViewLabelProvider and the version column to
		// PlatformViewVersionProvider.
		TreeViewerColumn nameColumn = new TreeViewerColumn(this.platformsViewer, SWT.NONE);
		nameColumn.getColumn().setText("Name");
		nameColumn.getColumn().setWidth(250);
		nameColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new PlatformViewLabelProvider()));

		TreeViewerColumn versionColumn = new TreeViewerColumn(this.platformsViewer, SWT.NONE);
		versionColumn.getColumn().setText("Version");
		versionColumn.getColumn().setWidth(50);
		versionColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new PlatformViewVersionProvider()));

		this.platformsViewer.getTree().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// On every tree selection, the details label, the Finish button state (through
				// isPageComplete) and the page message are refreshed.
				ImportPlatformWizardPage.this.updateDescription();
				ImportPlatformWizardPage.this.getContainer().updateButtons();
				ImportPlatformWizardPage.this.getContainer().updateMessage();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		Group group = new Group(composite, SWT.SHADOW_ETCHED_IN);
		group.setText("Details:");
		group.setLayout(new GridLayout());
		GridData dataGroup = new GridData(GridData.FILL_BOTH);
		dataGroup.minimumWidth = 150;
		group.setLayoutData(dataGroup);

		// The label wraps and fills the group, so long platform descriptions break across lines.
		this.descLabel = new Label(group, SWT.WRAP);
		this.descLabel.computeSize(this.descLabel.getParent().getSize().x, SWT.DEFAULT);
		this.descLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	private void updateDescription() {
		// Shows the description of the first selected item. Each tree item's data is read as a
		// PlatformProject.
		if (isPageComplete()) {
			this.descLabel.setText(
					((PlatformProject) this.platformsViewer.getTree().getSelection()[0].getData()).getDescription());

			this.descLabel.pack();
		} else {
			this.descLabel.setText("");
		}
		// The whole shell is laid out again so that the resized label takes its new space.
		getShell().layout(true, true);
	}

	@Override
	public boolean isPageComplete() {
		// The page counts as complete whenever at least one tree item is selected. The wizard uses
		// this to enable Finish.
		if (this.platformsViewer.getTree().getSelectionCount() > 0) {
			return true;
		}
		return false;
	}

	public Map<String, Object> getPageData() {
		Map<String, Object> mapInfo = new HashMap<String, Object>();
		// The shown label resolves to the library name, and the name followed by the version
		// resolves to the LibraryProject.
		String libName = (String) this.libCombo.getData(this.libCombo.getText());
		String libVersion = this.versionCombo.getText();
		LibraryProject selectedLib = (LibraryProject) this.libCombo.getData(libName + libVersion);
		// These are the keys ImportPlatformWizard reads: the library root's absolute path and the
		// id of the first selected platform.
		mapInfo.put(ILibraryLoaderConstants.IMPORT_WIZARD_SOURCE_LIBRARY_PATH, selectedLib.getRootDir().getAbsolutePath());
		mapInfo.put(ILibraryLoaderConstants.IMPORT_WIZARD_PLATFORM_ID,
				((PlatformProject) this.platformsViewer.getTree().getSelection()[0].getData()).getId());
		return mapInfo;
	}
}
