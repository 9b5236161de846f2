/*
 * Stand-in for the maker's viewers, which cannot be had: sorts the sections by name.
 */
package fr.ac6.platform.ui.packages.viewer;

import fr.ac6.platform.core.packages.sections.ISection;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class SectionViewContentComparator extends ViewerComparator {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return ((ISection) e1).getName().compareTo(((ISection) e2).getName());
	}
}
