/*
 * Stand-in for the maker's viewers, which cannot be had: a column of the packages tree.
 */
package fr.ac6.platform.ui.packages.viewer;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;

public class PackageDelegatingStyledCellLabelProvider extends DelegatingStyledCellLabelProvider {

	public PackageDelegatingStyledCellLabelProvider(IStyledLabelProvider labelProvider) {
		super(labelProvider);
	}
}
