/*
 * Stand-in for the maker's utility plug-in, which cannot be had: file copies and the reading of the
 * libraries' plain XML files.
 */
package fr.ac6.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FileUtils {

	/**
	 * Copies the folder src, with all it holds, to destFolder/<src's name>, making folders as needed.
	 */
	public static void copyFolderInto(File src, File destFolder, IProgressMonitor monitor) throws IOException {
		if (src == null || !src.isDirectory()) {
			throw new IOException("No folder to copy: " + src);
		}
		Path source = src.toPath();
		Path target = destFolder.toPath().resolve(src.getName());
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path dest = target.resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(dest);
				} else {
					Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * @return the root element of an XML file
	 */
	public static Element readXml(File file) throws ParserConfigurationException, SAXException, IOException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
	}

	/**
	 * @return the child elements of that tag name
	 */
	public static List<Element> getChildren(Element parent, String tagName) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++) {
			children.add((Element) nodes.item(i));
		}
		return children;
	}

	/**
	 * @return the attribute's value, or null when it is missing or empty
	 */
	public static String getAttribute(Element element, String name) {
		String value = element.getAttribute(name);
		return value.isEmpty() ? null : value;
	}
}
