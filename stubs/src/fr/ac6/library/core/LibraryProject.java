/*
 * Stand-in for the maker's library plug-in, which cannot be had: a library read from its library.xml.
 */
package fr.ac6.library.core;

import fr.ac6.utils.FileUtils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class LibraryProject implements Comparable<LibraryProject> {
	private String name;
	private String version;
	private String label;
	private String targetType;
	private String targetValue;
	private File rootDir;
	private Set<String> listPackages = new LinkedHashSet<String>();

	/**
	 * @return the library of that folder, or null when it holds no readable library.xml
	 */
	public static LibraryProject read(File rootDir) {
		try {
			Element root = FileUtils.readXml(new File(rootDir, "library.xml"));
			LibraryProject library = new LibraryProject();
			library.name = root.getAttribute("name");
			library.version = root.getAttribute("version");
			library.label = FileUtils.getAttribute(root, "label");
			library.targetType = FileUtils.getAttribute(root, "targetType");
			library.targetValue = FileUtils.getAttribute(root, "targetValue");
			library.rootDir = rootDir.getAbsoluteFile();
			for (Element pkg : FileUtils.getChildren(root, "package")) {
				library.listPackages.add(pkg.getAttribute("id"));
			}
			return library;
		} catch (Exception e) {
			return null;
		}
	}

	public String getName() {
		return this.name;
	}

	public String getVersion() {
		return this.version;
	}

	public String getLabel() {
		return this.label;
	}

	public File getRootDir() {
		return this.rootDir;
	}

	public String getTargetType() {
		return this.targetType;
	}

	public String getTargetValue() {
		return this.targetValue;
	}

	public Set<String> getListPackages() {
		return this.listPackages;
	}

	/**
	 * @return whether the library's target type is among the target's and its value, if it has one,
	 *         is the target's for that type
	 */
	public boolean isTargetCompatible(Map<String, String> targetInfo) {
		return (this.targetType != null) && targetInfo.containsKey(this.targetType)
				&& ((this.targetValue == null) || this.targetValue.equals(targetInfo.get(this.targetType)));
	}

	/**
	 * @return whether the library is of that type and compatible with the target
	 */
	public boolean isTargetCompatible(Map<String, String> targetInfo, String type) {
		return type.equals(this.targetType) && isTargetCompatible(targetInfo);
	}

	@Override
	public int compareTo(LibraryProject other) {
		int result = this.name.compareTo(other.name);
		return (result != 0) ? result : this.version.compareTo(other.version);
	}
}
