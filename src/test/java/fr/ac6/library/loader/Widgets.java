/*
 * Finds SWT controls under a composite by class, button text or tree item text, and acts as a user
 * would by setting widget state and firing Selection events through notifyListeners, so no real
 * input or event loop is needed. deleteProject removes a workspace project and returns where its
 * folder was, so a test can rebuild the project and then check that folder.
 */
package fr.ac6.library.loader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Drives the plug-in's dialogs through their widgets, as a user does, and cleans the test workspace.
 */
public final class Widgets {

	private Widgets() {
	}

	/**
	 * @return the controls of that class under parent, in creation order
	 */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		// Depth first, so a child comes before the controls nested inside it.
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	public static Button button(Composite parent, String text) {
		for (Button button : find(parent, Button.class)) {
			// Mnemonic markers are removed first, so a button shown as "&Finish" matches "Finish".
			if (button.getText().replace("&", "").equals(text)) {
				return button;
			}
		}
		throw new AssertionError("No button " + text);
	}

	public static void select(Combo combo, String item) {
		// Out-of-range indices are ignored by Combo.select, so an item that is not in the list
		// leaves the selection as it was.
		combo.select(combo.indexOf(item));
	}

	/**
	 * Clicks a push button, or toggles a check box.
	 */
	public static void click(Button button) {
		// notifyListeners does not change widget state, so a check box is flipped by hand before
		// its listeners run; a push button only gets the event.
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	public static void select(Tree tree, String text) {
		TreeItem item = find(tree.getItems(), text);
		tree.setSelection(item);
		Event event = new Event();
		// The item is set on the event as well as on the tree, for listeners that read the event
		// rather than the tree's selection.
		event.item = item;
		tree.notifyListeners(SWT.Selection, event);
	}

	private static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			// Searches every level, collapsed items included; the first match in depth-first order
			// wins, and null means no match.
			TreeItem found = text.equals(item.getText()) ? item : find(item.getItems(), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Only the given items are read, not their children.
	 */
	public static List<String> texts(TreeItem[] items) {
		List<String> texts = new ArrayList<String>();
		for (TreeItem item : items) {
			texts.add(item.getText());
		}
		return texts;
	}

	/**
	 * @return the folder of the deleted project
	 */
	public static File deleteProject(String name) throws CoreException {
		ResourcesPlugin.getWorkspace().getRoot().getProject(name).delete(true, true, null);
		// The path is built from the workspace root because the project handle no longer has
		// contents on disk.
		return ResourcesPlugin.getWorkspace().getRoot().getLocation().append(name).toFile();
	}
}
