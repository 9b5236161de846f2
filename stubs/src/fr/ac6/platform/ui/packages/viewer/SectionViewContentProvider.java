/*
 * Stand-in for the maker's viewers, which cannot be had: the section tree, from its root sections.
 */
package fr.ac6.platform.ui.packages.viewer;

import fr.ac6.platform.core.packages.sections.ISection;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;

public class SectionViewContentProvider extends ArrayContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getChildren(Object parentElement) {
		return ((ISection) parentElement).getSubSections().toArray();
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return !((ISection) element).getSubSections().isEmpty();
	}
}
