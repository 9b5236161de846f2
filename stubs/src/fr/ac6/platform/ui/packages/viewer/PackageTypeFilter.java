/*
 * Stand-in for the maker's viewers, which cannot be had: keeps the packages of one type, or all of
 * them when the type is null.
 */
package fr.ac6.platform.ui.packages.viewer;

import fr.ac6.platform.definitions.IPlatformPackage;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class PackageTypeFilter extends ViewerFilter {
	private final String type;

	public PackageTypeFilter(String type) {
		this.type = type;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return (this.type == null) || this.type.equals(((IPlatformPackage) element).getType());
	}
}
