/*
 * Stand-in for the maker's filtered tree widget, which cannot be had: hands on to Eclipse's own.
 */
package fr.ac6.utils.swt.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.PatternFilter;

public class FilteredTree extends org.eclipse.ui.dialogs.FilteredTree {

	public FilteredTree(Composite parent, int treeStyle, PatternFilter filter, boolean useNewLook, long refreshDelay) {
		super(parent, treeStyle, filter, useNewLook, true, refreshDelay);
	}
}
