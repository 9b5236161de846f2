/*
 * Opens ImportPlatformWizard in a non-blocking WizardDialog and drives it through its combos,
 * platform tree and Finish button, after the libraries are loaded once for the class. The combos
 * are, in order, target type, target value, library and library version, and the first tree lists
 * the chosen library's platforms. One test imports board1's platform and checks the files of the
 * new project; the other checks how the target filter narrows the libraries and clears the choice
 * of platform.
 */
package fr.ac6.library.loader.ui.wizards;

import static fr.ac6.library.loader.Widgets.button;
import static fr.ac6.library.loader.Widgets.click;
import static fr.ac6.library.loader.Widgets.find;
import static fr.ac6.library.loader.Widgets.select;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.library.loader.EquinoxBoot;
import fr.ac6.library.loader.Widgets;
import fr.ac6.library.loader.core.startup.LoadLibrariesStartupHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ImportPlatformWizardTest {
	private WizardDialog dialog;

	@BeforeAll
	public static void startWorkbench() throws Exception {
		EquinoxBoot.start();
		new LoadLibrariesStartupHandler().earlyStartup();
	}

	private Shell openWizard() {
		Shell parent = new Shell(Display.getDefault());
		ImportPlatformWizard wizard = new ImportPlatformWizard();
		wizard.init(null, StructuredSelection.EMPTY);
		this.dialog = new WizardDialog(parent, wizard);
		// Without this, open would run the dialog's event loop and not return until the dialog
		// closed.
		this.dialog.setBlockOnOpen(false);
		this.dialog.open();
		return this.dialog.getShell();
	}

	@AfterEach
	public void close() {
		this.dialog.close();
	}

	@Test
	public void finishMakesTheProjectOfTheChosenPlatform() throws Exception {
		// The folder is kept so the files that Finish writes there can be checked.
		File project = Widgets.deleteProject("board1-platform");
		Shell shell = openWizard();
		List<Combo> combos = find(shell, Combo.class);
		select(combos.get(2), "Board1 BSP");
		// Board1 BSP has a single version.
		assertArrayEquals(new String[] { "1.0" }, combos.get(3).getItems());
		Button finish = button(shell, "Finish");
		// Finish stays disabled until a platform is chosen.
		assertFalse(finish.isEnabled());
		select(find(shell, Tree.class).get(0), "Board1 platform");
		assertTrue(finish.isEnabled());
		assertTrue(find(shell, Label.class).stream()
				.anyMatch(label -> label.getText().equals("Linux platform for the board1 machine")));
		click(finish);

		// The manifest is copied along with its alias entry.
		assertTrue(Files.readString(new File(project, "ac6_platform_manifest.xml").toPath()).contains("alias_ssh-server"));
		for (String path : new String[] { "scripts/build.sh", "resources/board1.txt", "metadata/platform.properties",
				"metadata/kernels/linux-board1", "metadata/packages/busybox", "metadata/packages/u-boot-socA",
				"metadata/packages/toolchain", "metadata/rootfs/rootfs-minimal" }) {
			assertTrue(new File(project, path).exists(), path);
		}
		// A second wizard, opened while the platform project exists, warns in its message about
		// having multiple platforms.
		openWizard();
		assertTrue(this.dialog.getCurrentPage().getMessage().startsWith("Having multiple platforms"));
	}

	@Test
	public void theTargetFilterKeepsTheCompatibleLibraries() {
		Shell shell = openWizard();
		List<Combo> combos = find(shell, Combo.class);
		// With no target filter, these two libraries are offered, in this order.
		assertArrayEquals(new String[] { "Board1 BSP", "Demo library" }, combos.get(2).getItems());
		Tree platforms = find(shell, Tree.class).get(0);
		Button finish = button(shell, "Finish");
		select(platforms, "Board1 platform");
		select(combos.get(2), "Demo library");
		// Changing the library drops the chosen platform, so Finish is disabled again.
		assertFalse(finish.isEnabled());
		select(combos.get(0), "Machine");
		assertTrue(combos.get(1).isEnabled());
		assertArrayEquals(new String[] { "board1" }, combos.get(1).getItems());
		// setText sends a Modify event, which makes the wizard filter the libraries again for the
		// typed value.
		combos.get(1).setText("board1");
		assertArrayEquals(new String[] { "Board1 BSP" }, combos.get(2).getItems());
		select(platforms, "Board1 platform");
		select(combos.get(0), "SOC");
		assertArrayEquals(new String[] { "socA" }, combos.get(1).getItems());
		combos.get(1).setText("socA");
		// No offered library fits the SOC socA, so the library combo and the platform tree are
		// emptied and Finish stays disabled.
		assertEquals(0, combos.get(2).getItemCount());
		assertEquals(0, platforms.getItemCount());
		assertFalse(finish.isEnabled());
		select(combos.get(0), "All");
		// All disables the value combo and brings back both libraries.
		assertFalse(combos.get(1).isEnabled());
		assertArrayEquals(new String[] { "Board1 BSP", "Demo library" }, combos.get(2).getItems());
	}
}
