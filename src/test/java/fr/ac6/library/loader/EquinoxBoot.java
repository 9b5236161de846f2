package fr.ac6.library.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.namespace.HostNamespace;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Boots Equinox inside the test JVM (once per JVM). Every bundle on the test class path
 * (jar, or directory with a META-INF/MANIFEST.MF naming a Bundle-SymbolicName) is installed
 * by reference. With osgi.parentClassloader=app and org.osgi.framework.bootdelegation=*
 * every class, activators included, comes from the application class loader, so statics
 * such as ResourcesPlugin's workspace are shared with test code and target/classes.
 * ClassPathBundleHelper makes FrameworkUtil.getBundle(Class) work for those classes.
 */
public final class EquinoxBoot {
	/** Started in this order, each after the bundles it is wired to (emulates lazy activation). */
	private static final String[] START = {
		"org.apache.felix.scr",            // DS: core.contenttype, core.resources have components
		"org.eclipse.core.runtime",
		"org.eclipse.core.resources",
		"org.eclipse.ui" };                 // its activator gives FilteredTree the UI preference store

	private static BundleContext context;

	private EquinoxBoot() {}

	public static synchronized BundleContext start() throws Exception {
		if (context != null) return context;
		Path target = Path.of(System.getProperty("basedir", "."), "target");
		Files.createDirectories(target);
		Path tmp = Files.createTempDirectory(target, "equinox-");
		Map<String, String> props = new HashMap<>();
		props.put("osgi.parentClassloader", "app");
		props.put("org.osgi.framework.bootdelegation", "*");
		props.put("osgi.instance.area", tmp.resolve("workspace").toUri().toString());
		props.put("osgi.configuration.area", tmp.resolve("configuration").toUri().toString());
		props.put("osgi.user.area", tmp.resolve("user").toUri().toString());
		props.put("osgi.install.area", tmp.resolve("install").toUri().toString());
		props.put("osgi.clean", "true");
		props.put("eclipse.consoleLog", "true");   // errors logged by plug-ins go to stderr too
		EclipseStarter.setInitialProperties(props);
		BundleContext ctx = EclipseStarter.startup(new String[0], null);

		Map<File, Bundle> installed = new LinkedHashMap<>();
		for (File f : classPathBundles(tmp)) {
			installed.put(f, ctx.installBundle("reference:" + f.toURI()));
		}
		FrameworkWiring fw = ctx.getBundle(0).adapt(FrameworkWiring.class);
		fw.resolveBundles(installed.values());
		// class-path entry -> bundle, for FrameworkUtil.getBundle(Class); fragment classes belong to the host
		installed.forEach((f, b) -> {
			Bundle owner = b;
			BundleWiring w = b.adapt(BundleWiring.class);
			if (w != null && b.getHeaders().get(Constants.FRAGMENT_HOST) != null) {
				for (BundleWire hw : w.getRequiredWires(HostNamespace.HOST_NAMESPACE)) owner = hw.getProvider().getBundle();
			}
			ClassPathBundleHelper.BY_LOCATION.put(f, owner);
		});
		if (Boolean.getBoolean("equinoxboot.debug")) {
			for (Bundle b : installed.values()) {
				if (b.getState() != Bundle.INSTALLED) continue;
				String why;
				try { b.start(); why = "?"; } catch (BundleException e) { why = e.getMessage(); }
				System.err.println("[EquinoxBoot] unresolved: " + b.getSymbolicName() + ": " + why);
			}
		}
		Set<Bundle> seen = new HashSet<>();
		for (String bsn : START) {
			for (Bundle b : ctx.getBundles()) {
				if (bsn.equals(b.getSymbolicName())) startWithProviders(b, seen);
			}
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try { EclipseStarter.shutdown(); } catch (Exception e) { e.printStackTrace(); }
		}));
		context = ctx;
		return ctx;
	}

	/** Starts the bundles b is wired to (depth first), then b itself. */
	private static void startWithProviders(Bundle b, Set<Bundle> seen) throws BundleException {
		if (!seen.add(b) || b.getBundleId() == 0) return;
		BundleWiring w = b.adapt(BundleWiring.class);
		if (w == null) throw new BundleException("not resolved: " + b.getSymbolicName()
				+ " (run with -Dequinoxboot.debug=true for the reason)");
		for (BundleWire wire : w.getRequiredWires(null)) {
			startWithProviders(wire.getProviderWiring().getBundle(), seen);
		}
		if (b.getHeaders().get(Constants.FRAGMENT_HOST) == null) b.start();
	}

	private static List<File> classPathBundles(Path tmp) throws IOException {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Map<String, File> byBsn = new LinkedHashMap<>();
		// The workbench's CSS engine requires the bundle org.apache.batik.css, whose jars on Central are plain:
		// a bundle of their packages alone (their classes come from the class path) lets org.eclipse.ui resolve.
		Set<String> batik = new TreeSet<>();
		String batikVersion = "0";
		for (String entry : cp.split(File.pathSeparator)) {
			File f = new File(entry).getAbsoluteFile();
			if (f.getName().matches("(batik-|xmlgraphics-commons-|xml-apis-ext-).*\\.jar")) {
				if (f.getName().startsWith("batik-css-")) batikVersion = f.getName().replaceAll("batik-css-|\\.jar", "");
				try (JarFile jar = new JarFile(f)) {
					jar.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class") && n.contains("/"))
							.forEach(n -> batik.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
				}
			}
			Manifest mf = null;
			if (f.isFile() && f.getName().endsWith(".jar")) {
				try (JarFile jar = new JarFile(f)) { mf = jar.getManifest(); }
			} else if (new File(f, "META-INF/MANIFEST.MF").isFile()) {
				try (InputStream in = new FileInputStream(new File(f, "META-INF/MANIFEST.MF"))) { mf = new Manifest(in); }
			}
			String bsn = mf == null ? null : mf.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			if (bsn == null) continue;
			bsn = bsn.split(";")[0].trim();
			if (bsn.equals("org.eclipse.osgi")) continue; // the framework itself is the system bundle
			byBsn.putIfAbsent(bsn, f);
		}
		Manifest batikMf = new Manifest();
		batikMf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		batikMf.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		batikMf.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, "org.apache.batik.css");
		batikMf.getMainAttributes().putValue(Constants.BUNDLE_VERSION, batikVersion);
		String version = ";version=" + batikVersion;
		batikMf.getMainAttributes().putValue(Constants.EXPORT_PACKAGE, String.join(version + ",", batik) + version);
		Path batikBundle = tmp.resolve("org.apache.batik.css");
		Files.createDirectories(batikBundle.resolve("META-INF"));
		try (OutputStream out = Files.newOutputStream(batikBundle.resolve("META-INF/MANIFEST.MF"))) {
			batikMf.write(out);
		}
		byBsn.putIfAbsent("org.apache.batik.css", batikBundle.toFile());
		return new ArrayList<>(byBsn.values());
	}
}
