/*
 * Stand-in for the maker's platform plug-in, which cannot be had: makes platform projects.
 */
package fr.ac6.platform.core;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class PlatformFactory {

	/**
	 * Creates and opens the project at its default location, with the platform nature and a manifest
	 * that only names the platform.
	 */
	public static IProject createProject(String name, URI workspaceRootLocation, IProgressMonitor monitor) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(name);
		IProjectDescription description = workspace.newProjectDescription(name);
		description.setNatureIds(new String[] { PlatformNature.NATURE_ID });
		project.create(description, monitor);
		project.open(monitor);
		String manifest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<platform id=\"" + name + "\" name=\"" + name + "\"/>\n";
		project.getFile("ac6_platform_manifest.xml").create(
				new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)), true, monitor);
		return project;
	}
}
