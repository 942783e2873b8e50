/*
 * Exercises ImageTool's command line and JarFileUtil's md5 list parser, judging results only by
 * what they print or log. Before each test a log4j appender on the root logger starts copying
 * every message into a StringWriter, and after it the appender is detached, so assertions search
 * that text. Help output is caught by swapping System.out for a buffer. The md5 listings are
 * temporary files of hash-then-name lines.
 */
package io.zennenex.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.zennenex.jar.JarFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StringWriter log = new StringWriter();
    /**
     * The "%m%n" layout writes only the message and a line break, so the contains checks match
     * message text without levels or timestamps.
     */
    private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);

    @Before
    public void captureLog() {
        Logger.getRootLogger().addAppender(appender);
    }

    @After
    public void releaseLog() {
        // The root logger is global, so without removal an appender from an earlier test would
        // stay attached.
        Logger.getRootLogger().removeAppender(appender);
    }

    /**
     * Writes the content as UTF-8 to a fresh temporary file and returns its path, which ImageTool
     * and JarFileUtil take as a string.
     */
    private String md5File(String content) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void helpPrintsEveryOption() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            ImageTool.main(new String[]{"-h"});
        } finally {
            // Restoring in finally puts the real stream back even if main throws.
            System.setOut(out);
        }
        for (String option : new String[]{"-checkJar", "-getCommitId", "-getCommitIdWithTitle", "-getImageVersion", "-o"}) {
            assertTrue(option, buffer.toString().contains(option));
        }
    }

    @Test
    public void checkJarReportsAndCountsReplacedJars() throws Exception {
        // Here a.jar keeps its hash, b.jar and c.jar get new hashes, and d.jar is absent from the
        // second list, so exactly two jars, b and c, must be reported and counted.
        String original = md5File("aaa  a.jar\nbbb  b.jar\nccc c.jar\nddd d.jar\n");
        String replaced = md5File("aaa  a.jar\nBBB  b.jar\nCCC c.jar\n");
        ImageTool.main(new String[]{"-checkJar", original, replaced});
        assertTrue(log.toString().contains("请注意b.jar"));
        assertTrue(log.toString().contains("请注意c.jar"));
        assertFalse(log.toString().contains("a.jar"));
        assertFalse(log.toString().contains("d.jar"));
        assertTrue(log.toString().contains("共有 2个私包"));
    }

    @Test
    public void checkJarNeedsTwoExistingFiles() throws Exception {
        String original = md5File("aaa  a.jar\n");
        ImageTool.main(new String[]{"-checkJar", original});
        assertTrue(log.toString().contains("wrong params"));
        ImageTool.main(new String[]{"-checkJar", original, new File(tmp.getRoot(), "missing.txt").getPath()});
        assertTrue(log.toString().contains("missing.txt 不存在"));
        // Neither the one-argument call nor the call naming a missing second file may reach the
        // completion message.
        assertFalse(log.toString().contains("私包检测完成"));
    }

    @Test
    public void md5LinesWithOneOrTwoSpacesAreParsedOthersSkipped() throws Exception {
        // The third line's name contains spaces, so it fits neither the one-space nor the
        // two-space form; it is skipped with a logged "incorrect format", leaving 2 entries.
        HashMap<String, String> parsed = JarFileUtil.parseJarmd5File(md5File("aaa  a.jar\nbbb b.jar\nccc name with spaces.jar\n"));
        assertEquals(2, parsed.size());
        assertEquals("aaa", parsed.get("a.jar"));
        assertEquals("bbb", parsed.get("b.jar"));
        assertTrue(log.toString().contains("incorrect format"));
    }
}
