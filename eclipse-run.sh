#!/bin/bash
# Builds both bundles and starts the Eclipse IDE (4.37, from Maven Central's bundles) with them, on the
# sample libraries folder stubs/libraries (or the folder named by LIBRARY_DIR). Workspace: target/ide/workspace.
set -e
H=$(cd "$(dirname "$0")" && pwd); cd "$H"
I=$H/target/ide
mvn -B -q -DskipTests package dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$I/plugins"
# batik-css (+ batik-util/i18n/constants, xmlgraphics-commons, xml-apis-ext for org.w3c.css.sac) are plain jars on
# Central; org.eclipse.e4.ui.css.core needs Require-Bundle org.apache.batik.css: wrap them as one directory bundle.
B=$I/wrap/org.apache.batik.css
if [ ! -f "$B/META-INF/MANIFEST.MF" ]; then
	mkdir -p "$B/META-INF"
	for j in "$I"/plugins/batik-*.jar "$I"/plugins/xmlgraphics-commons-*.jar "$I"/plugins/xml-apis-ext-*.jar; do
		unzip -qo "$j" -d "$B" -x META-INF/MANIFEST.MF
	done
	v=$(ls "$I"/plugins/batik-css-*.jar | sed 's/.*batik-css-\(.*\)\.jar/\1/')
	pk=$(cd "$B" && find org -name '*.class' -printf '%h\n' | sort -u | tr / . | sed "s/\$/;version=$v/" | paste -sd,)
	printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: %s\nDynamicImport-Package: *\nExport-Package: %s\n' "$v" "$pk" > "$B/META-INF/MANIFEST.MF"
fi
mkdir -p "$I/conf"
for j in "$I"/plugins/*.jar "$B" "$H"/target/fr.ac6.library.loader-*.jar; do
	n=$(basename "$j")
	case $n in org.eclipse.osgi-*) continue;; esac
	[ -d "$j" ] || unzip -p "$j" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName' || continue
	case $n in org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s=@2:start;;
		org.eclipse.core.runtime-*) s=@start;; *) s=;; esac
	echo "reference:file:$j$s"
done | paste -sd, | sed 's/^/osgi.bundles=/' > "$I/conf/config.ini"
echo 'osgi.bundles.defaultStartLevel=4' >> "$I/conf/config.ini"
exec java ${JAVA_OPTS} -Dfr.ac6.library.dir="${LIBRARY_DIR:-$H/stubs/libraries}" -jar "$I"/plugins/org.eclipse.osgi-*.jar \
	-clean -configuration "$I/conf" -data "$I/workspace" -application org.eclipse.ui.ide.workbench -consoleLog
