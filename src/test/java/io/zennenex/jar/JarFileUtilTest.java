/*
 * Tests JarFileUtil's recursive jar search, manifest reading, output writing and JSON reading
 * against jars built in a temporary folder. The jar helper makes each test jar with just the
 * manifest attributes a case needs. Most tests chain getJarsFile into getJarCommitId or
 * getJarCommitIdWithTitle, pass the map to generateFile, and read back commitId.txt as
 * "key:revision" lines. The lines are compared as sets, so their order does not matter. The last
 * test loads a second copy of JarFileUtil in its own class loader, so a whitelist file placed in a
 * temporary folder is the one it finds.
 */
package io.zennenex.jar;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarFileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A jar with the given manifest attributes (name, value pairs); none at all means no manifest. */
    private File jar(String path, String... attributes) throws Exception {
        File file = new File(tmp.getRoot(), path);
        // Creating the parents lets callers pass nested paths such as inceptor/lib/deep/b.jar.
        file.getParentFile().mkdirs();
        if (attributes.length == 0) {
            // A plain zip with one entry gives a jar that has no META-INF/MANIFEST.MF at all.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
                out.putNextEntry(new ZipEntry("a.txt"));
            }
            return file;
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Arguments are read in name, value pairs, so an odd count throws at attributes[i + 1].
        for (int i = 0; i < attributes.length; i += 2) {
            manifest.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
        }
        // JarOutputStream writes the manifest as its first entry when constructed, so closing it
        // at once yields a jar that holds only the manifest.
        new JarOutputStream(new FileOutputStream(file), manifest).close();
        return file;
    }

    private List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void getCommitIdWritesPathAndRevisionOfEachJarWithRevision() throws Exception {
        File core = jar("inceptor/lib/core.jar", "Build-Revision", "abc111");
        File top = jar("inceptor/top.jar", "Build-Revision", "def222");
        // Three jars that must not appear in the output: one with no manifest, one with a manifest
        // but no Build-Revision, and one whose Build-Revision is empty.
        jar("inceptor/lib/plain.jar");
        jar("inceptor/lib/norev.jar", "Implementation-Title", "No Revision");
        jar("inceptor/lib/empty.jar", "Build-Revision", "");
        File output = new File(tmp.getRoot(), "output");

        // core.jar sits under lib and top.jar directly in inceptor, so finding both shows the
        // search descends into subfolders.
        HashMap<String, String> commits = JarFileUtil.getJarCommitId(JarFileUtil.getJarsFile(tmp.getRoot() + "/inceptor"));
        JarFileUtil.generateFile(output.getPath(), commits);

        // Without the title variant, each line's key is the jar's absolute path.
        assertEquals(new HashSet<>(Arrays.asList(core.getAbsolutePath() + ":abc111", top.getAbsolutePath() + ":def222")),
                new HashSet<>(lines(new File(output, "commitId.txt"))));
    }

    @Test
    public void getCommitIdWithTitleKeysByTitleElsePath() throws Exception {
        jar("inceptor/core.jar", "Implementation-Title", "Spark Project Core", "Build-Revision", "abc111");
        File untitled = jar("inceptor/untitled.jar", "Build-Revision", "def222");
        File output = new File(tmp.getRoot(), "output");

        JarFileUtil.generateFile(output.getPath(),
                JarFileUtil.getJarCommitIdWithTitle(JarFileUtil.getJarsFile(tmp.getRoot() + "/inceptor")));

        // A jar with an Implementation-Title is keyed by that title; one without falls back to its
        // absolute path.
        assertEquals(new HashSet<>(Arrays.asList("Spark Project Core:abc111", untitled.getAbsolutePath() + ":def222")),
                new HashSet<>(lines(new File(output, "commitId.txt"))));
    }

    @Test
    public void imageVersionIsReadFromVersionJson() throws Exception {
        File file = tmp.newFile("version.json");
        Files.write(file.toPath(), "{\"imageVersion\":\"8.31.2\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("8.31.2", JarFileUtil.readJsonFile(file.getPath()).get("imageVersion").toString());
    }

    @Test
    public void blankWhitelistAdmitsEveryJarInEverySubfolder() throws Exception {
        jar("inceptor/a.jar");
        jar("inceptor/lib/deep/b.jar");
        tmp.newFile("inceptor/readme.txt");
        // The nested jar counts and readme.txt does not, giving 2: the search recurses and keeps
        // only names ending in .jar.
        assertEquals(2, JarFileUtil.getJarsFile(tmp.getRoot() + "/inceptor").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void whitelistPatternsMustMatchWholeName() throws Exception {
        for (String name : new String[]{"inceptor-core.jar", "my-inceptor-core.jar", "spark.jar", "hive.jar"}) {
            jar("inceptor/" + name);
        }
        File bundle = tmp.newFolder("bundle");
        // The doubled backslashes in the Java literal put two in the file, and Properties loading
        // turns them back into one, giving the patterns inceptor-.*\.jar and spark\.jar separated
        // by a semicolon; ISO-8859-1 is the encoding Properties.load reads from a stream.
        Files.write(new File(bundle, "jarWhitelist.properties").toPath(),
                "inceptor-jar=inceptor-.*\\\\.jar;spark\\\\.jar\n".getBytes(StandardCharsets.ISO_8859_1));
        // The directory or jar from which the test's own copy of JarFileUtil was loaded; it is
        // searched after the bundle folder.
        URL classes = JarFileUtil.class.getProtectionDomain().getCodeSource().getLocation();
        // Loads this project's classes again beside the test bundle, so that it is the one found.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{bundle.toURI().toURL(), classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only classes in io.zennenex.jar skip parent delegation and are defined from this
                // loader's URLs; everything else, including the JDK, comes from the parent as
                // usual.
                if (!name.startsWith("io.zennenex.jar.")) {
                    return super.loadClass(name, resolve);
                }
                // Taking the loading lock and checking findLoadedClass makes a second request
                // return the class already defined instead of defining it twice, which would raise
                // a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }

            @Override
            public URL getResource(String name) {
                // Child-first lookup: the bundle's jarWhitelist.properties is found before any
                // copy visible through the parent loader.
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        }) {
            // Reflection is needed because the loaded class is distinct from the statically
            // imported JarFileUtil, whose static calls would run the test loader's copy.
            List<String> jars = (List<String>) loader.loadClass(JarFileUtil.class.getName())
                    .getMethod("getJarsFile", String.class).invoke(null, tmp.getRoot() + "/inceptor");
            HashSet<String> names = new HashSet<>();
            for (String jar : jars) {
                names.add(new File(jar).getName());
            }
            // my-inceptor-core.jar contains a match for the first pattern but is excluded, and
            // hive.jar matches nothing, so a pattern must match the whole file name.
            assertEquals(new HashSet<>(Arrays.asList("inceptor-core.jar", "spark.jar")), names);
        }
    }
}
