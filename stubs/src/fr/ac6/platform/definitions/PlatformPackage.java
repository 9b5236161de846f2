/*
 * Stand-in for the maker's platform plug-in, which cannot be had: a package read from its package.xml.
 */
package fr.ac6.platform.definitions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import fr.ac6.utils.FileUtils;

public class PlatformPackage implements IPlatformPackage {
	private final Element element;
	private final List<String> dependencies = new ArrayList<String>();

	public PlatformPackage(File packageXml) throws Exception {
		this.element = FileUtils.readXml(packageXml);
		for (Element depends : FileUtils.getChildren(this.element, "depends")) {
			this.dependencies.add(depends.getAttribute("id"));
		}
	}

	@Override
	public String getId() {
		return this.element.getAttribute("id");
	}

	@Override
	public String getName() {
		return this.element.getAttribute("name");
	}

	@Override
	public String getVersion() {
		return this.element.getAttribute("version");
	}

	@Override
	public String getRevision() {
		return this.element.getAttribute("revision");
	}

	@Override
	public String getType() {
		return this.element.getAttribute("type");
	}

	@Override
	public String getSection() {
		return this.element.getAttribute("section");
	}

	@Override
	public String getAlias() {
		return this.element.getAttribute("alias");
	}

	@Override
	public List<String> getDependencies() {
		return this.dependencies;
	}

	@Override
	public int compareTo(IPlatformPackage other) {
		int result = getId().compareTo(other.getId());
		return (result != 0) ? result : getVersion().compareTo(other.getVersion());
	}
}
