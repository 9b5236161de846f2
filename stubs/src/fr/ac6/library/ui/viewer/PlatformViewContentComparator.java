/*
 * Stand-in for the maker's viewers, which cannot be had: sorts the platforms by name.
 */
package fr.ac6.library.ui.viewer;

import fr.ac6.platform.core.PlatformProject;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class PlatformViewContentComparator extends ViewerComparator {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return ((PlatformProject) e1).getName().compareTo(((PlatformProject) e2).getName());
	}
}
