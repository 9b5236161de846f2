/*
 * Shows a package picker over library projects: the user filters libraries by target
 * compatibility, and can narrow to a single library name and version. On confirm, it returns the
 * chosen package and its resolved dependencies, each mapped to its source folder. create() builds
 * the widgets and then runs init(), which loads all libraries on a worker thread. The combos then
 * cascade through modify listeners: target type, then target value, then library, then version,
 * and finally updatePackagesViewer. That method scans the libraries' packages, kernels and rootfs
 * folders off the UI thread and rebuilds the section tree; picking a section fills the filtered
 * package tree. okPressed recomputes the library set on its own, resolves dependencies against
 * platform alias variables, and fills the map returned by openDialog. The boolean update flags
 * stop listeners from reacting while a combo is being refilled.
 */
package fr.ac6.library.loader.ui.dialogs;

import fr.ac6.library.LibraryPlugin;
import fr.ac6.library.core.LibraryProject;
import fr.ac6.platform.core.PlatformCore;
import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.dependencies.NoMatchedDependencyException;
import fr.ac6.platform.core.packages.sections.ISection;
import fr.ac6.platform.core.packages.sections.SectionManager;
import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.ui.packages.viewer.AliasDelegatingStyledCellLabelProvider;
import fr.ac6.platform.ui.packages.viewer.PackageDelegatingStyledCellLabelProvider;
import fr.ac6.platform.ui.packages.viewer.PackageNameFilter;
import fr.ac6.platform.ui.packages.viewer.PackageTypeFilter;
import fr.ac6.platform.ui.packages.viewer.PackageViewAliasProvider;
import fr.ac6.platform.ui.packages.viewer.PackageViewContentComparator;
import fr.ac6.platform.ui.packages.viewer.PackageViewContentProvider;
import fr.ac6.platform.ui.packages.viewer.PackageViewLabelProvider;
import fr.ac6.platform.ui.packages.viewer.PackageViewRevisionProvider;
import fr.ac6.platform.ui.packages.viewer.PackageViewTypeProvider;
import fr.ac6.platform.ui.packages.viewer.PackageViewVersionProvider;
import fr.ac6.platform.ui.packages.viewer.SectionViewContentComparator;
import fr.ac6.platform.ui.packages.viewer.SectionViewContentProvider;
import fr.ac6.platform.ui.packages.viewer.SectionViewLabelProvider;
import fr.ac6.utils.swt.widgets.FilteredTree;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Callers read the result through openDialog or getPackages; both stay empty or null unless OK is
 * pressed with a package selected.
 */
public class ImportLibraryPackageDialog extends SelectionDialog {

	/**
	 * Also used as the title of the error box shown when listing packages fails.
	 */
	private static final String PAGE_TITLE = "Select the package to import";

	private static final String LIBRARY_FILTER_TARGET_LABEL = "Display libraries compatible with:";

	/**
	 * Each label below is also the key under which setData stores the target type string passed to
	 * PlatformCore, so getData(getText()) turns the visible item into a type such as "cpu".
	 */
	private static final String LIBRARY_FILTER_NATIVE_COMBO_ITEM = "Native";
	private static final String LIBRARY_FILTER_LINUX_COMBO_ITEM = "Linux generic";
	private static final String LIBRARY_FILTER_ARCH_COMBO_ITEM = "Architecture";
	private static final String LIBRARY_FILTER_CPU_COMBO_ITEM = "CPU";
	private static final String LIBRARY_FILTER_SOC_COMBO_ITEM = "SOC";
	private static final String LIBRARY_FILTER_MACHINE_COMBO_ITEM = "Machine";
	/**
	 * The data stored for this item is the same text, "All", so updateLibraryCombo can compare the
	 * looked-up type against this constant.
	 */
	private static final String LIBRARY_FILTER_ALL_COMBO_ITEM = "All";
	private static final String LIBRARY_FILTER_LIB_DISPLAY_LABEL = "Only show packages from library:";

	private Button displayLibButton;
	private Combo libCombo;
	private Combo versionCombo;
	private Combo targetTypeCombo;
	private Combo targetValueCombo;
	private TreeViewer sectionViewer;
	private FilteredTree filteredPackageTree;
	/**
	 * Keeps insertion order: the selected package comes first, then its dependencies. It is filled
	 * only in okPressed, so it stays empty after Cancel.
	 */
	private LinkedHashMap<IPlatformPackage, File> mapPackageToImport;
	/**
	 * Filled and sorted by init; its order decides the order of versions in the version combo.
	 */
	private List<LibraryProject> listAllLibs;
	/**
	 * Read only once, when the package tree's type filter is built, so it must be set before the
	 * dialog is created.
	 */
	private String pkgTypeFilter;
	/**
	 * These three are set to the chosen library's packages, kernels and rootfs folders when
	 * updatePackagesViewer is given a single library.
	 */
	private File pkgSrcDir;
	private File kernelSrcDir;
	private File rootfsSrcDir;
	// Reference PlatformProject
	private PlatformProject fPlatform;
	/**
	 * Stays null until OK is pressed with a package selected in the tree.
	 */
	private IPlatformPackage[] fPackages;
	/**
	 * Replaced by a fresh set on every updatePackagesViewer call.
	 */
	private Set<IPlatformPackage> listAllPackages;

	// Enable viewer update flag
	private boolean enableViewerUpdate = false;
	/**
	 * False until init's runnable has loaded the libraries. It is also cleared while libCombo is
	 * refilled, so LibraryModifyListener ignores the intermediate events.
	 */
	private boolean enableLibComboUpdate = false;
	/**
	 * Stays false until updateTargetValueCombo has run once, so TargetModifyListener ignores value
	 * edits made before the type combo has filled the value list.
	 */
	private boolean enableTargetComboUpdate = false;

	/* 
	 * UI Blocking management 
	 */
	private ProgressMonitorPart progressMonitorPart;
	/**
	 * True only while a non-forked run is in progress; in that state the blocked handler dialog is
	 * not shown.
	 */
	private boolean lockedUI = false;

	private static final String FOCUS_CONTROL = "focusControl";
	/**
	 * Nesting depth of run calls; only the outermost call saves the focus state and restores it.
	 */
	private long activeRunningOperations = 0;

	/**
	 * Milliseconds during which Enter is ignored after a job ends.
	 */
	private static final int RESTORE_ENTER_DELAY = 500;
	/**
	 * A value of -1 means the traverse listener is not installed yet, and 0 means no recent job;
	 * any other value is the time, in milliseconds, when the last outermost run finished.
	 */
	private long timeWhenLastJobFinished = -1;

	/**
	 * The platform must be non-null: init reads its target settings and okPressed reads its
	 * environment variables.
	 */
	public ImportLibraryPackageDialog(Shell parentShell, PlatformProject platform) {
		super(parentShell);
		setTitle(PAGE_TITLE);
		setHelpAvailable(false);
		this.setPlatform(platform);
		// Created here so that openDialog returns an empty map, not null, when the user cancels.
		mapPackageToImport = new LinkedHashMap<IPlatformPackage, File>();
	}

	/**
	 * @return PlatformProject
	 */
	public PlatformProject getPlatform() {
		return fPlatform;
	}

	/**
	 * @param platform PlatformProject
	 */
	public void setPlatform(PlatformProject platform) {
		this.fPlatform = platform;
	}

	/**
	 * @return Returns selected IPlatformPackage
	 */
	public IPlatformPackage[] getPackages() {
		return fPackages;
	}

	/**
	 * @param packages IPlatformPackage selected by the user
	 */
	public void setPackages(IPlatformPackage[] packages) {
		this.fPackages = packages;
	}

	/**
	 * Returns this dialog's progress monitor.
	 *
	 * @return progress monitor, or <code>null</code> if it has not been
	 *         created yet
	 */
	protected IProgressMonitor getProgressMonitor() {
		return progressMonitorPart;
	}

	/**
	 * Open dialog
	 * @return a map associating IPlatformPackage and its source folder
	 */
	public Map<IPlatformPackage, File> openDialog() {
		// The return code of open is ignored; because the base dialog blocks on open, the map is
		// read only after the dialog closes, and an empty map means nothing was imported.
		super.open();
		return mapPackageToImport;
	}

	/**
	 * @return Package type filter
	 */
	public String getPackageTypeFilter() {
		return pkgTypeFilter;
	}

	/**
	 * @param filter package type filter
	 */
	public void setPackageTypeFilter(String filter) {
		this.pkgTypeFilter = filter;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Size management
		initializeDialogUnits(parent);

		container.setLayout(new GridLayout());
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Preferred size of the whole area: 800 wide by 400 high.
		gd.heightHint = 400;
		gd.widthHint = 800;
		container.setLayoutData(gd);

		// First block : Target filter
		createTargetSelectionArea(container);

		// Second block : lib filter
		createLibrarySelectionArea(container);

		// Third block : Packages Tree
		createPackagesTreeArea(container);
		// Progress monitor
		progressMonitorPart = createProgressMonitorPart(container, new GridLayout());
		// The monitor part spans the full width under the package tree and is shown or hidden by
		// aboutToStart and stopped.
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		progressMonitorPart.setLayoutData(gridData);
		progressMonitorPart.setVisible(true);

		// The same composite as container, since the superclass stores the area it creates in
		// dialogArea.
		return dialogArea;
	}

	/**
	 * Returns a monitor part that remembers the current task name, so the blocked handler can show
	 * it. While lockedUI is set, blocking is reported only in the part itself, with no separate
	 * dialog.
	 */
	protected ProgressMonitorPart createProgressMonitorPart(Composite composite, GridLayout pmlayout) {

		return new ProgressMonitorPart(composite, pmlayout, false) {
			// Set by beginTask and setTaskName; a subtask name fills it only when no task name is
			// known yet.
			String currentTask = null;

			@Override
			public void setBlocked(IStatus reason) {
				super.setBlocked(reason);
				// Suppressed during a non-forked run, when the UI is already locked by the modal
				// context.
				if (!lockedUI)
					getBlockedHandler().showBlocked(getShell(), this, reason, currentTask);
			}

			@Override
			public void clearBlocked() {
				super.clearBlocked();
				if (!lockedUI)
					getBlockedHandler().clearBlocked();
			}

			@Override
			public void beginTask(String name, int totalWork) {
				super.beginTask(name, totalWork);
				currentTask = name;
			}

			@Override
			public void setTaskName(String name) {
				super.setTaskName(name);
				currentTask = name;
			}

			@Override
			public void subTask(String name) {
				super.subTask(name);
				// A subtask never overrides a task name that is already known.
				if (currentTask == null) {
					currentTask = name;
				}
			}
		};
	}

	/**
	 * Builds one row: a label, a read-only target type combo, and an editable value combo that
	 * lists the targets of the chosen type.
	 */
	protected void createTargetSelectionArea(Composite parent) {
		// Create filter on target compatibility
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout filterLayout = new GridLayout(3, false);
		composite.setLayout(filterLayout);
		GridData gData = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(gData);

		Label filterLabel = new Label(composite, SWT.NONE);
		filterLabel.setText(LIBRARY_FILTER_TARGET_LABEL);
		// Create target type combo
		targetTypeCombo = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		targetTypeCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true, 1, 1));
		// Filter items names and store target types in combo element data
		targetTypeCombo.add(LIBRARY_FILTER_NATIVE_COMBO_ITEM, 0);
		// Data keys are the visible labels; the values are the type strings used for lookups in
		// PlatformCore.
		targetTypeCombo.setData(LIBRARY_FILTER_NATIVE_COMBO_ITEM, "native");
		targetTypeCombo.add(LIBRARY_FILTER_LINUX_COMBO_ITEM, 1);
		targetTypeCombo.setData(LIBRARY_FILTER_LINUX_COMBO_ITEM, "linux");
		targetTypeCombo.add(LIBRARY_FILTER_ARCH_COMBO_ITEM, 2);
		targetTypeCombo.setData(LIBRARY_FILTER_ARCH_COMBO_ITEM, "arch");
		targetTypeCombo.add(LIBRARY_FILTER_CPU_COMBO_ITEM, 3);
		targetTypeCombo.setData(LIBRARY_FILTER_CPU_COMBO_ITEM, "cpu");
		targetTypeCombo.add(LIBRARY_FILTER_SOC_COMBO_ITEM, 4);
		targetTypeCombo.setData(LIBRARY_FILTER_SOC_COMBO_ITEM, "soc");
		targetTypeCombo.add(LIBRARY_FILTER_MACHINE_COMBO_ITEM, 5);
		targetTypeCombo.setData(LIBRARY_FILTER_MACHINE_COMBO_ITEM, "machine");
		targetTypeCombo.add(LIBRARY_FILTER_ALL_COMBO_ITEM, 6);
		targetTypeCombo.setData(LIBRARY_FILTER_ALL_COMBO_ITEM, "All");
		// Starts on "All"; init later switches the selection to the machine type.
		targetTypeCombo.select(6);

		// Add Modify listener
		targetTypeCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				int selectedIdx = targetTypeCombo.getSelectionIndex();
				// Native (0), Linux generic (1) and All (6) have no value to choose, so the value
				// combo is disabled for them, although it is still refilled.
				if ((selectedIdx == 0) || (selectedIdx == 1) || (selectedIdx == 6))
					targetValueCombo.setEnabled(false);
				else
					targetValueCombo.setEnabled(true);
				// For example, choosing "CPU" looks up the data "cpu" and fills the value combo
				// with the names PlatformCore lists for that type.
				updateTargetValueCombo((String) targetTypeCombo.getData(targetTypeCombo.getText()));

				// Rebuilds the library list for the new type and the value now showing.
				updateLibraryCombo();
			}
		});

		// Create target value combo
		targetValueCombo = new Combo(composite, SWT.BORDER);
		targetValueCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Register listener to update the library combo
		targetValueCombo.addModifyListener(new TargetModifyListener());
	}

	/**
	 * Builds the optional single-library filter: a checkbox, then a row with the library name
	 * combo and its version combo. Both combos are disabled until the checkbox is ticked.
	 */
	protected void createLibrarySelectionArea(Composite parent) {
		// create combo to chose a library project with multiple versions
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// 1st row
		// add checkable button to activate library filter
		displayLibButton = new Button(composite, SWT.CHECK);
		displayLibButton.setText(LIBRARY_FILTER_LIB_DISPLAY_LABEL);
		displayLibButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unticking shows the packages of every library compatible with the target.
				// Ticking shows only the chosen library and version, if both are known.
				enableLibraryFilter(displayLibButton.getSelection());
				if (displayLibButton.getSelection() == false)
					updatePackagesViewer(null);
				else {
					String selection = libCombo.getText();
					if ((selection == null) || (selection.isEmpty()))
						return;
					// libCombo holds display labels; the label maps to the library name through
					// data set in updateLibraryCombo.
					String selectedLib = (String) libCombo.getData(selection);
					String selectedVersion = versionCombo.getText();
					// The LibraryProject is stored under name plus version, so name "abc" with
					// version "1.0" is looked up under "abc1.0".
					if (!selectedLib.isEmpty() && !selectedVersion.isEmpty())
						updatePackagesViewer(
								(LibraryProject) libCombo.getData(selectedLib + selectedVersion));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// Manage layout
		Label label = new Label(composite, SWT.NONE);
		label.setText("Version:");
		// add combo to select library name
		libCombo = new Combo(composite, SWT.READ_ONLY);
		libCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		libCombo.setFont(composite.getFont());
		// add listener to libCombo to fill versionCombo
		libCombo.addModifyListener(new LibraryModifyListener());

		// add combo to select library version
		versionCombo = new Combo(composite, SWT.READ_ONLY);
		versionCombo.setFont(composite.getFont());
		GridData gd = new GridData();
		gd.widthHint = 100;
		versionCombo.setLayoutData(gd);
		// add listener to versionCombo to fire packages viewer update
		versionCombo.addModifyListener(new LibraryVersionModifyListener());
	}

	/**
	 * Builds the two-pane view: a section tree on the left that drives a filtered, multi-column
	 * package tree on the right.
	 */
	protected void createPackagesTreeArea(Composite parent) {
		// create composite
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// First column : Sections tree
		sectionViewer = new TreeViewer(composite, SWT.BORDER | SWT.V_SCROLL);
		Tree tree = sectionViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		// Name column
		TreeViewerColumn sectionColumn = new TreeViewerColumn(sectionViewer, SWT.NONE);
		sectionColumn.getColumn().setText("Name");
		sectionColumn.getColumn().setWidth(170);
		sectionColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new SectionViewLabelProvider()));

		// Content provider
		sectionViewer.setContentProvider(new SectionViewContentProvider());

		// Sort section with name
		sectionViewer.setComparator(new SectionViewContentComparator());

		// Selection listener
		sectionViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				ISection section = (ISection) selection.getFirstElement();
				if (section != null) {
					updatePackagesTree(section);
				}
			}
		});

		// Create Package filter
		PatternFilter nameFilter = new PackageNameFilter();
		// The type filter is built from the filter value set before creation; changing it later
		// has no effect on this viewer.
		PackageTypeFilter typeFilter = new PackageTypeFilter(getPackageTypeFilter());

		// Filtred tree in the right column
		filteredPackageTree = new FilteredTree(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL, nameFilter, true, 1000);
		filteredPackageTree.getViewer().getTree().setHeaderVisible(true);
		filteredPackageTree.getViewer().setContentProvider(new PackageViewContentProvider());
		// A package is shown only if it passes both the name pattern and the type filter.
		filteredPackageTree.getViewer().setFilters(new ViewerFilter[] { nameFilter, typeFilter });
		filteredPackageTree.getViewer().setComparator(new PackageViewContentComparator());
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.minimumWidth = 650;
		filteredPackageTree.setLayoutData(gd);

		// Name column
		TreeViewerColumn nameColumn = new TreeViewerColumn(filteredPackageTree.getViewer(), SWT.NONE);
		nameColumn.getColumn().setText("Name");
		nameColumn.getColumn().setWidth(300);
		nameColumn.setLabelProvider(
				new PackageDelegatingStyledCellLabelProvider(new PackageViewLabelProvider()));

		// Version column
		TreeViewerColumn versionColumn = new TreeViewerColumn(filteredPackageTree.getViewer(), SWT.NONE);
		versionColumn.getColumn().setText("Version");
		versionColumn.getColumn().setWidth(70);
		versionColumn.setLabelProvider(
				new PackageDelegatingStyledCellLabelProvider(new PackageViewVersionProvider()));

		// Revision column
		TreeViewerColumn revColumn = new TreeViewerColumn(filteredPackageTree.getViewer(), SWT.NONE);
		revColumn.getColumn().setText("Rev");
		revColumn.getColumn().setWidth(40);
		revColumn.setLabelProvider(
				new PackageDelegatingStyledCellLabelProvider(new PackageViewRevisionProvider()));

		// Type column
		TreeViewerColumn typeColumn = new TreeViewerColumn(filteredPackageTree.getViewer(), SWT.NONE);
		typeColumn.getColumn().setText("Type");
		typeColumn.getColumn().setWidth(80);
		typeColumn.setLabelProvider(
				new PackageDelegatingStyledCellLabelProvider(new PackageViewTypeProvider()));

		// Alias column
		TreeViewerColumn aliasColumn = new TreeViewerColumn(filteredPackageTree.getViewer(), SWT.NONE);
		aliasColumn.getColumn().setText("Alias");
		aliasColumn.getColumn().setWidth(150);
		aliasColumn.setLabelProvider(
				new AliasDelegatingStyledCellLabelProvider(new PackageViewAliasProvider()));

		// Double click listener
		filteredPackageTree.getViewer().addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent e) {
				// A double-click on an empty selection is ignored; otherwise okPressed imports the
				// first selected package and closes the dialog.
				IStructuredSelection selection = (IStructuredSelection) e.getSelection();
				if (selection == null || selection.isEmpty())
					return;
				// Treat double click as ok key pressed
				okPressed();
			}
		});

		// Enable show tooltip on viewer
		ColumnViewerToolTipSupport.enableFor(filteredPackageTree.getViewer());
	}

	/**
	 * init needs the widgets, so it runs only after super.create has built the dialog area.
	 */
	@Override
	public void create() {
		super.create();
		// Initialize dialog
		init();
	}

	/**
	 * Refills the value combo with the target names of the given type. The flag is off during the
	 * refill so that each removal and addition is ignored, and it is turned back on before the
	 * first name is selected.
	 */
	protected void updateTargetValueCombo(String targetType) {
		enableTargetComboUpdate = false;
		targetValueCombo.removeAll();
		for (String targetName : PlatformCore.getDefault().getListTargetName(targetType)) {
			targetValueCombo.add(targetName);
		}
		enableTargetComboUpdate = true;
		// Does nothing if the type has no targets.
		targetValueCombo.select(0);
	}

	/**
	 * Update packages viewer content
	 * @param libProject LibraryProject
	 */
	protected void updatePackagesViewer(LibraryProject libProject) {
		// Each call fills a set of its own: a call made by the event loop while this one runs forked
		// must not add to it from another thread.
		final Set<IPlatformPackage> listAllPackages = this.listAllPackages = new HashSet<IPlatformPackage>();
		final String targetValue = targetValueCombo.getText();
		// The type is the data of the visible type item, for example "machine"; it is looked up
		// only when a value is present.
		final String targetType = (targetValue != null) ? (String) targetTypeCombo.getData(targetTypeCombo.getText()) : null;

		IRunnableWithProgress initRunnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Update list packages", IProgressMonitor.UNKNOWN);
				// No library selected: use all libraries compatible with the target
				if (libProject == null) {
					// Target filter is active
					if ((targetValue != null) && (targetType != null)) {
						ArrayList<LibraryProject> listCompatibleLibs = new ArrayList<LibraryProject>();
						// Get target infos for the selected type
						Map<String, String> targetInfo = PlatformCore.getDefault().getTargetInfo(targetType, targetValue);
						// When PlatformCore knows nothing about the target, a single entry is used
						// instead, for example type "machine" with the typed value, so
						// compatibility is still checked against something.
						if (targetInfo.isEmpty()) {
							targetInfo.put(targetType, targetValue);
						}

						// Collect compatible libraries
						for (LibraryProject libProj : listAllLibs) {
							// Chech compatibility : no duplicates
							if (libProj.isTargetCompatible(targetInfo) && !listCompatibleLibs.contains(libProj)) {
								listCompatibleLibs.add(libProj);
							}
						}
						// Libraries are scanned in their natural order.
						Collections.sort(listCompatibleLibs);
						// Build the List of packages and their folder
						Map<String, File> mapPackageFolders = new HashMap<String, File>();
						for (LibraryProject lib : listCompatibleLibs) {
							// Compose package directories
							File pkgSrcDir = new File(lib.getRootDir(), "packages");
							File kernelSrcDir = new File(lib.getRootDir(), "kernels");
							File rootfsSrcDir = new File(lib.getRootDir(), "rootfs");
							if (pkgSrcDir.exists()) {
								// Get packages
								for (String pkgId : pkgSrcDir.list()) {
									if (!mapPackageFolders.containsKey(pkgId)) {
										mapPackageFolders.put(pkgId, new File(pkgSrcDir, pkgId));
									}
								}
							}

							if (kernelSrcDir.exists()) {
								// Get packages
								for (String pkgId : kernelSrcDir.list()) {
									if (!mapPackageFolders.containsKey(pkgId)) {
										mapPackageFolders.put(pkgId, new File(kernelSrcDir, pkgId));
									}
								}
							}
							if (rootfsSrcDir.exists()) {
								// Get packages
								for (String pkgId : rootfsSrcDir.list()) {
									if (!mapPackageFolders.containsKey(pkgId)) {
										mapPackageFolders.put(pkgId, new File(rootfsSrcDir, pkgId));
									}
								}
							}
							// Update IPlatformPackage list
							listAllPackages.addAll(PlatformManager.getListPackages(pkgSrcDir.listFiles()));
							// Every compatible library adds its packages from all three folders;
							// duplicates collapse in the set.
							listAllPackages.addAll(PlatformManager.getListPackages(kernelSrcDir.listFiles()));
							listAllPackages.addAll(PlatformManager.getListPackages(rootfsSrcDir.listFiles()));
						}
					}
				} else {
					// Selected library by the user
					// Get root folder
					File libRootDir = libProject.getRootDir();
					// Compose package directories
					pkgSrcDir = new File(libRootDir, "packages");
					// Same three subfolders as in the unfiltered case, taken from the one chosen
					// library's root.
					kernelSrcDir = new File(libRootDir, "kernels");
					rootfsSrcDir = new File(libRootDir, "rootfs");
					// Update IPlatformPackage list
					listAllPackages.addAll(PlatformManager.getListPackages(pkgSrcDir.listFiles()));
					listAllPackages.addAll(PlatformManager.getListPackages(kernelSrcDir.listFiles()));
					listAllPackages.addAll(PlatformManager.getListPackages(rootfsSrcDir.listFiles()));
				}
				monitor.done();
			}
		};
		try {
			// Blocks until the scan ends while the event loop keeps running. The sections are then
			// rebuilt from the collected packages, and the root sections are read back through
			// SectionManager.getDefault().
			this.run(true, initRunnable);
			// Create sections
			SectionManager.newManager(listAllPackages.toArray(new IPlatformPackage[0]));
			// Update tree viewer
			sectionViewer.setInput(SectionManager.getDefault()
					.getRootSections()
					.toArray(
							new ISection[SectionManager.getDefault()
									.getRootSections()
									.size()]));
			// All sections are expanded so that nested ones are visible at once.
			sectionViewer.expandAll();
			// No compatible package: the packages tree is emptied too, as it has no section to show
			if (sectionViewer.getTree().getItemCount() == 0) {
				filteredPackageTree.getViewer().setInput(new IPlatformPackage[0]);
				return;
			}
			// select the first element
			sectionViewer.getTree().select(sectionViewer.getTree().getItem(0));
			// Selecting a tree item from code fires no selection event, so the selection is read
			// back and the package tree is updated directly.
			IStructuredSelection selection = (IStructuredSelection) sectionViewer.getSelection();
			ISection section = (ISection) selection.getFirstElement();
			// Update the packages tree
			updatePackagesTree(section);
		} catch (InvocationTargetException e) {
			// Only failures thrown from the scan reach this point; the viewers keep their previous
			// content.
			MessageDialog.openError(getShell(), PAGE_TITLE, "Cannot list the packages: " + e.getCause());
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Update viewer content
	 * @param section ISection
	 */
	protected void updatePackagesTree(ISection section) {
		// Collects every package under the section, as an ordered set, and makes it the package
		// tree's input; the full refresh also updates labels of elements that were already shown.
		TreeSet<IPlatformPackage> listPackages = SectionManager.getAllPackages(section);
		filteredPackageTree.getViewer()
		.setInput(listPackages.toArray(new IPlatformPackage[listPackages.size()]));
		filteredPackageTree.getViewer().refresh(true);
	}

	/**
	 * Enables or disables both the library and the version combos together.
	 */
	private void enableLibraryFilter(boolean enabled) {
		libCombo.setEnabled(enabled);
		versionCombo.setEnabled(enabled);
	}

	/**
	 * Rebuilds libCombo from listAllLibs. With type "All", or no type, every library is listed;
	 * otherwise only libraries compatible with the target info are listed. Libraries sharing a
	 * name collapse to one entry. The flag is off during the refill and turned back on before the
	 * first item is selected, so that selection can reach LibraryModifyListener.
	 */
	protected void updateLibraryCombo() {
		enableLibComboUpdate = false;
		libCombo.removeAll();
		// Maps name to label; a later library with the same name overwrites the earlier label.
		Map<String, String> mapUniqueLibrary = new HashMap<String, String>();
		// Get target info
		String targetType = (String) targetTypeCombo.getData(targetTypeCombo.getText());
		String targetValue = targetValueCombo.getText();
		Map<String, String> targetInfo = null;
		// Target info is looked up only for a non-empty type; an empty result falls back to the
		// single type and value pair.
		if ((targetType != null) && !targetType.isEmpty()) {
			targetInfo = PlatformCore.getDefault().getTargetInfo(targetType, targetValue);
			if (targetInfo.isEmpty()) {
				targetInfo.put(targetType, targetValue);
			}
		}

		for (LibraryProject libProj : listAllLibs) {
			// Get all library names
			if ((targetType == null) || targetType.equals(LIBRARY_FILTER_ALL_COMBO_ITEM)) {
				// Lists every library when no target filtering applies.
				mapUniqueLibrary.put(libProj.getName(), libProj.getLabel());
			} else {
				if ((targetInfo != null) && libProj.isTargetCompatible(targetInfo))
					mapUniqueLibrary.put(libProj.getName(), libProj.getLabel());
			}
		}
		String[] libItems = new String[mapUniqueLibrary.size()];
		int i = 0;
		for (String libName : mapUniqueLibrary.keySet()) {
			// Get label used to display the lib
			String libLabel = mapUniqueLibrary.get(libName);
			// Libraries without a label are shown by their name.
			if (libLabel == null)
				libLabel = libName;
			// Add lib name in user data to ease search in the list
			libCombo.setData(libLabel, libName);
			// The map's iteration order is arbitrary; the array is sorted before it becomes the
			// combo's items.
			libItems[i] = libLabel;
			i++;
		}
		Arrays.sort(libItems);
		libCombo.setItems(libItems);
		// The combo is left with no selection when no library matches.
		enableLibComboUpdate = true;
		// select the first element
		if (libCombo.getItemCount() > 0)
			libCombo.select(0);
	}

	/**
	 * Loads all non-null libraries on a worker thread and sorts them. It then stores each under
	 * name plus version for later lookups, disables the library filter, and preselects the machine
	 * type and the platform's configured machine.
	 */
	protected void init() {
		// Get the list of libraries
		listAllLibs = new ArrayList<LibraryProject>();
		// Progress monitor
		IRunnableWithProgress initRunnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// The work count is unknown, so the monitor shows indeterminate progress.
				monitor.beginTask("Loading libraries", IProgressMonitor.UNKNOWN);
				for (LibraryProject libProj : LibraryPlugin.getDefault().getAllLibraries()) {
					if (libProj != null)
						listAllLibs.add(libProj);
				}
				Collections.sort(listAllLibs);
				// Set on the worker thread once the list is complete, so library combo events are
				// handled from here on.
				enableLibComboUpdate = true;
				monitor.done();
			}
		};
		try {
			// Forked, so loading libraries does not freeze the event loop.
			this.run(true, initRunnable);
			// Fill libCombo
			for (LibraryProject libProj : listAllLibs) {
				// For example, library "abc" at version "2.1" is stored under the key "abc2.1".
				libCombo.setData(libProj.getName() + libProj.getVersion(), libProj);
			}

			// Disable combo library first
			enableLibraryFilter(false);

			// Select machine target
			targetTypeCombo.select(5);
			// Looks up the platform's target "machine" setting, or null when the configuration has
			// none.
			ISetting machineSetting = getPlatform()
					.getConfiguration("fr.ac6.platform.arch.target.settings")
					.getSettingStore()
					.getSettingOrNull("machine");
			if (machineSetting != null) {
				String machineName = machineSetting.getValue();
				if (!machineName.isEmpty()) {
					// setText fires the value combo's modify listener, which rebuilds the library
					// list when its flag is on.
					targetValueCombo.setText(machineName);
				}
			}
			// Select the first item
			libCombo.select(0);
		} catch (InvocationTargetException e) {
			// If loading fails, the library list may stay partial or empty and the combos are left
			// as they were.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the library list independently of the viewer. With the checkbox off, it takes every
	 * library compatible with the current target. With it on, it takes the chosen library plus
	 * those compatible with that library's own target. It then maps package ids to folders,
	 * resolves the selected package's dependencies, and records each package with its folder
	 * before closing.
	 */
	@Override
	protected void okPressed() {
		// Null when nothing is selected; the dialog then closes with no packages imported.
		IPlatformPackage fPackage = getSelection();
		// Libraries compatible with the selected target
		ArrayList<LibraryProject> listCompatibleLibs = new ArrayList<LibraryProject>();

		if (displayLibButton.getSelection() == false) {
			// Get target info
			String targetType = (String) targetTypeCombo.getData(targetTypeCombo.getText());
			String targetValue = targetValueCombo.getText();
			// Uses the target currently shown in the combos, not the one used when the viewer was
			// last filled.
			Map<String, String> targetInfo = PlatformCore.getDefault().getTargetInfo(targetType, targetValue);
			if (targetInfo.isEmpty()) {
				targetInfo.put(targetType, targetValue);
			}
			for (LibraryProject libProj : listAllLibs) {
				// Chech compatibility : no duplicates
				if (libProj.isTargetCompatible(targetInfo) && !listCompatibleLibs.contains(libProj)) {
					listCompatibleLibs.add(libProj);
				}
			}
		} else {
			String selection = libCombo.getText();
			String selectedLibName = (String) libCombo.getData(selection);
			String selectedLibVersion = versionCombo.getText();
			// Looked up by name plus version, as stored in init.
			LibraryProject selectedLib = (LibraryProject) libCombo.getData(selectedLibName + selectedLibVersion);
			listCompatibleLibs.add(selectedLib);

			// A chosen library without a target type brings in no other libraries.
			if (selectedLib.getTargetType() != null && !selectedLib.getTargetType().isEmpty()) {
				String targetType = selectedLib.getTargetType();
				String targetValue = selectedLib.getTargetValue();
				Map<String, String> targetInfo = PlatformCore.getDefault().getTargetInfo(targetType, targetValue);
				if (targetInfo.isEmpty()) {
					targetInfo.put(targetType, targetValue);
				}

				for (LibraryProject libProj : listAllLibs) {
					// Chech compatibility : no duplicates
					if (libProj.isTargetCompatible(targetInfo) && !listCompatibleLibs.contains(libProj)) {
						listCompatibleLibs.add(libProj);
					}
				}
			}
		}

		// The first library in this order that holds a package id wins it: the library that the
		// user chose stays first, the others are sorted.
		Collections.sort(listCompatibleLibs.subList(displayLibButton.getSelection() ? 1 : 0,
				listCompatibleLibs.size()));
		// Build the List of packages and their folder
		Map<String, File> mapPackageFolders = new HashMap<String, File>();
		Set<IPlatformPackage> allPackages = new HashSet<IPlatformPackage>();
		// After the sort, a list such as [chosen, C, A] becomes [chosen, A, C] when the checkbox
		// is on; when it is off, the whole list is sorted. The libraries are visited in that
		// order.
		for (LibraryProject lib : listCompatibleLibs) {
			// Compose package directories
			File pkgSrcDir = new File(lib.getRootDir(), "packages");
			File kernelSrcDir = new File(lib.getRootDir(), "kernels");
			File rootfsSrcDir = new File(lib.getRootDir(), "rootfs");

			// For each id, the first folder found wins. For example, if id "x" exists under both
			// packages and kernels of the same library, the packages folder is kept, and a later
			// library never replaces it.
			if (pkgSrcDir.exists()) {
				// Get packages
				for (String pkgId : pkgSrcDir.list()) {
					if (!mapPackageFolders.containsKey(pkgId)) {
						mapPackageFolders.put(pkgId, new File(pkgSrcDir, pkgId));
					}
				}
			}

			if (kernelSrcDir.exists()) {
				// Get packages
				for (String pkgId : kernelSrcDir.list()) {
					if (!mapPackageFolders.containsKey(pkgId)) {
						mapPackageFolders.put(pkgId, new File(kernelSrcDir, pkgId));
					}
				}
			}
			if (rootfsSrcDir.exists()) {
				// Get packages
				for (String pkgId : rootfsSrcDir.list()) {
					if (!mapPackageFolders.containsKey(pkgId)) {
						mapPackageFolders.put(pkgId, new File(rootfsSrcDir, pkgId));
					}
				}
			}
			// Update IPlatformPackage list
			allPackages.addAll(PlatformManager.getListPackages(pkgSrcDir.listFiles()));
			// All packages of these libraries form the pool that dependencies are matched against.
			allPackages.addAll(PlatformManager.getListPackages(kernelSrcDir.listFiles()));
			allPackages.addAll(PlatformManager.getListPackages(rootfsSrcDir.listFiles()));
		}

		// Get package file for selected package
		Set<IPlatformPackage> listSelection = new LinkedHashSet<IPlatformPackage>();
		// Collect all alias package
		Map<String, String> tmpAliasEnv = new HashMap<String, String>();
		// Only platform variables whose key starts with "alias_" are passed on, with their values,
		// to dependency matching.
		Map<String, ISetting> platformEnv = getPlatform().getEnvVars();
		for (String settingKey : platformEnv.keySet()) {
			// Alias
			if (settingKey.startsWith("alias_")) {
				tmpAliasEnv.put(settingKey, platformEnv.get(settingKey).getValue());
			}
		}
		// The selected package is added first; the ordered set then keeps the dependencies in
		// returned order and drops duplicates.
		if (fPackage != null) {
			listSelection.add(fPackage);
			try {
				// If a dependency cannot be matched, the user is warned and the dependencies
				// found up to that point are not added; the selected package itself is still
				// imported.
				listSelection.addAll(PlatformManager.getListDependencies(fPackage, allPackages, tmpAliasEnv));
			} catch (NoMatchedDependencyException e) {
				// The warning shows the exception's message, then import continues with the set as
				// it stands.
				MessageDialog.openWarning(getShell(), "Import package", e.getMessage());
			}

			// A package whose id matches no scanned folder name is mapped to null.
			for (IPlatformPackage pkg : listSelection)
				mapPackageToImport.put(pkg, mapPackageFolders.get(pkg.getId()));

			// Exposes the same packages, in the same order, through getPackages.
			setPackages(listSelection.toArray(new IPlatformPackage[listSelection.size()]));
		}
		// Closes the dialog with OK once the map and the package array are filled.
		super.okPressed();
	}

	/* 
	 * Progress monitor functions
	 */
	private Map<String, Object> aboutToStart(boolean enableCancelButton) {
		// Saves the control that had focus, but only if it belongs to this shell, and shows the
		// monitor part. On first use it installs a traverse listener that swallows Enter, and the
		// mnemonic key it tests, for a short time after a job ends. Returns null when there is no
		// shell.
		Map<String, Object> savedState = null;
		if (getShell() != null) {
			// Current focus control within this shell
			Control focusControl = getShell().getDisplay().getFocusControl();
			if (focusControl != null && focusControl.getShell() != getShell()) {
				focusControl = null;
			}
			savedState = new HashMap<String, Object>();
			savedState.put(FOCUS_CONTROL, focusControl);
			progressMonitorPart.setVisible(true);
			// Switching from -1 to 0 makes sure the listener is added only once.
			if (timeWhenLastJobFinished == -1) {
				timeWhenLastJobFinished = 0;
				// Ignore Enter shortly after a job finished
				getShell().addTraverseListener(e -> {
					if (e.detail == SWT.TRAVERSE_RETURN
							|| (e.detail == SWT.TRAVERSE_MNEMONIC && e.keyCode == 0x20)) {
						// For example, if a job ended at 1000 ms, Enter at 1300 ms is swallowed
						// because 300 < 500, while Enter at 1600 ms passes and clears the
						// timestamp.
						if (timeWhenLastJobFinished != 0
								&& (System.currentTimeMillis() - timeWhenLastJobFinished
										) < RESTORE_ENTER_DELAY) {
							e.doit = false;
							return;
						} else {
							timeWhenLastJobFinished = 0;
						}
					}
				});
			}
		}
		return savedState;
	}

	/**
	 * Hides the monitor part again and gives focus back to the saved control if it still exists.
	 * Nothing happens once the shell is gone.
	 */
	private void stopped(Map<String, Object> savedState) {
		if (getShell() != null && !getShell().isDisposed()) {
			progressMonitorPart.setVisible(false);
			// restore focus
			Control focusControl = (Control) savedState.get(FOCUS_CONTROL);
			if (focusControl != null && !focusControl.isDisposed()) {
				focusControl.setFocus();
			}
		}
	}

	/**
	 * Runs the given runnable in a modal context using this dialog's progress monitor.
	 */
	public void run(boolean fork, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		// Runs the runnable through ModalContext with this dialog's monitor. Only the outermost of
		// nested calls saves and restores the focus state and records the finish time. With fork
		// true, the event loop keeps running, so listeners can fire while the runnable is still
		// working.
		Map<String, Object> state = null;
		// Post-increment: the first call sees 0 and saves the state, while nested calls see a
		// positive count.
		if (activeRunningOperations++ == 0)
			state = aboutToStart(fork);
		IProgressMonitor progressMonitor = getProgressMonitor();
		// The monitor part does not exist before createDialogArea, so a no-op monitor is used
		// instead.
		if (progressMonitor == null)
			progressMonitor = new NullProgressMonitor();

		try {
			// Only a non-forked run marks the UI as locked for the blocked handler.
			if (!fork)
				lockedUI = true;
			ModalContext.run(runnable, fork, progressMonitor, getShell().getDisplay());
			lockedUI = false;
		} finally {
			// Runs even when the runnable throws, so the monitor and the nesting counter are
			// always reset.
			progressMonitor.done();
			if (state != null) {
				// Starts the window during which the traverse listener ignores Enter.
				timeWhenLastJobFinished = System.currentTimeMillis();
				stopped(state);
			}
			activeRunningOperations--;
		}
	}

	/**
	 * Returns the element of the first selected tree item, even when several are selected, or null
	 * when none is.
	 */
	private IPlatformPackage getSelection() {
		if (filteredPackageTree
				.getViewer()
				.getTree()
				.getSelectionCount() > 0) {
			return ((IPlatformPackage) filteredPackageTree
					.getViewer()
					.getTree()
					.getSelection()[0]
							.getData());
		}
		return null;
	}

	/* 
	 * Nested classes
	 */
	public class TargetModifyListener implements ModifyListener {
		/**
		 * Rebuilds the library list when the target value changes, but only once the target combo
		 * has been filled.
		 */
		@Override
		public void modifyText(ModifyEvent e) {
			// Check if modify events are enabled
			if (!enableTargetComboUpdate)
				return;
			// Update lib combo
			updateLibraryCombo();
		}
	}

	public class LibraryModifyListener implements ModifyListener {
		/**
		 * Refills the version combo with every version of the chosen library name, in the sorted
		 * order of listAllLibs. Viewer updates are off during the refill and back on before the
		 * first version is selected, so only that final selection rebuilds the packages.
		 */
		@Override
		public void modifyText(ModifyEvent e) {
			// Check if modify events are enabled
			if (!enableLibComboUpdate)
				return;
			// update version combo
			// get selected lib name
			String selection = libCombo.getText();
			// When no label is selected, or the label has no name stored, the version list is
			// emptied.
			if (selection == null) {
				versionCombo.removeAll();
				return;
			}
			// Turns the display label back into the library name.
			String selectedLib = (String) libCombo.getData(selection);
			if (selectedLib == null) {
				versionCombo.removeAll();
			} else if (!selectedLib.isEmpty()) {
				// disable viewer update
				enableViewerUpdate = false;
				// Each version is added once per matching library in listAllLibs.
				versionCombo.removeAll();
				for (LibraryProject libProj : listAllLibs) {
					// Add available version for selected library
					if (libProj.getName().equals(selectedLib)) {
						versionCombo.add(libProj.getVersion());
					}
				}
				enableViewerUpdate = true;
				// select the first version
				versionCombo.select(0);
			}
		}
	}

	public class LibraryVersionModifyListener implements ModifyListener {
		/**
		 * Rebuilds the packages for the chosen version. While the library filter is off, the
		 * version combo is disabled and all compatible libraries are used instead.
		 */
		@Override
		public void modifyText(ModifyEvent e) {
			// Rebuild packages viewer
			if (!enableViewerUpdate)
				return;
			// get selected lib name
			String selection = libCombo.getText();
			// Without a chosen library label there is nothing to rebuild.
			if ((selection == null) || (selection.isEmpty()))
				return;
			String selectedLib = (String) libCombo.getData(selection);
			// Get selected version
			String selectedVersion = versionCombo.getText();
			// A disabled version combo means the library filter is off, so the packages of all
			// libraries compatible with the target are shown.
			if (!versionCombo.isEnabled() || selectedLib.isEmpty() || selectedVersion.isEmpty()) {
				updatePackagesViewer(null);
			} else {
				// Looks up the LibraryProject stored in init under name plus version, for example
				// "abc1.0".
				updatePackagesViewer(
						(LibraryProject) libCombo.getData(selectedLib + selectedVersion));
			}
		}
	}
}
