/*
 * Stand-in for the maker's platform plug-in, which cannot be had: a package of a library.
 */
package fr.ac6.platform.definitions;

import java.util.List;

public interface IPlatformPackage extends Comparable<IPlatformPackage> {

	String getId();

	String getName();

	String getVersion();

	String getRevision();

	/** package, kernel or rootfs */
	String getType();

	/** The section path, a/b */
	String getSection();

	String getAlias();

	/** The ids or aliases that the package depends on */
	List<String> getDependencies();
}
