package fr.ac6.library.loader;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Makes FrameworkUtil.getBundle(Class) work for classes that the application class loader
 * loaded from a bundle jar (everything, with bootdelegation=*): maps the class's code-source
 * jar to the bundle installed from it. Registered through
 * META-INF/services/org.osgi.framework.connect.FrameworkUtilHelper (read by FrameworkUtil's
 * static initializer, OSGi Core R8).
 */
public final class ClassPathBundleHelper implements FrameworkUtilHelper {
	static final Map<File, Bundle> BY_LOCATION = new ConcurrentHashMap<>();

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		CodeSource cs = classFromBundle.getProtectionDomain().getCodeSource();
		if (cs == null || cs.getLocation() == null) return Optional.empty();
		try {
			return Optional.ofNullable(BY_LOCATION.get(new File(cs.getLocation().toURI()).getAbsoluteFile()));
		} catch (URISyntaxException | IllegalArgumentException e) {
			return Optional.empty();
		}
	}
}
