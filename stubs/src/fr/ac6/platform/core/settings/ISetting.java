/*
 * Stand-in for the maker's platform plug-in, which cannot be had: a setting of a platform.
 */
package fr.ac6.platform.core.settings;

public interface ISetting {

	String getValue();
}
