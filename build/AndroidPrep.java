/*
 * Prepares Android library archives and resources so that aapt 1 can compile the project's
 * resources. main parses the key=value options and unpacks each AAR, jetifying it first when its
 * classes reference android/support/ and none references androidx/. It copies the AARs' jar
 * classes into the class output, rewrites each library res/ tree with filterRes, and collects
 * android: attributes that the framework apk lacks. When the stub is needed, it builds an
 * "android" stub apk that declares those attributes and the foregroundServiceType flags. It then
 * merges the assets and runs aapt once to produce resources.ap_ and R.java files. main sets
 * commandLog before any call to run, and run appends every command it starts to that file.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper, run by exec-maven-plugin in generate-sources with the JDK's source launcher:
 *   java -cp <jetifier-processor class path> build/AndroidPrep.java key=value...
 * 1. unpacks every AAR of target/aars (jetifying those that still use android.support.*),
 *    puts their classes.jar + libs/*.jar into target/classes (test AARs: target/test-classes);
 * 2. makes the AARs' res/ digestible for aapt 1 (Debian's aapt, API 29 framework);
 * 3. runs aapt: target/resources.ap_ (resources.arsc + compiled xml), R.java for the app and every
 *    library package into target/generated-sources/r; drops the app's R.java when the project
 *    commits its own (src/main/java/<package>/R.java).
 */
public class AndroidPrep {
  /**
   * Matches a one-line macro definition, with group 1 as the name and group 2 as the text up to
   * the next '<'. The leading whitespace is part of the match, so removing a match also removes
   * its indentation.
   */
  static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
  /**
   * Matches a whole opening attr tag whose name has the android: prefix, so that filterRes strips
   * format only from re-declared framework attributes.
   */
  static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*\\bname=\"android:[^\"]+\"[^>]*>");
  /**
   * Captures the name after android: in attr declarations. main uses it to find the attributes
   * that the framework dump does not list.
   */
  static final Pattern ANDROID_REF = Pattern.compile("<attr\\b[^>]*\\bname=\"android:([A-Za-z0-9_]+)\"");
  /**
   * Reads the API level when -vNN is the last qualifier of a directory name, so "color-v31" gives
   * 31 and "values-v31-land" matches nothing.
   */
  static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");

  static Map<String, String> opt = new HashMap<>();
  /**
   * Set by main before any aapt call; run appends to it, so run must not be called before main
   * sets it.
   */
  static Path commandLog;

  public static void main(String[] args) throws Exception {
    // Each argument splits at its first '=', so a value may itself contain '='. An argument with
    // no '=' makes substring throw, and a repeated key keeps its last value.
    for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
    // basedir is the only option that has no default; without it Paths.get receives null and
    // throws.
    Path base = Paths.get(opt.get("basedir"));
    Path target = Paths.get(opt.getOrDefault("target", base.resolve("target").toString()));
    Path framework = Paths.get(opt.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk"));
    int frameworkApi = Integer.parseInt(opt.getOrDefault("frameworkApi", "29"));
    String aapt = opt.getOrDefault("aapt", "aapt");
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    Path appRes = base.resolve("src/main/res");
    Path appAssets = base.resolve("src/main/assets");
    long t0 = System.currentTimeMillis();
    Files.createDirectories(target);
    commandLog = target.resolve("android-prep-commands.txt");   // every aapt command line, for reading/debugging
    // Deleted at the start, so the log holds only the commands of this run.
    Files.deleteIfExists(commandLog);

    // ---- 1. AARs -> target/aar/<name>/, classes -> target/classes or target/test-classes
    Path work = target.resolve("aar");
    // Wiped so that an AAR removed since the last build leaves no res, assets or R.txt behind.
    deleteTree(work);
    List<Path> libs = new ArrayList<>();
    // Two passes send AAR classes to target/classes and test AAR classes to target/test-classes.
    // Only first-pass AARs are added to libs, so test AAR resources and assets never reach aapt.
    for (String[] kind : new String[][] {{"aars", "classes"}, {"test-aars", "test-classes"}}) {
      Path dir = target.resolve(kind[0]);
      if (!Files.isDirectory(dir)) continue;
      List<Path> aars;
      // Sorting fixes the order that libs, the -S arguments and the asset copies follow. Because
      // of that order, a later library's asset overwrites an earlier one with the same path.
      try (Stream<Path> s = Files.list(dir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
      for (Path aar : aars) {
        // Only a trailing ".aar" is removed, so "foo-1.2.aar" unpacks into aar/foo-1.2.
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path src = aar;
        if (usesSupportLibrary(aar)) {               // e.g. recurrencepicker: android.support.v4.app -> androidx.fragment.app
          Path out = target.resolve("jetified").resolve(aar.getFileName());
          Files.createDirectories(out.getParent());
          Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
              false, false, true, false, false, null);
          // Writes a rewritten copy under target/jetified with the same file name. Switching src
          // to it makes the unpacking below read the rewritten archive.
          p.transform(Collections.singleton(new FileMapping(aar.toFile(), out.toFile())), true);
          System.out.println("[android-prep] jetified " + name);
          src = out;
        }
        Path into = work.resolve(name);
        unzip(src, into);
        Path classesOut = target.resolve(kind[1]);
        // Every jar is unpacked into the same directory with REPLACE_EXISTING. A class present in
        // several jars ends up as the copy unpacked last.
        if (Files.exists(into.resolve("classes.jar"))) unzip(into.resolve("classes.jar"), classesOut);
        if (Files.isDirectory(into.resolve("libs")))
          try (Stream<Path> s = Files.list(into.resolve("libs"))) {
            for (Path j : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(j, classesOut);
          }
        if (kind[0].equals("aars")) libs.add(into);
      }
    }

    // ---- 2. res filters for aapt 1
    Set<String> newAndroidAttrs = new TreeSet<>();
    // Throws when the framework apk is missing or its dump fails. This stops the build before any
    // library res tree is rewritten.
    Set<String> frameworkAttrs = frameworkAttrs(aapt, framework);
    for (Path lib : libs) {
      Path res = lib.resolve("res");
      if (!Files.isDirectory(res)) continue;
      // Runs before the scan below, so directories with too-new version qualifiers are already
      // gone and their attributes are not collected.
      filterRes(res, frameworkApi);
      try (Stream<Path> s = Files.walk(res)) {
        for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
          // The TreeSet keeps the collected names unique and sorted, so the stub's public.xml
          // comes out in a stable order.
          Matcher m = ANDROID_REF.matcher(read(f));
          while (m.find()) if (!frameworkAttrs.contains(m.group(1))) newAndroidAttrs.add(m.group(1));
        }
      }
    }

    // ---- 3. stub "android" package with the newer android:attr ids (e.g. lStar, API 31) used in styleables, and
    //        android:foregroundServiceType with every type of android-all's ServiceInfo (specialUse is API 34)
    List<String> includes = new ArrayList<>(List.of("-I", framework.toString()));
    // The manifest must exist, or read throws. The stub is built when a library declares newer
    // attributes, when the manifest uses foregroundServiceType, or both.
    boolean serviceTypes = read(manifest).contains("android:foregroundServiceType");
    if (!newAndroidAttrs.isEmpty() || serviceTypes) {
      Path stub = target.resolve("android-stub");
      deleteTree(stub);
      Files.createDirectories(stub.resolve("res/values"));
      write(stub.resolve("AndroidManifest.xml"),
          "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
      StringBuilder sb = new StringBuilder("<resources>\n");
      // A null parent makes android.R and ServiceInfo come from the androidAll jar rather than
      // from the build's own class path. The androidAll option is required on this path.
      ClassLoader androidAll = new URLClassLoader(new URL[] {Paths.get(opt.get("androidAll")).toUri().toURL()}, null);
      Class<?> rAttr = androidAll.loadClass("android.R$attr");
      for (String a : newAndroidAttrs) {
        // If the jar's android.R$attr has no such field, getField throws and the build stops.
        int id = rAttr.getField(a).getInt(null);
        // Declares the attribute with many formats so that library values of any of these kinds
        // pass aapt's type check.
        sb.append(String.format("  <attr name=\"%s\" format=\"float|integer|reference|color|dimension|boolean|string\"/>%n", a));
        // The public entry pins the attribute to the platform's real id, so references compiled
        // against the stub match the id on a device.
        sb.append(String.format("  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>%n", a, id));
      }
      if (serviceTypes) {
        sb.append("  <attr name=\"foregroundServiceType\">\n");
        for (java.lang.reflect.Field f : androidAll.loadClass("android.content.pm.ServiceInfo").getFields()) {
          // 24 is the length of "FOREGROUND_SERVICE_TYPE_". A field without that prefix gets an
          // empty type and is skipped on the next line.
          String type = f.getName().startsWith("FOREGROUND_SERVICE_TYPE_") ? f.getName().substring(24) : "";
          if (type.isEmpty() || type.equals("MANIFEST") || type.equals("NONE")) continue;
          // Lower camel case: "MEDIA_PLAYBACK" becomes "media_playback", and each "_p"-style pair
          // then turns into "P", giving "mediaPlayback".
          String flag = Pattern.compile("_([a-z])").matcher(type.toLowerCase()).replaceAll(m -> m.group(1).toUpperCase());
          sb.append(String.format("    <flag name=\"%s\" value=\"0x%08x\"/>%n", flag, f.getInt(null)));
        }
        sb.append(String.format("  </attr>%n  <public type=\"attr\" name=\"foregroundServiceType\" id=\"0x%08x\"/>%n",
            rAttr.getField("foregroundServiceType").getInt(null)));
      }
      write(stub.resolve("res/values/public.xml"), sb.append("</resources>\n").toString());
      run(List.of(aapt, "package", "-f", "-x", "-M", stub.resolve("AndroidManifest.xml").toString(),
          "-S", stub.resolve("res").toString(), "-F", stub.resolve("android-stub.apk").toString()));
      includes.addAll(0, List.of("-I", stub.resolve("android-stub.apk").toString()));   // first: its foregroundServiceType wins
      System.out.println("[android-prep] android attrs newer than API " + frameworkApi + " (stub ids): " + newAndroidAttrs);
    }

    // ---- 4. assets: app + AARs merged into target/assets
    Path assets = target.resolve("assets");
    // Cleared first, so assets deleted from the app or the libraries do not linger.
    deleteTree(assets);
    Files.createDirectories(assets);
    List<Path> assetDirs = new ArrayList<>();
    for (Path lib : libs) assetDirs.add(lib.resolve("assets"));
    assetDirs.add(appAssets);                          // last: the app's assets override the libraries'
    // The library directories are copied first and the app's last; copyTree overwrites, so the
    // last copy of a path wins.
    for (Path a : assetDirs) if (Files.isDirectory(a)) copyTree(a, assets);

    // ---- 5. aapt package
    Path gen = target.resolve("generated-sources/r");
    deleteTree(gen);
    Files.createDirectories(gen);
    // Taken from the first package="..." in the manifest; the comparison with library packages
    // below depends on it.
    String appPackage = manifestPackage(manifest);
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
        "--no-version-vectors", "-M", manifest.toString()));
    cmd.addAll(includes);
    if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));    // first -S wins: the app overrides libraries
    List<String> packages = new ArrayList<>();
    Path stubRes = base.resolve("stubs/res");                 // res of the stand-ins in stubs/ (com.android.colorpicker)
    if (Files.isDirectory(stubRes)) { cmd.addAll(List.of("-S", stubRes.toString())); packages.add("com.android.colorpicker"); }
    for (Path lib : libs) {
      if (Files.isDirectory(lib.resolve("res"))) cmd.addAll(List.of("-S", lib.resolve("res").toString()));
      Path rtxt = lib.resolve("R.txt");
      String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
      // An R class is generated for a library only when its R.txt is non-empty, its package
      // differs from the app's and the package is not already listed. Each main AAR needs a
      // manifest with a package attribute, or manifestPackage throws.
      if (Files.exists(rtxt) && Files.size(rtxt) > 0 && !pkg.equals(appPackage) && !packages.contains(pkg)) packages.add(pkg);
    }
    // aapt takes the extra packages as one colon-separated list.
    if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
    // -A is passed only when the merged assets directory has at least one entry.
    try (Stream<Path> s = Files.list(assets)) { if (s.findAny().isPresent()) cmd.addAll(List.of("-A", assets.toString())); }
    cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
    // A nonzero aapt exit throws, so steps 6 and later run only after a successful package.
    run(cmd);

    // ---- 6. a committed R.java for the app package wins over aapt's
    String rPath = appPackage.replace('.', '/') + "/R.java";
    if (Files.exists(base.resolve("src/main/java").resolve(rPath))) {
      // aapt wrote this file under gen; Files.delete throws if it is absent.
      Files.delete(gen.resolve(rPath));
      System.out.println("[android-prep] using committed " + rPath);
    }
    // The +1 counts the app package next to the extra packages.
    System.out.printf("[android-prep] %d AARs, R for %d packages, %d ms%n", libs.size(), packages.size() + 1,
        System.currentTimeMillis() - t0);
  }

  /** True when the AAR's classes still reference the pre-AndroidX support library and not AndroidX. */
  static boolean usesSupportLibrary(Path aar) throws IOException {
    // The return value is true only when no class mentions androidx/ and at least one class
    // mentions android/support/. An AAR without classes.jar counts as not using it.
    boolean support = false;
    try (ZipFile z = new ZipFile(aar.toFile())) {
      ZipEntry e = z.getEntry("classes.jar");
      if (e == null) return false;
      try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
          if (!c.getName().endsWith(".class")) continue;
          // ISO_8859_1 maps every byte to one char, so package names in the class constant pools
          // can be found by a plain substring search.
          String s = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
          // The first class that mentions androidx/ ends the scan, even if earlier classes
          // referenced android/support/.
          if (s.contains("androidx/")) return false;
          if (s.contains("android/support/")) support = true;
        }
      }
    }
    return support;
  }

  /** Rewrites AAR resources that only aapt2 understands into aapt 1 form. */
  static void filterRes(Path res, int frameworkApi) throws IOException {
    List<Path> dirs;
    try (Stream<Path> s = Files.list(res)) { dirs = s.collect(Collectors.toList()); }
    for (Path d : dirs) {                       // qualifiers newer than the framework (e.g. color-v31): API 30+ names
      Matcher m = VERSION_QUALIFIER.matcher(d.getFileName().toString());
      // With frameworkApi 29, color-v31 is deleted (31 > 29), while values-v29 and values-v28 are
      // kept.
      if (m.find() && Integer.parseInt(m.group(1)) > frameworkApi) deleteTree(d);
    }
    List<Path> files;
    // The file list is taken after the deletions, so removed directories are never rewritten.
    try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
    // Macros from every XML file are collected before any file is rewritten, because a reference
    // may sit in a different file from its definition. With duplicate names, the last file read
    // wins.
    Map<String, String> macros = new HashMap<>();
    for (Path f : files) {
      Matcher m = MACRO.matcher(read(f));
      while (m.find()) macros.put(m.group(1), m.group(2));
    }
    for (Path f : files) {
      String s = read(f), o = s;
      if (f.getParent().getFileName().toString().startsWith("values")) {
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");          // aapt2 shorthand
        // Only unitless numbers and percentages, such as 0.5, -1 or 50%p, are rewritten as dimen
        // items; values with units, such as 16dp, are left as they are.
        s = s.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%p?)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
        s = MACRO.matcher(s).replaceAll("");
        Matcher m = ATTR_TAG.matcher(s);              // <attr format=".." name="android:x"/>: no format on framework attrs
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        s = m.appendTail(sb).toString();
      } else {
        s = s.replace("\"@id/", "\"@+id/");             // aapt 1 needs ids defined before use
      }
      if (!macros.isEmpty() && s.contains("@macro/")) {  // material 1.9+: inline <macro> values
        Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.get(m.group(1))));
        s = m.appendTail(sb).toString();
      }
      // Only changed files are rewritten, so unchanged files keep their timestamps.
      if (!s.equals(o)) write(f, s);
    }
  }

  /**
   * Lists the attribute names of the framework apk by running aapt dump resources and taking the
   * name from each attr spec line. It throws if the apk is missing, if aapt exits nonzero or if no
   * name is found.
   */
  static Set<String> frameworkAttrs(String aapt, Path framework) throws Exception {
    Set<String> names = new HashSet<>();
    if (!Files.exists(framework)) throw new IllegalStateException(framework + " missing (apt-get install android-framework-res)");
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework.toString()).redirectErrorStream(true).start();
    Pattern spec = Pattern.compile("spec resource 0x0101[0-9a-f]{4} android:attr/(\\S+):");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      // All output is read before waitFor, so the process cannot block on a full pipe.
      for (String l; (l = r.readLine()) != null; ) { Matcher m = spec.matcher(l); if (m.find()) names.add(m.group(1)); }
    }
    if (p.waitFor() != 0 || names.isEmpty()) throw new IllegalStateException("aapt dump resources " + framework + " failed");
    return names;
  }

  /**
   * Returns the first package="..." value in the file, and throws when there is none.
   */
  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = Pattern.compile("\\bpackage=\"([^\"]+)\"").matcher(read(manifest));
    if (!m.find()) throw new IllegalStateException("no package in " + manifest);
    return m.group(1);
  }

  /**
   * Every command is logged before it starts, so a failing command is already in the log.
   */
  static void run(List<String> cmd) throws Exception {
    Files.write(commandLog, (String.join(" ", cmd) + "\n").getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    Process p;
    try {
      p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      // A start failure, such as aapt missing from the PATH, is rethrown as IllegalStateException
      // with an install hint.
      throw new IllegalStateException("cannot run " + cmd.get(0) + " (apt-get install aapt android-framework-res)", e);
    }
    // stderr is merged into stdout and read in full before waiting, as in frameworkAttrs.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    // aapt 1 chatter that is not a problem
    String shown = Arrays.stream(out.split("\n"))
        .filter(l -> !l.isBlank() && !l.contains("libpng warning") && !l.startsWith("nothing matches overlay file")
            && !l.contains("entry count inconsistent") && !l.contains("is beyond type entryCount"))
        .collect(Collectors.joining("\n"));
    if (!shown.isEmpty()) System.out.println(shown);
    // Nonzero exit codes fail the build; the filtered output has already been printed above.
    if (rc != 0) throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd));
  }

  static void unzip(Path zip, Path into) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        Path out = into.resolve(e.getName()).normalize();
        // An entry whose normalized path falls outside the target directory, for example "../x",
        // aborts the unpacking.
        if (!out.startsWith(into)) throw new IOException("bad entry " + e.getName());
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        // Jar manifests are skipped, so none of them is written into the shared class output.
        if (e.getName().equals("META-INF/MANIFEST.MF")) continue;
        // Parent directories are created here because archives may list files without separate
        // directory entries.
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : s.collect(Collectors.toList())) {
        // The relative path is resolved as a string, so it is rebuilt under the destination
        // directory.
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // In reverse order every child sorts before its parent directory, so each directory is
      // already empty when it is deleted. A missing path is a no-op.
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
    }
  }

  static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }

  /**
   * Creates or truncates the file and writes the string as UTF-8.
   */
  static void write(Path p, String s) throws IOException { Files.write(p, s.getBytes(StandardCharsets.UTF_8)); }
}
