/*
 * Drives ImportPackageAction's package dialog on a board1-platform project that is reimported from
 * the board1-bsp library before each test. The action does not return until its dialog closes, so
 * the user's steps are scheduled beforehand as timer callbacks that poll for the shell by title
 * and then run inside the dialog's event loop. importPackages returns the ids of the packages
 * imported and fails the test if a step threw. The overridden addConflictedPkgs records the
 * conflicts the action reports, and the tests check which folders the project's metadata gained.
 */
package fr.ac6.library.loader.ui.editor.actions;

import static fr.ac6.library.loader.Widgets.button;
import static fr.ac6.library.loader.Widgets.click;
import static fr.ac6.library.loader.Widgets.find;
import static fr.ac6.library.loader.Widgets.select;
import static fr.ac6.library.loader.Widgets.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.library.loader.EquinoxBoot;
import fr.ac6.library.loader.Widgets;
import fr.ac6.library.loader.core.startup.LoadLibrariesStartupHandler;
import fr.ac6.library.loader.ui.wizards.operations.LibraryPlatformOperation;
import fr.ac6.platform.definitions.IPlatformPackage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ImportPackageActionTest {
	private File project;
	private final List<String> conflicts = new ArrayList<String>();
	/**
	 * Keeps the action's own handling and records each conflicting package id in the order
	 * reported.
	 */
	private final ImportPackageAction action = new ImportPackageAction() {
		@Override
		protected void addConflictedPkgs(IPlatformPackage pkg) {
			super.addConflictedPkgs(pkg);
			ImportPackageActionTest.this.conflicts.add(pkg.getId());
		}
	};

	@BeforeAll
	public static void loadLibraries() throws Exception {
		EquinoxBoot.start();
		new LoadLibrariesStartupHandler().earlyStartup();
	}

	@BeforeEach
	public void importBoard1Platform() throws Exception {
		// Each test starts from a freshly imported platform, so packages copied by one test do not
		// show in the next.
		this.project = Widgets.deleteProject("board1-platform");
		new LibraryPlatformOperation(new File(System.getProperty("fr.ac6.library.dir"), "board1-bsp").getPath(),
				"board1-platform").run(new NullProgressMonitor());
		// The action takes its project from the selection; the IAction argument is an empty
		// anonymous Action.
		this.action.selectionChanged(new Action() {
		}, new StructuredSelection(ResourcesPlugin.getWorkspace().getRoot().getProject("board1-platform")));
	}

	/**
	 * Runs the action, with the user's steps in its dialog once it shows.
	 *
	 * @return the ids of the packages imported
	 */
	private List<String> importPackages(Consumer<Shell> user) {
		// A one-element array lets the callback, which runs later in the event loop, hand a
		// failure back to this method.
		Throwable[] failure = new Throwable[1];
		whenShown("Select the package to import", dialog -> {
			try {
				user.accept(dialog);
			} catch (Throwable e) {
				// The dialog would stay open: it is closed, and the failure reported
				failure[0] = e;
				dialog.close();
			}
		});
		List<String> ids = new ArrayList<String>();
		for (IPlatformPackage pkg : this.action.importPackages(new Shell(Display.getDefault()))) {
			ids.add(pkg.getId());
		}
		// Checked after the dialog closes, so a failed assertion in the user's steps fails the
		// test instead of being lost in the event loop.
		assertNull(failure[0]);
		return ids;
	}

	/**
	 * Runs the user's steps in the shell of that title once it shows.
	 */
	private static void whenShown(String title, Consumer<Shell> user) {
		Display display = Display.getDefault();
		// The runnable reschedules itself, so it needs a reference to itself; the array gives the
		// lambda that reference.
		Runnable[] waitForShell = new Runnable[1];
		waitForShell[0] = () -> {
			for (Shell shell : display.getShells()) {
				// The shell must be visible as well as carry the title, so the steps do not run
				// before it is shown.
				if (title.equals(shell.getText()) && shell.isVisible()) {
					user.accept(shell);
					return;
				}
			}
			// Not shown yet, so check again in 100 ms; polling goes on with no time limit.
			display.timerExec(100, waitForShell[0]);
		};
		display.timerExec(100, waitForShell[0]);
	}

	/**
	 * The user chooses a package in a section, then presses OK.
	 */
	private static Consumer<Shell> choose(String section, String name) {
		return dialog -> {
			// The first tree lists the sections, and the second lists the packages of the chosen
			// section.
			List<Tree> trees = find(dialog, Tree.class);
			select(trees.get(0), section);
			select(trees.get(1), name);
			click(button(dialog, "OK"));
		};
	}

	private boolean has(String path) {
		return new File(this.project, "metadata/" + path).exists();
	}

	@Test
	public void okCopiesTheChosenPackageAndItsDependencies() {
		List<String> imported = importPackages(choose("network", "Dropbear"));
		// Dropbear and its one dependency, zlib.
		assertEquals(2, imported.size());
		assertTrue(has("packages/dropbear") && has("packages/zlib"));
	}

	@Test
	public void anAliasDependencyTakesThePlatformsChoice() {
		importPackages(choose("network", "SSH tools"));
		// ssh-tools depends on an alias, which the board1 platform resolves to openssh, so
		// dropbear is not copied.
		assertTrue(has("packages/ssh-tools") && has("packages/openssh") && has("packages/openssl"));
		assertFalse(has("packages/dropbear"));
	}

	@Test
	public void aDependencyThatMatchesNothingLeavesTheChosenPackageOnly() {
		// The dependency of Broken application matches nothing, and the "Import package" shell
		// that the action then shows is closed as soon as it appears.
		whenShown("Import package", Shell::close);
		assertEquals(List.of("broken-app"), importPackages(choose("apps", "Broken application")));
		assertFalse(has("packages/zlib"));
	}

	@Test
	public void theChosenLibraryVersionGivesThePackage() throws Exception {
		importPackages(dialog -> {
			List<Combo> combos = find(dialog, Combo.class);
			// Ticking the box enables the library combo (third) and the version combo (fourth).
			click(button(dialog, "Only show packages from library:"));
			select(combos.get(2), "Generic Linux packages");
			// Version 2.0 of the generic Linux library gives zlib 1.3, which the check below
			// reads.
			select(combos.get(3), "2.0");
			choose("libs", "zlib").accept(dialog);
		});
		assertTrue(Files.readString(new File(this.project, "metadata/packages/zlib/package.xml").toPath())
				.contains("version=\"1.3\""));
	}

	@Test
	public void aPackageThatAPlatformHoldsIsAConflict() {
		// busybox's folder stays but loses its package.xml; the platform still counts as holding
		// busybox, so it is reported as a conflict and not copied back.
		new File(this.project, "metadata/packages/busybox/package.xml").delete();
		assertEquals(List.of(), importPackages(choose("rootfs", "Minimal root filesystem")));
		// The chosen package is reported first, then its dependency; with both in conflict,
		// nothing is imported.
		assertEquals(List.of("rootfs-minimal", "busybox"), this.conflicts);
		assertFalse(has("packages/busybox/package.xml"));
	}

	@Test
	public void theLibraryFilterLimitsThePackages() {
		// The sections of all packages when no library filter is set, in the order shown.
		List<String> all = List.of("apps", "base", "boot", "devel", "kernel", "network", "rootfs");
		assertEquals(List.of(), importPackages(dialog -> {
			List<Combo> combos = find(dialog, Combo.class);
			// The target combo shows the platform's machine.
			assertEquals("board1", combos.get(1).getText());
			Tree sections = find(dialog, Tree.class).get(0);
			assertEquals(all, texts(sections.getItems()));
			click(button(dialog, "Only show packages from library:"));
			assertTrue(combos.get(2).isEnabled());
			select(combos.get(2), "Native tools");
			assertEquals(List.of("devel"), texts(sections.getItems()));
			click(button(dialog, "Only show packages from library:"));
			assertEquals(all, texts(sections.getItems()));
			// After the first combo is set to All, the package tree is empty because no section is
			// selected.
			select(combos.get(0), "All");
			assertEquals(0, find(dialog, Tree.class).get(1).getItemCount());
			// Cancel imports nothing, so the result list is empty.
			click(button(dialog, "Cancel"));
		}));
		// Only the three packages copied by the platform import remain.
		assertEquals(3, new File(this.project, "metadata/packages").list().length);
	}
}
