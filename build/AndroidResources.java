/*
 * Unpacks each AAR under aars/main into the classes folder, and each AAR under aars/test whose
 * file name is not also in main into test-classes. For every main AAR it keeps a non-empty res
 * folder and, when its R.txt is non-empty, the package from its manifest. If the app manifest
 * exists, one aapt package run links the app's res, those library res folders and any assets into
 * R sources and resources.ap_. The properties file naming both is written only after aapt exits
 * with 0. unpack skips work already marked as done, and unzip drops entries that would land
 * outside their target.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin): unpacks every AAR that Maven copied to target/aars, merges its
 * classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes), collects its
 * res/ and links the app's and the libraries' resources with Debian's aapt into R sources and the resources
 * apk that Robolectric reads (target/test-classes/com/android/tools/test_config.properties).
 * Arguments: project folder, build folder, aapt, framework-res.apk.
 */
public class AndroidResources {

    /**
     * Only the first package attribute in a library manifest is used, since main calls find once.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Group 1 matches the self-closing form and group 2 the empty-element form, so exactly one
     * group is set per match; the replacement in unpack relies on that.
     */
    private static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>|<id name=\"([^\"]+)\"\\s*>\\s*</id>");

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path build = Path.of(args[1]);
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Path classes = build.resolve("classes");
        Path testClasses = build.resolve("test-classes");
        Path unpacked = build.resolve("aars/unpacked");

        List<Path> resDirs = new ArrayList<>();
        // A sorted set makes the --extra-packages list the same on every run and lists a package
        // shared by two libraries once.
        Set<String> packages = new TreeSet<>();
        // Main AARs must be processed first so this set is filled before the test loop checks it.
        Set<String> mainNames = new TreeSet<>();
        for (Path aar : list(build.resolve("aars/main"))) {
            mainNames.add(aar.getFileName().toString());
            Path dir = unpack(aar, unpacked, classes);
            Path res = dir.resolve("res");
            // Only non-empty res folders become -S arguments.
            if (Files.isDirectory(res) && !list(res).isEmpty()) {
                resDirs.add(res);
            }
            Path rTxt = dir.resolve("R.txt");
            // A non-empty R.txt means the library declares resources, so aapt must also generate
            // an R class under its package.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        for (Path aar : list(build.resolve("aars/test"))) {
            if (!mainNames.contains(aar.getFileName().toString())) {
                unpack(aar, unpacked, testClasses);
            }
        }
        // The return comes after both unpack loops, so the jars are still merged into the class
        // folders when the app has no manifest.
        if (!Files.exists(manifest)) {
            System.out.println("AndroidResources: no " + manifest + ", resources not linked");
            return;
        }

        Path rSources = build.resolve("generated-sources/r");
        Files.createDirectories(rSources);
        Path apk = build.resolve("resources.ap_");
        // -f overwrites an existing apk, -m writes R sources into package folders under -J, and
        // --auto-add-overlay lets library res folders add resources that the app's res lacks.
        List<String> command = new ArrayList<>(List.of(args[2], "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", args[3], "-S", project.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            command.add("-S");
            command.add(res.toString());
        }
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            command.add("-A");
            command.add(assets.toString());
        }
        command.addAll(List.of("-J", rSources.toString(), "-F", apk.toString()));
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            // The packages are joined with colons, for example "a.b" and "c.d" give "a.b:c.d".
            command.add(String.join(":", packages));
        }
        // inheritIO sends aapt's output to the build log; a non-zero exit stops the build and
        // shows the full command.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths let the reader resolve the apk and manifest whatever its working
        // directory is.
        Files.writeString(config, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_custom_package=dh.health.digital.hospital\n");
    }

    /**
     * Returns the entries sorted so unpacking and merging happen in a fixed order, and an empty
     * list when the folder is absent.
     */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().toList();
        }
    }

    /** Unzips an AAR once, merges its jars into the class folder and rewrites what aapt 1 can't read. */
    private static Path unpack(Path aar, Path unpacked, Path classes) throws IOException {
        // For example "lib-1.0.aar" unpacks into unpacked/lib-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = unpacked.resolve(name);
        // The marker is named after the target folder, ".merged-classes" or
        // ".merged-test-classes", so one AAR is tracked separately per target; a deleted target
        // folder forces the work again.
        Path merged = dir.resolve(".merged-" + classes.getFileName());
        if (Files.exists(merged) && Files.isDirectory(classes)) {
            return dir;
        }
        unzip(Files.newInputStream(aar), dir);
        Files.createDirectories(classes);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        // The libs jars come after classes.jar and unzip replaces existing files, so a libs entry
        // with the same path as one in classes.jar wins.
        jars.addAll(list(dir.resolve("libs")));
        for (Path jar : jars) {
            unzip(Files.newInputStream(jar), classes);
        }
        Path values = dir.resolve("res");
        if (Files.isDirectory(values)) {
            try (Stream<Path> files = Files.walk(values)) {
                // Keeps XML files whose folder starts with "values", such as values or values-v21.
                for (Path xml : files.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                        && p.toString().endsWith(".xml")).toList()) {
                    String text = Files.readString(xml, StandardCharsets.UTF_8);
                    Matcher m = ID_TAG.matcher(text);
                    // Files without an id tag are left unwritten.
                    if (m.find()) {
                        String fixed = ID_TAG.matcher(text).replaceAll(r -> "<item type=\"id\" name=\""
                                + (r.group(1) != null ? r.group(1) : r.group(2)) + "\"/>");
                        Files.writeString(xml, fixed, StandardCharsets.UTF_8);
                    }
                }
            }
        }
        // The marker is created only after all steps succeed, so a failure partway leaves no
        // marker and the next run redoes the AAR.
        Files.createFile(merged);
        return dir;
    }

    private static void unzip(InputStream in, Path target) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Normalizing first means a name such as "../x" resolves outside the target and is
                // skipped.
                Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are created here because archives need not list directory
                    // entries before their files.
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
