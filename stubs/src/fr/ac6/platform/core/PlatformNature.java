/*
 * Stand-in for the maker's platform plug-in, which cannot be had: the nature of platform projects.
 */
package fr.ac6.platform.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

public class PlatformNature implements IProjectNature {
	public static final String NATURE_ID = "fr.ac6.stubs.platformNature";

	private IProject project;

	public static boolean hasNature(IProject project) {
		try {
			return project.isAccessible() && project.hasNature(NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}

	@Override
	public void configure() throws CoreException {
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return this.project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
