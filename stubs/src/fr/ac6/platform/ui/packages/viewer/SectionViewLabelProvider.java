/*
 * Stand-in for the maker's viewers, which cannot be had: the name of the sections.
 */
package fr.ac6.platform.ui.packages.viewer;

import fr.ac6.platform.core.packages.sections.ISection;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;

public class SectionViewLabelProvider extends LabelProvider implements IStyledLabelProvider {

	@Override
	public StyledString getStyledText(Object element) {
		return new StyledString(((ISection) element).getName());
	}
}
