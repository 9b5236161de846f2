/*
 * Stand-in for the maker's platform plug-in, which cannot be had: a section of the packages tree.
 */
package fr.ac6.platform.core.packages.sections;

import fr.ac6.platform.definitions.IPlatformPackage;

import java.util.Collection;

public interface ISection {

	String getName();

	Collection<ISection> getSubSections();

	/** The packages of this section itself */
	Collection<IPlatformPackage> getPackages();
}
