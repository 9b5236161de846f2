package fr.ac6.library.loader;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * @short The activator of the library loader plug-in
 */
public class LibraryLoaderPlugin extends Plugin {
	public static final String PLUGIN_ID = "fr.ac6.library.loader";

	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * Logs an error carrying both texts and the exception to the plug-in's log.
	 */
	public static void logException(Exception e, String title, String message) {
		ILog.of(LibraryLoaderPlugin.class).log(new Status(IStatus.ERROR, PLUGIN_ID, title + ": " + message, e));
	}
}
