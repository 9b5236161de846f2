/*
 * Stand-in for the maker's viewers, which cannot be had: a column of the packages tree.
 */
package fr.ac6.platform.ui.packages.viewer;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;

public class AliasDelegatingStyledCellLabelProvider extends DelegatingStyledCellLabelProvider {

	public AliasDelegatingStyledCellLabelProvider(IStyledLabelProvider labelProvider) {
		super(labelProvider);
	}
}
