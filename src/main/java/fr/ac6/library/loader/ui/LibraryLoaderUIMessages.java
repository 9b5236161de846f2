/*
 * Holds the texts of the wizard page's title and description; the static initializer fills each
 * public String field from the messages bundle, matching field names to keys.
 */
package fr.ac6.library.loader.ui;

import org.eclipse.osgi.util.NLS;

/**
 * @short Texts of the library loader's user interface
 */
public class LibraryLoaderUIMessages extends NLS {
	private static final String BUNDLE_NAME = "fr.ac6.library.loader.ui.messages";

	public static String LibraryLoader_WizardPage_title;
	public static String LibraryLoader_WizardPage_desc;

	static {
		NLS.initializeMessages(BUNDLE_NAME, LibraryLoaderUIMessages.class);
	}
}
