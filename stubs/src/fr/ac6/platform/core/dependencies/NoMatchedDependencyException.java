/*
 * Stand-in for the maker's platform plug-in, which cannot be had.
 */
package fr.ac6.platform.core.dependencies;

/**
 * No available package matches a dependency.
 */
public class NoMatchedDependencyException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoMatchedDependencyException(String dependency) {
		super("No package matches the dependency " + dependency);
	}
}
