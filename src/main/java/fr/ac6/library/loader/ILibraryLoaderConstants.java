package fr.ac6.library.loader;

/**
 * @short Constants used by the library loader
 */
public interface ILibraryLoaderConstants {

	/**
	 * Import Wizard Constants
	 */
	public static final String IMPORT_WIZARD_SOURCE_LIBRARY_PATH = "src";
	public static final String IMPORT_WIZARD_SOURCE_NAME = "name";
	public static final String IMPORT_WIZARD_SOURCE_VERSION = "version";
	public static final String IMPORT_WIZARD_PLATFORM_ID = "platform_id";

}
