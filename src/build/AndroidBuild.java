/*
 * Sets up what a Robolectric run of the app needs from its Android libraries. main walks the AAR
 * list once: it unpacks each AAR into target/aars, merges its jars into target/classes, writes a
 * rewritten copy of its res folder into target/aar-res and collects its manifest package. The
 * rewritten folders and packages then feed one aapt run that makes the R sources and
 * resources.ap_. After that, writeTestConfig points Robolectric at those outputs and makeKeyStore
 * adds the key store. Paths such as src/main are relative, so the build has to start in the
 * project root.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build, run with `java src/build/AndroidBuild.java <target> <framework-res.apk> <aars>`:
 * unpacks each AAR, puts its classes (classes.jar and libs/*.jar) into target/classes, rewrites the aapt2-era syntax
 * that Debian's aapt v1 rejects in the AARs' resources, compiles the app's and the libraries' resources into R classes
 * and the resource package Robolectric loads, and writes Robolectric's test_config.properties. It also makes the stub
 * API server's TLS key store (a certificate for localhost) when there is none.
 */
public class AndroidBuild {
    static final String APP_PACKAGE = "com.telrerix.eventsential";

    public static void main(String[] args) throws Exception {
        // Made absolute so the paths handed to aapt and written into test_config.properties do not
        // depend on the directory they are later read from.
        Path target = Paths.get(args[0]).toAbsolutePath();
        String framework = args[1];
        // The third argument is a path list split on File.pathSeparator, so "a.aar:b.aar" on Unix
        // gives two paths. Blank pieces from doubled or trailing separators are dropped. With only
        // two arguments no library is processed; the first two arguments are always required.
        List<Path> aars = args.length > 2 ? Arrays.stream(args[2].split(File.pathSeparator))
                .filter(s -> !s.isBlank()).map(Paths::get).collect(Collectors.toList()) : List.of();
        Path classes = Files.createDirectories(target.resolve("classes"));
        List<String> resDirs = new ArrayList<>();
        // A TreeSet keeps the library packages sorted and without duplicates, so the
        // --extra-packages value comes out the same on every run.
        Set<String> packages = new TreeSet<>();
        for (Path aar : aars) {
            // Strips only a trailing ".aar", so core.aar unpacks into aars/core; two AARs with the
            // same file name share one folder.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = target.resolve("aars").resolve(name);
            // An existing folder is reused as it is, so a rerun does not unpack again, and a
            // changed AAR with an unchanged name is only picked up after target is cleaned.
            if (!Files.exists(dir)) unzip(aar, dir);
            Path classesJar = dir.resolve("classes.jar");
            // Every library's classes land in one folder and later entries overwrite earlier ones
            // of the same name, so the AAR order decides which copy wins.
            if (Files.exists(classesJar)) unzip(classesJar, classes);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> jars = Files.list(libs)) {
                    for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(jar, classes);
                }
            }
            Path res = dir.resolve("res");
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.isDirectory(res) && Files.exists(manifest)) {
                // A regex over the manifest text takes the first package="..." it finds. A library
                // without one still has its resources compiled but gets no R class of its own.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) packages.add(m.group(1));
                // The rewritten copy goes beside the unpacked AAR, not over it, and is rewritten
                // on every run, so edits to rewriteResources take effect without cleaning
                // target/aars.
                Path fixed = target.resolve("aar-res").resolve(name);
                rewriteResources(res, fixed);
                resDirs.add(fixed.toString());
            }
        }
        // The order matters: aapt reads the rewritten folders, and the test config names the
        // resources.ap_ that aapt writes.
        runAapt(target, framework, resDirs, packages);
        writeTestConfig(target);
        makeKeyStore(target);
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Kotlin finds top-level functions through the jars' META-INF/*.kotlin_module
                if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module")) continue;
                // Normalizing folds ".." segments, and the startsWith check then skips any entry
                // that would land outside the target folder. Directory entries were skipped above
                // because createDirectories makes each file's parents.
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads the ZipInputStream only to the end of the current entry, and
                // REPLACE_EXISTING lets jars that share a class path overwrite each other.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies an AAR's res folder, rewriting what aapt v1 can't read. */
    static void rewriteResources(Path res, Path out) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Keeps the path below res, so res/layout/a.xml is written to out/layout/a.xml.
                Path dest = out.resolve(res.relativize(file).toString());
                Files.createDirectories(dest.getParent());
                String folder = file.getParent().getFileName().toString();
                Matcher api = Pattern.compile("-v(\\d+)$").matcher(folder);
                // For example values-v31 and drawable-anydpi-v33 are dropped while values-v21 is
                // kept; a folder without a trailing -vN suffix is always kept.
                if (api.find() && Integer.parseInt(api.group(1)) > 29) continue; // newer than the framework aapt links
                if (!file.toString().endsWith(".xml")) {
                    Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                String xml = Files.readString(file);
                if (folder.startsWith("values")) {
                    // Turns a self-closing <id name="x"/> into <item type="id" name="x"/>; only
                    // that exact shape, with name as the only attribute, matches.
                    xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    // Macros are removed whole, the paired form first; (?s) lets the lazy .*? span
                    // lines and stop at the first </macro>.
                    xml = xml.replaceAll("(?s)<macro [^>]*>.*?</macro>", "").replaceAll("<macro [^>]*/>", "");
                    // Runs before the android: format stripping below, so an attr written as <attr
                    // format=... name=...> is not yet in the shape the dedupe compares.
                    xml = dedupeStyleableAttrs(xml);
                    // aapt v1 takes an android: attr in a styleable only without a format, and no fraction dimens
                    xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                            .replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+)%</dimen>",
                                    "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2%</item>");
                } else {
                    // Every "@id/x" outside values folders becomes "@+id/x", so aapt declares the
                    // id itself when no values file does. Text already written "@+id/" is
                    // untouched because the match needs a quote right before @id.
                    xml = xml.replace("\"@id/", "\"@+id/");
                }
                // attributes newer than the framework aapt links against (API 29)
                xml = xml.replaceAll("\\s(android|app):lStar=\"[^\"]*\"", "")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                // The text is written back even when no rule changed it.
                Files.writeString(dest, xml);
            }
        }
    }

    /** Leaves the first of an attr that one declare-styleable declares twice. */
    static String dedupeStyleableAttrs(String xml) {
        // (?s) with the lazy .*? takes each declare-styleable block up to its own closing tag;
        // text between blocks is copied unchanged by appendTail.
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // A fresh set per block, so the same attr declared in two different styleables is kept
            // in both.
            Set<String> seen = new HashSet<>();
            // An attr matches either self-closing or up to its first </attr>, and only when name
            // is its first attribute.
            Matcher a = Pattern.compile("(?s)<attr name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(m.group());
            StringBuilder block = new StringBuilder();
            while (a.find()) a.appendReplacement(block, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
            // For example, a block holding <attr name="a"/> then <attr name="a" format="color"/>
            // keeps the first; the second was replaced with nothing.
            a.appendTail(block);
            // quoteReplacement stops $ and \ in the resource text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(block.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static void runAapt(Path target, String framework, List<String> resDirs, Set<String> packages) throws Exception {
        Path gen = Files.createDirectories(target.resolve("generated-sources").resolve("r"));
        // -m with -J writes each R.java into folders that follow its package name, and
        // --auto-add-overlay lets the later -S folders add resources the app's own res folder
        // lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        // Library folders follow the app's, in AAR order.
        for (String dir : resDirs) { cmd.add("-S"); cmd.add(dir); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        // The app's package already gets its R from the manifest, so it is removed; this changes
        // the caller's set.
        packages.remove(APP_PACKAGE);
        cmd.addAll(List.of("-I", framework, "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // Joined with colons, e.g. "a.b:c.d", so aapt writes an R class for each library package
        // besides the app's.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        // A nonzero exit stops the build here, before any R source is patched or the test config
        // is written.
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
        // android:lStar is newer than the framework aapt links against, so its styleable index is missing: the
        // libraries' classes read it where the app-level lStar sits
        try (Stream<Path> files = Files.walk(gen)) {
            // Path.endsWith compares whole name elements, so only files named exactly R.java
            // match.
            for (Path r : files.filter(p -> p.endsWith("R.java")).collect(Collectors.toList())) {
                String java = Files.readString(r);
                // group(1) holds "final " when present and group(2) holds the index, so "public
                // static final int ColorStateListItem_lStar = 3;" gains a next line "public static
                // final int ColorStateListItem_android_lStar = 3;".
                Matcher m = Pattern.compile("public static (final )?int ColorStateListItem_lStar\\s*=\\s*(\\d+);").matcher(java);
                // The contains check keeps a rerun from adding the field twice; files without the
                // lStar field are left alone.
                if (m.find() && !java.contains("ColorStateListItem_android_lStar")) {
                    Files.writeString(r, java.replace(m.group(), m.group() + "\n        public static "
                            + (m.group(1) == null ? "" : m.group(1)) + "int ColorStateListItem_android_lStar = " + m.group(2) + ";"));
                }
            }
        }
    }

    static void writeTestConfig(Path target) throws IOException {
        // Placed under test-classes so the test class path finds it as
        // com/android/tools/test_config.properties.
        Path dir = Files.createDirectories(target.resolve("test-classes").resolve("com/android/tools"));
        // The working directory, so the manifest and assets paths are right only when the build
        // runs in the project root; the assets path is written even if that folder is absent.
        Path base = Paths.get("").toAbsolutePath();
        String props = "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n";
        Files.writeString(dir.resolve("test_config.properties"), props);
    }

    static void makeKeyStore(Path target) throws Exception {
        Path store = target.resolve("stub-tls.p12");
        // An existing store is kept, so a certificate is made once per target folder.
        if (Files.exists(store)) return;
        int rc = new ProcessBuilder("keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("keytool failed: " + rc);
    }
}
