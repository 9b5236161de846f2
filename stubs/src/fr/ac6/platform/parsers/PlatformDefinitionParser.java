/*
 * Stand-in for the maker's platform plug-in, which cannot be had: reads a platform manifest.
 */
package fr.ac6.platform.parsers;

import fr.ac6.library.core.LibraryManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PlatformDefinitionParser {

	public static PlatformProject parse(File manifest) throws ParserConfigurationException, SAXException, IOException {
		Element root = FileUtils.readXml(manifest);
		PlatformProject platform = new PlatformProject(root.getAttribute("id"), root.getAttribute("name"),
				root.getAttribute("version"), root.getAttribute("description"));
		for (Element pkg : FileUtils.getChildren(root, "package")) {
			platform.addPackage(pkg.getAttribute("id"));
		}
		for (Element setting : FileUtils.getChildren(root, "setting")) {
			platform.getConfiguration(setting.getAttribute("configuration")).getSettingStore()
					.setSetting(setting.getAttribute("name"), setting.getAttribute("value"));
		}
		for (Element env : FileUtils.getChildren(root, "env")) {
			String value = env.getAttribute("value");
			platform.getEnvVars().put(env.getAttribute("name"), () -> value);
		}
		return platform;
	}

	/**
	 * Reads the project's ac6_platform_manifest.xml.
	 */
	public static PlatformProject parse(IProject project) throws ParserConfigurationException, SAXException, IOException {
		return parse(LibraryManager.getPlatformManifest(project.getLocation().toFile()));
	}
}
