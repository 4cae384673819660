/*
 * The Android part of the Maven build, run by exec-maven-plugin in generate-sources:
 * unpacks the AARs' classes onto the classpath, compiles the app's and the libraries' resources
 * with Debian's aapt (after rewriting what aapt 1 cannot read), writes the R classes, runs aidl
 * and writes Robolectric's test_config.properties. Skipped when no input changed.
 *
 * Usage: java build/AndroidBuild.java <project dir>
 */

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidBuild {
    /**
     * Passed to aapt with -I, so android: attributes and framework resources resolve against this
     * absolute, fixed path.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * addNavigationClass edits the R.java under this package's folder, the library R loop skips
     * it, and the test config names it.
     */
    static final String APP_PACKAGE = "com.beldanix.coolip";
    // R classes written in the sources instead of generated (no R class is made for these).
    static final Set<String> OWN_R = Set.of("androidx.cardview");
    // Libraries whose resources win over the others' (aapt takes the first -S).
    static final List<String> FIRST = List.of("material", "appcompat", "constraintlayout");

    /**
     * Set at the start of main and read by the helpers: base is the project dir, target its build
     * output, work the scratch folder for unpacked and rewritten resources; main must set them
     * before any helper runs.
     */
    static Path base, target, work;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        work = target.resolve("android");
        Path stamp = work.resolve("stamp");
        String digest = digest();
        // Skips only if the stamp holds the same digest and unpacked androidx classes are still
        // under target/classes, so wiping the classes alone forces a rerun even when no input
        // changed.
        if (Files.exists(stamp) && Files.readString(stamp).equals(digest)
                && Files.exists(target.resolve("classes/androidx"))) {
            System.out.println("Android resources up to date");
            return;
        }
        // Clearing work also removes the old stamp, which is written again only as the last step,
        // so a run that throws partway leaves no stamp and the next build redoes everything.
        deleteTree(work);
        Files.createDirectories(work);

        // Maps each AAR's base name to the package read from its manifest, sorted by name; an AAR
        // whose manifest has no package attribute never enters it and so gets neither a -S entry
        // nor an R class.
        Map<String, String> packages = new TreeMap<>();
        Set<String> mainAars = new HashSet<>();
        for (Path aar : list(target.resolve("aar/main"), ".aar")) {
            String name = stripExt(aar);
            mainAars.add(name);
            // Main AARs put classes in target/classes and resources in work/res/<name>; that same
            // name later keys the R.txt copy and the -S order.
            String pkg = unpackAar(aar, target.resolve("classes"), work.resolve("res/" + name));
            if (pkg != null) packages.put(name, pkg);
        }
        // Test-only AARs add classes to test-classes but no resources; an AAR also listed under
        // main is skipped, so its classes are unpacked once.
        for (Path aar : list(target.resolve("aar/test"), ".aar")) {
            if (!mainAars.contains(stripExt(aar)))
                unpackAar(aar, target.resolve("test-classes"), null);
        }

        Path appRes = work.resolve("res/app");
        // Working on a copy lets rewrite edit the app's resources without touching src/main/res;
        // the copy goes first in resDirs, so with aapt taking the first -S the app's resources
        // win.
        copyTree(base.resolve("src/main/res"), appRes);
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(appRes);
        List<String> libs = new ArrayList<>(packages.keySet());
        // Orders by rank, then by name: material-x (rank 0) before appcompat-x (1) before any
        // other such as core-x (3). This order decides both which -S wins and which library's attr
        // definitions rewrite keeps.
        libs.sort(Comparator.comparingInt((String n) -> rank(n)).thenComparing(n -> n));
        for (String lib : libs)
            if (Files.isDirectory(work.resolve("res/" + lib))) resDirs.add(work.resolve("res/" + lib));
        // rewrite edits these folders in place and must finish before aapt reads them.
        rewrite(resDirs);

        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = work.resolve("resources.ap_");
        // -m with -J writes R.java into package folders under gen, -F writes the packaged
        // resources, and --output-text-symbols leaves R.txt in work for readSymbols.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-J", gen.toString(), "-F", apk.toString(),
                "--output-text-symbols", work.toString()));
        for (Path d : resDirs) {
            cmd.add("-S");
            cmd.add(d.toString());
        }
        run(cmd);

        // symbols holds every id aapt assigned; the app R gets a navigation class for the graphs
        // rewrite moved to xml/, and each library R takes its ids from here.
        Map<String, String> symbols = readSymbols(work.resolve("R.txt"));
        addNavigationClass(gen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"), symbols);
        // done starts with the app package and the hand-written R packages; done.add returns false
        // for a package already written, so when two AARs share a package only the first in rank
        // order writes its R.
        Set<String> done = new HashSet<>(Set.of(APP_PACKAGE));
        done.addAll(OWN_R);
        for (String lib : libs) {
            String pkg = packages.get(lib);
            Path rtxt = work.resolve("rtxt/" + lib + ".txt");
            if (done.add(pkg) && Files.exists(rtxt)) writeLibraryR(pkg, rtxt, symbols, gen);
        }

        Path aidlOut = target.resolve("generated-sources/aidl");
        deleteTree(aidlOut);
        Files.createDirectories(aidlOut);
        Path aidlSrc = base.resolve("src/main/aidl");
        // Compiles every .aidl under src/main/aidl, with that folder as import root, into
        // generated-sources/aidl; the sorted list keeps the command the same from run to run.
        List<String> aidl = new ArrayList<>(List.of("aidl", "--lang=java", "-I" + aidlSrc, "-o", aidlOut.toString()));
        try (Stream<Path> s = Files.walk(aidlSrc)) {
            s.filter(p -> p.toString().endsWith(".aidl")).sorted().forEach(p -> aidl.add(p.toString()));
        }
        run(aidl);

        // Created empty so the assets path given to Robolectric exists.
        Path assets = work.resolve("assets");
        Files.createDirectories(assets);
        // Robolectric reads this file from the test resources; it points at the source manifest,
        // the rewritten app resources and the aapt-built package.
        Path config = target.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", base.resolve("src/main/AndroidManifest.xml").toString());
        p.setProperty("android_merged_resources", appRes.toString());
        p.setProperty("android_merged_assets", assets.toString());
        p.setProperty("android_resource_apk", apk.toString());
        p.setProperty("android_custom_package", APP_PACKAGE);
        try (Writer w = Files.newBufferedWriter(config)) {
            p.store(w, null);
        }
        Files.writeString(stamp, digest);
    }

    /**
     * Returns the index of the first FIRST entry that, followed by a dash, begins lib, else
     * FIRST.size(); so appcompat-resources-x also ranks 1 and core-x ranks 3.
     */
    static int rank(String lib) {
        for (int i = 0; i < FIRST.size(); i++)
            if (lib.startsWith(FIRST.get(i) + "-")) return i;
        return FIRST.size();
    }

    // ---- inputs -------------------------------------------------------------------------------

    static String digest() throws Exception {
        // Hashes the relative path and bytes of every file under the inputs, walked in sorted
        // order so the same tree always gives the same hex digest; editing, renaming, adding or
        // removing a file changes it, missing inputs are skipped, and this script is itself an
        // input.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (String dir : List.of("src/main/res", "src/main/aidl", "src/main/AndroidManifest.xml",
                "build/AndroidBuild.java", "target/aar")) {
            Path d = base.resolve(dir);
            if (!Files.exists(d)) continue;
            try (Stream<Path> s = Files.walk(d)) {
                for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    md.update(base.relativize(f).toString().getBytes(StandardCharsets.UTF_8));
                    md.update(Files.readAllBytes(f));
                }
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * Entries directly in dir whose path ends with ext, sorted; an empty ext lists every entry,
     * folders included, and a missing dir gives an empty list.
     */
    static List<Path> list(Path dir, String ext) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(ext)).sorted().collect(Collectors.toList());
        }
    }

    static String stripExt(Path p) {
        String n = p.getFileName().toString();
        // Drops the text from the last dot on, so foo.bar.aar gives foo.bar; callers only pass
        // names that end in an extension.
        return n.substring(0, n.lastIndexOf('.'));
    }

    // ---- AARs ---------------------------------------------------------------------------------

    /** Unpacks classes.jar and libs/*.jar into classes, res/ into res; returns the package. */
    static String unpackAar(Path aar, Path classes, Path res) throws IOException {
        // Stays null when no manifest entry has a package attribute.
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Every jar in every AAR unpacks into the same classes folder and replaces files
                // already there, so of two AARs holding one class the later in sorted order wins.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unpackJar(in, classes);
                    }
                } else if (res != null && n.startsWith("res/")) {
                    // Strips the leading res/ (four characters), so res/values/values.xml lands in
                    // <res>/values/values.xml.
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (res != null && n.equals("R.txt")) {
                    // Named after the res folder, which is the AAR's base name, so main finds it
                    // as rtxt/<lib>.txt.
                    Path out = work.resolve("rtxt/" + res.getFileName() + ".txt");
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (n.equals("AndroidManifest.xml")) {
                    try (InputStream in = zip.getInputStream(e)) {
                        // Takes the first package="..." found in the raw manifest text.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
        }
        return pkg;
    }

    static void unpackJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // Manifests, signature files and module descriptors describe a single jar; since all
            // jars merge into one folder they are left out rather than overwriting each other.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            // The ZipInputStream ends at the current entry's end, so each copy writes exactly one
            // file.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---- what aapt 1 cannot read --------------------------------------------------------------

    static void rewrite(List<Path> resDirs) throws Exception {
        // Folders for API 30 and up, and navigation graphs compiled as plain XML.
        for (Path res : resDirs) {
            // Lists every child of the res folder: folders with an API qualifier of 30 or more are
            // dropped (values-v31 goes, drawable-v24 stays), and navigation folders become xml
            // folders with the same qualifiers.
            for (Path d : list(res, "")) {
                String name = d.getFileName().toString();
                Matcher v = Pattern.compile("-v(\\d+)").matcher(name);
                if (v.find() && Integer.parseInt(v.group(1)) >= 30) deleteTree(d);
                else if (name.startsWith("navigation")) {
                    copyTree(d, res.resolve(name.replaceFirst("navigation", "xml")));
                    deleteTree(d);
                }
            }
        }
        // Macros (all ?attr/...) and declare-styleables defined by several libraries.
        Map<String, String> macros = new HashMap<>();
        // Styleable name to the attr names all libraries declare in it, in first-seen order; like
        // the macros, it is filled from every res dir before any file changes.
        Map<String, LinkedHashSet<String>> styleables = new HashMap<>();
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        Pattern styleable = Pattern.compile("<declare-styleable name=\"([^\"]+)\">(.*?)</declare-styleable>", Pattern.DOTALL);
        // Group 1 is the attribute list; group 3 is set only for the <attr ...>...</attr> form,
        // whose body holds enum or flag items.
        Pattern attr = Pattern.compile("<attr\\b([^>]*?)(/>|>(.*?)</attr>)", Pattern.DOTALL);
        for (Path f : xmlFiles(resDirs)) {
            if (!isValues(f)) continue;
            // The rename applies only to the scanned text, so styleable attr names match the
            // android_lStar definition the second pass writes.
            String s = Files.readString(f).replace("\"android:lStar\"", "\"android_lStar\"");
            // Keeps the trimmed body, so a macro m whose body is ?attr/x maps m to ?attr/x; a
            // later definition of the same macro replaces an earlier one.
            for (Matcher m = macro.matcher(s); m.find(); ) macros.put(m.group(1), m.group(2).trim());
            for (Matcher m = styleable.matcher(s); m.find(); ) {
                LinkedHashSet<String> attrs = styleables.computeIfAbsent(m.group(1), k -> new LinkedHashSet<>());
                for (Matcher a = attr.matcher(m.group(2)); a.find(); ) attrs.add(attrName(a.group()));
            }
        }
        // Attrs fully defined in an earlier res dir; a dir's own definitions are added only after
        // it is done, so repeats within one dir are left alone.
        Set<String> defined = new HashSet<>();
        for (Path res : resDirs) {
            Set<String> definedHere = new HashSet<>();
            for (Path f : xmlFiles(List.of(res))) {
                // o keeps the original so the file is written only when something changed.
                String s = Files.readString(f), o = s;
                // Every @macro/name, in values and other files alike, becomes its ?attr/... value.
                s = Pattern.compile("@macro/(\\w+)").matcher(s)
                        .replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
                if (isValues(f)) {
                    // Drops the macro definitions once their uses have been inlined.
                    s = macro.matcher(s).replaceAll("");
                    // An id element becomes an id item, and a dimen whose value ends in %, such as
                    // 50%, becomes a fraction item.
                    s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    s = s.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>",
                            "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                    s = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                    // Each declare-styleable gets the union of the attrs all libraries give it.
                    StringBuffer sb = new StringBuffer();
                    Matcher m = styleable.matcher(s);
                    while (m.find()) {
                        Set<String> own = new HashSet<>();
                        for (Matcher a = attr.matcher(m.group(2)); a.find(); ) own.add(attrName(a.group()));
                        StringBuilder extra = new StringBuilder();
                        // Appends references for union members this declaration lacks: if one
                        // library gives X the attrs a and b and another gives it b and c, the
                        // first gets c appended and the second gets a.
                        for (String a : styleables.get(m.group(1)))
                            if (own.add(a)) extra.append("\n        <attr name=\"").append(a).append("\"/>");
                        m.appendReplacement(sb, Matcher.quoteReplacement("<declare-styleable name=\""
                                + m.group(1) + "\">" + m.group(2) + extra + "</declare-styleable>"));
                    }
                    m.appendTail(sb);
                    s = sb.toString();
                    // Framework attrs take no format; an attr defined by an earlier library is
                    // only referenced (in a declare-styleable) or dropped (at the top level).
                    List<int[]> inStyleable = new ArrayList<>();
                    for (Matcher st = styleable.matcher(s); st.find(); ) inStyleable.add(new int[]{st.start(), st.end()});
                    sb = new StringBuffer();
                    m = attr.matcher(s);
                    while (m.find()) {
                        String name = attrName(m.group()), out = m.group();
                        // full means the attr defines something, a format or a body, rather than
                        // only naming an attr.
                        boolean full = m.group(1).contains("format=") || m.group(3) != null;
                        int at = m.start();
                        // An attr is nested when its start falls strictly inside one of the
                        // styleable spans.
                        boolean nested = inStyleable.stream().anyMatch(r -> r[0] < at && at < r[1]);
                        if (name.startsWith("android:")) out = out.replaceAll("\\s+format=\"[^\"]*\"", "");
                        else if (full && defined.contains(name)) out = nested ? "<attr name=\"" + name + "\"/>" : "";
                        else if (full) definedHere.add(name);
                        m.appendReplacement(sb, Matcher.quoteReplacement(out));
                    }
                    m.appendTail(sb);
                    s = sb.toString();
                } else {
                    // In other files, @id/ references become @+id/ so an id that is only
                    // referenced still gets created, references to navigation graphs follow their
                    // move to xml, and any android:lStar attribute is dropped.
                    s = s.replace("\"@id/", "\"@+id/").replace("@navigation/", "@xml/");
                    s = s.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
                }
                if (!s.equals(o)) Files.writeString(f, s);
                // Runs after the write, since extractInline parses the file from disk.
                if (s.contains("<aapt:attr")) extractInline(f);
            }
            defined.addAll(definedHere);
        }
    }

    static String attrName(String attr) {
        Matcher m = Pattern.compile("name=\"([^\"]+)\"").matcher(attr);
        // Falls back to the whole text when there is no name attribute.
        return m.find() ? m.group(1) : attr;
    }

    static boolean isValues(Path f) {
        // A file counts as a values file when its folder name starts with values, qualifiers
        // included.
        return f.getParent().getFileName().toString().startsWith("values");
    }

    static List<Path> xmlFiles(List<Path> resDirs) throws IOException {
        List<Path> out = new ArrayList<>();
        for (Path res : resDirs)
            try (Stream<Path> s = Files.walk(res)) {
                // Sorted within each dir, with dirs in the given order, so rewrite sees files in a
                // fixed order.
                s.filter(p -> p.toString().endsWith(".xml")).sorted().forEach(out::add);
            }
        return out;
    }

    /** Moves each inline <aapt:attr> resource into a file of its own and references it. */
    static void extractInline(Path f) throws Exception {
        // Namespace awareness is needed to find aapt:attr by namespace and to resolve the
        // attribute prefix on the parent.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(f.toFile());
        String folder = f.getParent().getFileName().toString();
        // Keeps the folder's qualifiers from the first dash on: drawable-night-v21 gives
        // -night-v21 and drawable gives nothing, so the new file goes to the matching animator or
        // drawable folder.
        String qualifier = folder.contains("-") ? folder.substring(folder.indexOf('-')) : "";
        String stem = stripExt(f);
        int count = 0;
        NodeList nodes = doc.getElementsByTagNameNS("http://schemas.android.com/aapt", "attr");
        // Always takes the first remaining inline element and queries again after removing it, so
        // blocks are numbered in document order: foo.xml yields foo__0, foo__1 and so on.
        while (nodes.getLength() > 0) {
            Element inline = (Element) nodes.item(0);
            Element child = null;
            // The last element child is the resource to move; text nodes are passed over.
            for (Node n = inline.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) child = (Element) n;
            // Animator root tags go to animator folders; any other root is treated as a drawable.
            String type = Set.of("objectAnimator", "animator", "set", "propertyValuesHolder")
                    .contains(child.getLocalName()) ? "animator" : "drawable";
            String name = stem + "__" + count++;
            Document part = dbf.newDocumentBuilder().newDocument();
            Element root = (Element) part.importNode(child, true);
            // The moved element no longer sits under the root that declared the android prefix, so
            // the declaration is added on its new root.
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", "http://schemas.android.com/apk/res/android");
            part.appendChild(root);
            Path out = f.getParent().getParent().resolve(type + qualifier).resolve(name + ".xml");
            Files.createDirectories(out.getParent());
            writeXml(part, out);
            String attrName = inline.getAttribute("name");
            Element parent = (Element) inline.getParentNode();
            // The aapt:attr name, such as android:drawable, names the parent attribute to set; its
            // prefix is resolved on the parent, and the Android namespace is used when the prefix
            // is unbound.
            String prefix = attrName.substring(0, attrName.indexOf(':'));
            String ns = parent.lookupNamespaceURI(prefix);
            if (ns == null) ns = "http://schemas.android.com/apk/res/android";
            // The parent now references the new file, for example @drawable/foo__0, before the
            // inline block is removed.
            parent.setAttributeNS(ns, attrName, "@" + type + "/" + name);
            parent.removeChild(inline);
            nodes = doc.getElementsByTagNameNS("http://schemas.android.com/aapt", "attr");
        }
        writeXml(doc, f);
        // Blocks nested inside a moved element travel into its new file, so each stem__ file in
        // the sibling folders that still holds one is processed the same way, giving names like
        // foo__0__0.
        for (Path p : list(f.getParent().getParent(), ""))
            for (Path x : list(p, ".xml"))
                if (x.getFileName().toString().startsWith(stem + "__") && Files.readString(x).contains("<aapt:attr"))
                    extractInline(x);
    }

    static void writeXml(Document doc, Path out) throws Exception {
        var t = TransformerFactory.newInstance().newTransformer();
        // The identity transformer writes the DOM as UTF-8, replacing the file's contents.
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        try (OutputStream os = Files.newOutputStream(out)) {
            t.transform(new DOMSource(doc), new StreamResult(os));
        }
    }

    // ---- R classes ----------------------------------------------------------------------------

    /** type/name -> value, from an R.txt ("int attr foo 0x7f040001", "int[] styleable X { .. }"). */
    static Map<String, String> readSymbols(Path rtxt) throws IOException {
        // Splitting into at most four parts keeps an array value whole: int[] styleable X { 0x1,
        // 0x2 } gives key styleable/X and value { 0x1, 0x2 }, which is also a valid Java array
        // initializer; shorter lines are ignored.
        Map<String, String> out = new HashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) out.put(p[1] + "/" + p[2], p[3]);
        }
        return out;
    }

    static void addNavigationClass(Path r, Map<String, String> symbols) throws IOException {
        StringBuilder nav = new StringBuilder("    public static final class navigation {\n");
        // Each xml/nav_ symbol becomes a navigation field with the same id, sorted by name:
        // xml/nav_main gives navigation.nav_main, and other xml resources are left out.
        for (Map.Entry<String, String> e : new TreeMap<>(symbols).entrySet())
            if (e.getKey().startsWith("xml/nav_"))
                nav.append("        public static final int ").append(e.getKey().substring(4))
                        .append("=").append(e.getValue()).append(";\n");
        nav.append("    }\n}\n");
        // Drops the last character of the trimmed R.java, the brace closing class R, appends the
        // navigation class, and closes R again.
        String s = Files.readString(r).trim();
        Files.writeString(r, s.substring(0, s.length() - 1) + nav);
    }

    static void writeLibraryR(String pkg, Path rtxt, Map<String, String> symbols, Path gen) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            // A field takes the id aapt assigned in the app build when there is one, so library
            // code and packaged resources agree; only names missing there keep the library's own
            // R.txt value.
            String value = symbols.getOrDefault(p[1] + "/" + p[2], p[3]);
            // Fields are grouped by resource type into nested classes, written in sorted type
            // order.
            StringBuilder b = types.computeIfAbsent(p[1], k -> new StringBuilder());
            if (p[0].equals("int[]"))
                b.append("        public static final int[] ").append(p[2]).append(" = ").append(value).append(";\n");
            else
                b.append("        public static final int ").append(p[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            src.append("    public static final class ").append(e.getKey()).append(" {\n")
                    .append(e.getValue()).append("    }\n");
        src.append("}\n");
        Path out = gen.resolve(pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
    }

    // ---- files and processes ------------------------------------------------------------------

    static void run(List<String> cmd) throws Exception {
        // The tool's output goes to the build log; a nonzero exit throws, which ends main before
        // the stamp is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd.get(0) + " (exit " + p.exitValue() + ")");
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.exists(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.collect(Collectors.toList())) {
                // The walk is pre-order, so folders are created before the files inside them; a
                // missing source copies nothing.
                Path out = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(out);
                else Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            // Reverse path order lists children before their parents, so each folder is already
            // empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
