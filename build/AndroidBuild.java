/*
 * Turns a project folder and two class-path lists into what Robolectric needs to test the app.
 * Runtime AARs are unpacked into classes, and test-only AARs into test-classes. Each runtime AAR's
 * manifest is merged into the app's, and its res entries are copied to a numbered overlay folder.
 * One aapt run then links the app's resources and the overlays against a generated lStar package
 * and the given framework-res.apk. The aapt R.java for the app is checked against the checked-in
 * one and deleted. The merged manifest and resource APK paths are written to the properties file,
 * and a localhost keystore is created if none exists.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by Maven in generate-sources: puts the AARs' classes on the class paths, links the
 * app's and the AARs' resources with Debian's aapt, merges the manifests, checks that aapt's ids
 * equal R.java's and writes Robolectric's test_config.properties.
 * Arguments: project folder, runtime AAR list file, test AAR list file, framework-res.apk.
 */
public class AndroidBuild {
    /**
     * Namespace URIs passed to getAttributeNS and compared with getNamespaceURI when matching and
     * stripping manifest attributes.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";
    /**
     * Package of the app. It names the R.java path, it is removed from the extra packages, and it
     * replaces ${applicationId} in the merged manifest.
     */
    static final String APP = "com.raldezo.ai";
    /**
     * Set once at the start of main; lStar and every output path depend on target being assigned
     * first.
     */
    static Path base, target;

    public static void main(String[] a) throws Exception {
        base = Paths.get(a[0]).toAbsolutePath(); target = base.resolve("target");
        // A copy is taken so that removeAll can drop every AAR that is also on the runtime list;
        // shared AARs are then unpacked only into classes.
        List<String> runtime = aars(a[1]), test = new ArrayList<>(aars(a[2]));
        test.removeAll(runtime);
        // Only test-scope AARs reach test-classes.
        for (String aar : test) unpackClasses(aar, target.resolve("test-classes"));
        // The app's own manifest is the merge target, so its elements come first and library
        // elements are added after them.
        Document manifest = parse(base.resolve("src/main/AndroidManifest.xml").toFile());
        // -M names the merged manifest, which does not exist yet. It is written below, before run
        // starts aapt. --auto-add-overlay lets the AAR folders add resources that the app's res
        // lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", target.resolve("AndroidManifest.xml").toString(), "-S", base.resolve("src/main/res").toString()));
        // Sorted and de-duplicated, so --extra-packages gets each package once in a stable order.
        Set<String> packages = new TreeSet<>();
        Path resRoot = target.resolve("aar-res");
        // Counts every runtime AAR, including those with no res entries, so folder names follow
        // list order (0, 1, 2…).
        int n = 0;
        for (String aar : runtime) {
            unpackClasses(aar, target.resolve("classes"));
            try (ZipFile z = new ZipFile(aar)) {
                Document m = parse(z.getInputStream(z.getEntry("AndroidManifest.xml")));
                merge(manifest.getDocumentElement(), m.getDocumentElement(), manifest);
                ZipEntry rtxt = z.getEntry("R.txt");
                // Only an AAR whose R.txt is present and non-empty gets its package added, so aapt
                // writes an R class for it under -J.
                if (rtxt != null && rtxt.getSize() != 0) packages.add(m.getDocumentElement().getAttribute("package"));
                Path res = resRoot.resolve(String.valueOf(n++));
                boolean any = false;
                for (ZipEntry e : Collections.list(z.entries())) {
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    // Drops the leading "res/": res/layout/x.xml from the first AAR lands at
                    // aar-res/0/layout/x.xml.
                    Path out = res.resolve(e.getName().substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] bytes = z.getInputStream(e).readAllBytes();
                    // Matches every values folder, qualified ones such as values-ar included. Each
                    // <id name=…> element becomes <item type="id" name=…> and each </id> becomes
                    // </item>.
                    if (e.getName().startsWith("res/values"))
                        bytes = new String(bytes, StandardCharsets.UTF_8).replaceAll("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>").getBytes(StandardCharsets.UTF_8);
                    Files.write(out, bytes);
                    any = true;
                }
                // An AAR with no res files adds no -S, so aapt is never handed an empty folder.
                if (any) { cmd.add("-S"); cmd.add(res.toString()); }
            }
        }
        // The app's own R class comes from the manifest package, so listing it again as an extra
        // package is avoided.
        packages.remove(APP);
        // The placeholder is replaced in the serialized text, so it is replaced wherever a library
        // used it, attribute or text.
        String merged = serialize(manifest).replace("${applicationId}", APP);
        Files.writeString(target.resolve("AndroidManifest.xml"), merged);
        Path gen = Files.createDirectories(target.resolve("generated-sources/aapt")), apk = target.resolve("resources.apk");
        // Both -I packages are included, the lStar one first. -J receives the R.java files and -F
        // the linked resource APK that Robolectric loads.
        cmd.addAll(List.of("-I", lStar().toString(), "-I", a[3], "--extra-packages", String.join(":", packages),
                "-J", gen.toString(), "-F", apk.toString()));
        run(cmd);
        // With -m, aapt writes R.java under package folders, e.g. com/raldezo/ai/R.java.
        Path aaptR = gen.resolve(APP.replace('.', '/') + "/R.java");
        checkIds(Files.readString(aaptR), Files.readString(base.resolve("src/main/java/" + APP.replace('.', '/') + "/R.java")));
        // Deleted after the check, so only the extra-package R classes stay in the generated
        // folder.
        Files.delete(aaptR);
        // Robolectric looks up com/android/tools/test_config.properties on the test class path, so
        // the file goes under test-classes.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + target.resolve("AndroidManifest.xml") + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + APP + "\n");
        Path store = target.resolve("localhost.p12");
        // Created only when absent, so repeated builds keep the same key pair. keytool is taken
        // from the running JDK's java.home.
        if (!Files.exists(store))
            run(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "localhost",
                    "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit"));
    }

    /**
     * Reads the whole list file and trims the trailing newline. It splits on the platform path
     * separator and keeps only entries ending in .aar; an empty file yields an empty list.
     */
    static List<String> aars(String listFile) throws IOException {
        String s = Files.readString(Paths.get(listFile)).trim();
        List<String> out = new ArrayList<>();
        for (String p : s.split(File.pathSeparator)) if (p.endsWith(".aar")) out.add(p);
        return out;
    }

    /** Unzips an AAR's classes.jar and libs/*.jar into a class folder. */
    static void unpackClasses(String aar, Path into) throws IOException {
        // Each inner jar is read as a stream from inside the AAR, without first being written to
        // disk.
        try (ZipFile z = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String name = e.getName();
                // Passes only classes.jar and jars directly or deeper under libs/.
                if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
                try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
                    for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                        // Jar manifests are skipped, so several jars do not collide on
                        // META-INF/MANIFEST.MF.
                        if (c.isDirectory() || c.getName().startsWith("META-INF/MANIFEST")) continue;
                        Path out = into.resolve(c.getName());
                        Files.createDirectories(out.getParent());
                        // Copies only the current entry, because ZipInputStream signals end at the
                        // entry boundary. REPLACE_EXISTING lets a later jar or AAR overwrite a
                        // class of the same name.
                        Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** A resource package named android declaring attr lStar (API 31), which API 29's framework-res lacks. */
    static Path lStar() throws Exception {
        // Built under target/lstar and rebuilt on every call.
        Path dir = target.resolve("lstar"), values = dir.resolve("res/values"), apk = target.resolve("lstar.apk");
        Files.createDirectories(values);
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"" + ANDROID + "\" package=\"android\"/>");
        // The public declaration fixes the attribute's id, so references to it link to that exact
        // value.
        Files.writeString(values.resolve("attrs.xml"), "<resources><attr name=\"lStar\" format=\"float\"/>"
                + "<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/></resources>");
        // -x gives the package the framework package id instead of the app's.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(),
                "-F", apk.toString()));
        return apk;
    }

    /** Adds the library's elements to the app's by tag and android:name, the app's first; tools:* attributes dropped. */
    static void merge(Element into, Element from, Document doc) {
        // Walks only the library element's direct children; text, comments and attributes of the
        // matched element itself are not copied.
        for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            // uses-sdk is never taken from a library, and an element marked tools:node="remove" is
            // skipped along with its subtree.
            if (e.getTagName().equals("uses-sdk") || "remove".equals(e.getAttributeNS(TOOLS, "node"))) continue;
            Element same = null;
            // getAttributeNS returns "" when the attribute is absent, so unnamed tags such as
            // application match the first app element of the same tag.
            for (Node m = into.getFirstChild(); m != null && same == null; m = m.getNextSibling())
                if (m instanceof Element && ((Element) m).getTagName().equals(e.getTagName())
                        && ((Element) m).getAttributeNS(ANDROID, "name").equals(e.getAttributeNS(ANDROID, "name"))) same = (Element) m;
            // On a match the children are merged recursively, so a library activity is added
            // inside the app's application rather than beside it.
            if (same != null) { merge(same, e, doc); continue; }
            // An unmatched element is deep-copied into the app document, because nodes from
            // another Document cannot be appended directly.
            Element copy = (Element) doc.importNode(e, true);
            dropTools(copy);
            into.appendChild(copy);
        }
    }

    static void dropTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // Goes backwards because the attribute map is live and removing shifts the later indices.
        for (int i = attrs.getLength() - 1; i >= 0; i--)
            if (TOOLS.equals(attrs.item(i).getNamespaceURI())) e.removeAttributeNode((Attr) attrs.item(i));
        // Recurses, so tools attributes are stripped from the whole copied subtree.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) dropTools((Element) n);
    }

    /** Fails the build when an id that aapt assigned differs from the one R.java holds. */
    static void checkIds(String aapt, String handWritten) {
        // Only names present in both files are compared. A name missing from either side is not an
        // error.
        Map<String, Long> given = ids(handWritten), linked = ids(aapt);
        for (Map.Entry<String, Long> e : given.entrySet()) {
            Long id = linked.get(e.getKey());
            // For example, if R.java holds id.btnMe = 10 and aapt assigns 11, the build stops and
            // reports both values.
            if (id != null && !id.equals(e.getValue()))
                throw new IllegalStateException("R." + e.getKey() + " is " + e.getValue() + " in R.java but aapt gave " + id);
        }
    }

    static Map<String, Long> ids(String r) {
        Map<String, Long> out = new HashMap<>();
        String type = "";
        // The first alternative records the current nested class name, for example id or layout.
        // The second captures one int constant, with spaces around = allowed, in hex or decimal.
        Matcher m = Pattern.compile("class (\\w+)|int (\\w+) ?= ?(0x[0-9a-fA-F]+|\\d+);").matcher(r);
        while (m.find()) {
            // Keys take the form type.name, e.g. layout.activity_main. int[] declarations do not
            // match, so styleable arrays are ignored; Long.decode reads both 0x and decimal forms.
            if (m.group(1) != null) type = m.group(1);
            else out.put(type + "." + m.group(2), Long.decode(m.group(3)));
        }
        return out;
    }

    static void run(List<String> cmd) throws Exception {
        // stderr is merged into stdout so one reader drains all output before waitFor, and the
        // child cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // aapt warns once per lookup that lStar's index lies past API 29's attr table; the link is right.
        new BufferedReader(new InputStreamReader(p.getInputStream())).lines().filter(l -> !l.contains("ResourceType W")).forEach(System.out::println);
        // Any non-zero exit aborts the build, with the whole command in the message.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static Document parse(Object in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required, or getAttributeNS and getNamespaceURI in merge and
        // dropTools would not see the android and tools namespaces.
        f.setNamespaceAware(true);
        // Accepts only a File or an InputStream; any other type fails the cast.
        return in instanceof File ? f.newDocumentBuilder().parse((File) in) : f.newDocumentBuilder().parse((InputStream) in);
    }

    static String serialize(Document d) throws Exception {
        StringWriter w = new StringWriter();
        // A default Transformer copies the DOM unchanged to text.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(w));
        return w.toString();
    }
}
