/*
 * Every AAR under android/aars/all is read once: its jars are unpacked into classes or
 * test-classes, and, only if the same file name is also in aars/main, its res/ files, R.txt and
 * manifest package are collected. One aapt run then merges src/main/res with the collected
 * resource folders and writes resources.ap_ plus a merged R.txt holding the final ids. Each
 * collected library R.txt is then used only as a list of which merged symbols belong in that
 * package's generated R.java. makeStores runs last and depends on none of the steps before it.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin at generate-sources (argument: Maven's target folder).
 * Unpacks the AARs that maven-dependency-plugin copied out (classes into target/classes, test-only
 * ones into target/test-classes), compiles the app's and the libraries' resources with Debian's
 * aapt, writes each library's R class from its own R.txt with aapt's final ids, and makes the
 * backend stand-in's key store and the trust store that holds its certificate.
 */
public class Prepare {
    /**
     * Passed to aapt with -I, so references to platform resources and attributes resolve against
     * this APK.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    // The committed R classes stay; these packages are never generated again.
    static final Set<String> COMMITTED = Set.of("com.selvenia.melkfori", "androidx.fragment");

    public static void main(String[] args) throws Exception {
        // out is target/android, which holds both the copied AARs under aars/ and everything this
        // step writes; args[0] must be given.
        Path target = Paths.get(args[0]), out = target.resolve("android");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        // An AAR in aars/all whose file name is not also in aars/main is test-only, and only its
        // jars are used.
        Set<String> mainAars = names(out.resolve("aars/main"));
        List<String> resDirs = new ArrayList<>();
        // A TreeMap keeps packages sorted, so R classes are written in a stable order.
        Map<String, Path> rTxtByPackage = new TreeMap<>();
        for (String aar : names(out.resolve("aars/all"))) {
            boolean main = mainAars.contains(aar);
            // names() returns only names ending in .aar, so cutting four characters drops exactly
            // that suffix, e.g. core-1.9.aar becomes core-1.9.
            String lib = aar.substring(0, aar.length() - 4);
            Path resDir = out.resolve("res").resolve(lib), rTxt = out.resolve("rtxt").resolve(lib + ".txt");
            String pkg = null;
            try (ZipFile zip = new ZipFile(out.resolve("aars/all").resolve(aar).toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Jars are unpacked for main and test-only AARs alike; every other entry is
                    // skipped for test-only AARs by the next branch.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), main ? classes : testClasses);
                    } else if (!main) {
                        continue;
                    } else if (n.startsWith("res/")) {
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only values folders (res/values, res/values-fa and so on) get the id
                        // rewrite.
                        if (n.startsWith("res/values")) data = patchIds(data);
                        // Cutting the four characters of res/ places res/layout/x.xml at
                        // res/<lib>/layout/x.xml.
                        write(resDir.resolve(n.substring(4)), data);
                    } else if (n.equals("R.txt")) {
                        write(rTxt, zip.getInputStream(e).readAllBytes());
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The manifest is read as plain text; if no package attribute matches, pkg
                        // stays null and the library gets no R class.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            // Only folders that received at least one res/ entry become -S folders for aapt.
            if (main && Files.isDirectory(resDir)) resDirs.add(resDir.toString());
            // A library needs a package, a non-empty R.txt and a package outside COMMITTED; if two
            // AARs declare the same package, the later one in name order wins.
            if (main && pkg != null && Files.exists(rTxt) && Files.size(rTxt) > 0 && !COMMITTED.contains(pkg)) {
                rTxtByPackage.put(pkg, rTxt);
            }
        }

        // src/main/res is the first -S folder, followed by each library folder in AAR name order;
        // --auto-add-overlay lets those folders add resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
            "-I", FRAMEWORK, "--auto-add-overlay", "-S", "src/main/res"));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        Path scratch = out.resolve("scratch");
        Files.createDirectories(scratch);
        // -m with -J makes aapt write its R.java files under scratch; --output-text-symbols puts
        // the merged R.txt in out, which the next loop reads.
        cmd.addAll(List.of("-F", out.resolve("resources.ap_").toString(), "--output-text-symbols", out.toString(),
            "-m", "-J", scratch.toString()));
        run(cmd);

        // aapt's R.txt holds every merged symbol with its final id, styleables sorted as they must be.
        Map<String, String> finals = new HashMap<>();
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            // Lines have the form type, class, name, value, e.g. int id toolbar 0x7f0a0001; the
            // limit of 4 keeps an int[] value such as { 0x1, 0x2 } whole despite its spaces, and
            // the first three fields form the key.
            String[] p = line.split(" ", 4);
            if (p.length == 4) finals.put(p[0] + " " + p[1] + " " + p[2], p[3]);
        }
        Path gen = target.resolve("generated-sources/r");
        for (Map.Entry<String, Path> lib : rTxtByPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(lib.getValue())) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                // Symbols that the library lists but the merged table lacks are dropped, not given
                // the library's own id.
                String value = finals.get(p[0] + " " + p[1] + " " + p[2]);
                if (value == null) continue;
                // Braces are stripped and added back, so the value is always written as a Java
                // array initializer, e.g. { 0x1, 0x2 } stays { 0x1, 0x2 }.
                String javaValue = p[0].equals("int[]") ? "{ " + value.replaceAll("[{}]", "").trim() + " }" : value;
                // Fields are grouped by resource class (p[1]); the TreeMap writes the nested
                // classes sorted, e.g. attr before id.
                types.computeIfAbsent(p[1], t -> new StringBuilder())
                    .append("        public static ").append(p[0]).append(' ').append(p[2]).append(" = ")
                    .append(javaValue).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            types.forEach((type, body) -> src.append("    public static final class ").append(type).append(" {\n")
                .append(body).append("    }\n"));
            src.append("}\n");
            // Package dots become folders, so a.b.c is written to
            // generated-sources/r/a/b/c/R.java.
            write(gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java"), src.toString().getBytes(StandardCharsets.UTF_8));
        }

        makeStores(out);
    }

    /** The stand-in's key pair for the backend's host names, and a trust store holding only its certificate. */
    static void makeStores(Path out) throws Exception {
        Path keys = out.resolve("standin.p12"), trust = out.resolve("truststore.p12"), cert = out.resolve("standin.crt");
        // An existing trust store means all three steps already ran, so later builds keep the same
        // key; otherwise any old key store is deleted so -genkeypair does not meet an existing
        // alias.
        if (Files.exists(trust)) return;
        Files.deleteIfExists(keys);
        run(List.of("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=api.app.example", "-ext", "SAN=dns:api.app.example,dns:api.realestate-app.example",
            "-validity", "3650", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit"));
        // The certificate is exported in PEM form (-rfc) and imported into a new PKCS12 store;
        // -noprompt adds it without asking.
        run(List.of("keytool", "-exportcert", "-rfc", "-alias", "standin", "-keystore", keys.toString(),
            "-storepass", "changeit", "-file", cert.toString()));
        run(List.of("keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(),
            "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", "changeit"));
    }

    /** aapt1 rejects the short form {@code <id name="x"/>} that some libraries write in values.xml. */
    static byte[] patchIds(byte[] data) {
        // Plain text replacement over the whole file: <id name="x"/> becomes <item type="id"
        // name="x"/>, and any </id> becomes </item>.
        String s = new String(data, StandardCharsets.UTF_8);
        return s.replace("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>").getBytes(StandardCharsets.UTF_8);
    }

    static Set<String> names(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Returns sorted file names ending in .aar; Files.list throws if the folder does not
            // exist.
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // META-INF entries are skipped, so no jar's manifest or signature files land in the
            // shared class folder; a class with the same name in a later jar overwrites the
            // earlier one.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            write(dest.resolve(e.getName()), jar.readAllBytes());
        }
    }

    static void write(Path file, byte[] data) throws IOException {
        // Parent folders are created first, so callers can pass nested paths directly; existing
        // files are overwritten.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The tool's output goes to the build console through inheritIO; a non-zero exit becomes
        // an exception naming only the first two words, e.g. failed: keytool -genkeypair.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }
}
