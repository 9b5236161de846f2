/*
 * Stand-in for the maker's platform plug-in, which cannot be had: the section tree built from the
 * packages' section paths (a/b).
 */
package fr.ac6.platform.core.packages.sections;

import fr.ac6.platform.definitions.IPlatformPackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class SectionManager {
	private static SectionManager manager = new SectionManager();

	private final Map<String, Section> rootSections = new TreeMap<String, Section>();

	/**
	 * Builds the section tree of the packages and makes it the default.
	 */
	public static SectionManager newManager(IPlatformPackage[] packages) {
		SectionManager newManager = new SectionManager();
		for (IPlatformPackage pkg : packages) {
			Map<String, Section> sections = newManager.rootSections;
			Section section = null;
			for (String name : pkg.getSection().split("/")) {
				section = sections.computeIfAbsent(name, Section::new);
				sections = section.subSections;
			}
			section.packages.add(pkg);
		}
		manager = newManager;
		return newManager;
	}

	public static SectionManager getDefault() {
		return manager;
	}

	public Collection<ISection> getRootSections() {
		return new ArrayList<ISection>(this.rootSections.values());
	}

	/**
	 * @return the packages of the section and of its sub-sections
	 */
	public static TreeSet<IPlatformPackage> getAllPackages(ISection section) {
		TreeSet<IPlatformPackage> packages = new TreeSet<IPlatformPackage>(section.getPackages());
		for (ISection subSection : section.getSubSections()) {
			packages.addAll(getAllPackages(subSection));
		}
		return packages;
	}

	private static class Section implements ISection {
		private final String name;
		private final Map<String, Section> subSections = new TreeMap<String, Section>();
		private final List<IPlatformPackage> packages = new ArrayList<IPlatformPackage>();

		Section(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public Collection<ISection> getSubSections() {
			return new ArrayList<ISection>(this.subSections.values());
		}

		@Override
		public Collection<IPlatformPackage> getPackages() {
			return this.packages;
		}
	}
}
