// The Android steps that Maven has no plug-in for, run by exec-maven-plugin in generate-sources:
// the AARs' classes into the output folders, their resources linked with the app's by Debian's aapt
// (com.renbebex.R and the libraries' R classes, the resource apk that Robolectric reads), and
// Robolectric's test config.
// Usage: java tools/AndroidBuild.java <project folder> <framework-res.apk>
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Runs once per build: each AAR's jars are unpacked and its resource folder is added to one aapt
 * command, then aapt runs, then Robolectric's config is written.
 */
public class AndroidBuild {
    /**
     * Takes the first package attribute of an AAR's manifest, so that each library gets its own R
     * class through --extra-packages.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path frameworkRes = Path.of(args[1]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res");
        // AARs listed in aars/main go to target/classes and every other AAR in aars/all goes to
        // target/test-classes; a missing folder gives an empty set, so then all of them are
        // test-only.
        Set<String> mainAars = names(target.resolve("aars/main"));
        // -m with -J writes R.java sources. --auto-add-overlay lets the later -S folders add
        // resources the app lacks. The app's own res comes first, so among matching resources it
        // takes precedence.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", frameworkRes.toString(),
            "-J", target.resolve("generated-sources/r").toString(),
            "-F", target.resolve("renbebex-resources.apk").toString(),
            "-S", base.resolve("src/main/res").toString()));
        Set<String> packages = new TreeSet<>();
        Files.createDirectories(target.resolve("generated-sources/r"));
        // extractJar appends to service files, so these are cleared first; otherwise each rerun
        // would list every provider again.
        for (Path folder : List.of(classes, testClasses)) deleteTree(folder.resolve("META-INF/services"));
        // The names come sorted, so the -S order and the order of overwritten classes are the same
        // on every run.
        for (String aar : names(target.resolve("aars/all"))) {
            Path out = mainAars.contains(aar) ? classes : testClasses;
            // For example, foo.aar gets its resources in target/aar-res/foo/res.
            Path res = resRoot.resolve(aar.replace(".aar", "")).resolve("res");
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(target.resolve("aars/all").resolve(aar).toFile())) {
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            extractJar(in, out);
                        }
                    } else if (name.startsWith("res/")) {
                        hasRes = true;
                        // Strips the leading "res/", keeping the aapt folder layout such as
                        // values/ or drawable/.
                        Path file = res.resolve(name.substring(4));
                        Files.createDirectories(file.getParent());
                        byte[] bytes = zip.getInputStream(entry).readAllBytes();
                        // Only values XML is rewritten by fixValues; all other resource files are
                        // written unchanged.
                        if (name.startsWith("res/values") && name.endsWith(".xml")) {
                            bytes = fixValues(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(file, bytes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher matcher = PACKAGE.matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                        if (matcher.find()) packages.add(matcher.group(1));
                    }
                }
            }
            // A -S folder is added only when something was written under it.
            if (hasRes) {
                command.add("-S");
                command.add(res.toString());
            }
        }
        // The app's package already gets its R class from the -M manifest, so only the libraries'
        // packages stay in the colon-joined list.
        packages.remove("com.renbebex");
        command.add("--extra-packages");
        command.add(String.join(":", packages));
        // inheritIO shows aapt's output in the Maven log; a nonzero exit stops the build before
        // the config is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric finds this file on the test classpath and reads the resource apk and
        // manifest paths from it, with com.renbebex as the R package.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_resource_apk=" + target.resolve("renbebex-resources.apk") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=com.renbebex\n");
    }

    private static void deleteTree(Path folder) throws IOException {
        if (!Files.exists(folder)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse path order puts a folder's files before the folder itself, so each folder is
            // empty when it is deleted.
            for (Path file : files.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(file);
        }
    }

    private static Set<String> names(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return new TreeSet<>();
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(path -> path.getFileName().toString()).filter(name -> name.endsWith(".aar"))
                .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /** Debian's aapt reads neither `<id name="x"/>` in values nor the newer android:lStar attribute. */
    private static String fixValues(String xml) {
        // For example, <id name="x"/> becomes <item type="id" name="x"/>. The lStar filter drops
        // the whole line that contains the attribute.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .lines().filter(line -> !line.contains("android:lStar")).collect(Collectors.joining("\n"));
    }

    /** Classes and resources of a jar; of META-INF only Kotlin module files and services (appended). */
    private static void extractJar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            String name = entry.getName();
            // Each jar's module descriptor is skipped, as they would all land on the same path.
            if (entry.isDirectory() || name.endsWith("module-info.class")) continue;
            boolean service = name.startsWith("META-INF/services/");
            // Of META-INF, only .kotlin_module files and service lists are kept; manifests and
            // signature files are dropped.
            if (name.startsWith("META-INF/") && !service && !name.endsWith(".kotlin_module")) continue;
            Path file = out.resolve(name);
            Files.createDirectories(file.getParent());
            if (service) {
                // Several jars can declare the same service. Appending with a newline gathers all
                // their providers in one file rather than keeping only the last jar's.
                Files.write(file, (new String(jar.readAllBytes(), StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                // Copies only the current entry, since the ZipInputStream stops at the entry's
                // end. A later jar's file of the same name replaces an earlier one.
                Files.copy(jar, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
