/*
 * Stand-in for the maker's viewers, which cannot be had: keeps the packages whose id or name matches
 * the filter text.
 */
package fr.ac6.platform.ui.packages.viewer;

import fr.ac6.platform.definitions.IPlatformPackage;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

public class PackageNameFilter extends PatternFilter {

	@Override
	protected boolean isLeafMatch(Viewer viewer, Object element) {
		IPlatformPackage pkg = (IPlatformPackage) element;
		return wordMatches(pkg.getId()) || wordMatches(pkg.getName());
	}
}
