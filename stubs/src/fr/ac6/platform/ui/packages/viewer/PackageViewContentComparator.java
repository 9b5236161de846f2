/*
 * Stand-in for the maker's viewers, which cannot be had: sorts the packages by name.
 */
package fr.ac6.platform.ui.packages.viewer;

import fr.ac6.platform.definitions.IPlatformPackage;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class PackageViewContentComparator extends ViewerComparator {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return ((IPlatformPackage) e1).getName().compareTo(((IPlatformPackage) e2).getName());
	}
}
