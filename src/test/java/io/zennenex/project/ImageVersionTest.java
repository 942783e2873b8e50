/*
 * Checks that ImageVersion raises the last dot-separated number of imageVersion in a JSON file and
 * writes the file back with its other keys kept. It also checks that a file lacking that key makes
 * increaseImageVersion throw a RuntimeException and stays byte for byte as it was. versionFile
 * always creates version.json, so each test may call it only once.
 */
package io.zennenex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageVersionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File versionFile(String json) throws Exception {
        File file = tmp.newFile("version.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void raisesLastNumberAndKeepsOtherKeys() throws Exception {
        File file = versionFile("{\"imageVersion\":\"1.2.9\",\"name\":\"image\"}");
        ImageVersion.main(new String[]{file.getPath()});
        // The rewritten file is parsed rather than compared as text, so key order and spacing in
        // the output do not matter.
        JSONObject json = JSONObject.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 1.2.9 becomes 1.2.10, so the last part is incremented as a number and grows to two
        // digits.
        assertEquals("1.2.10", json.getString("imageVersion"));
        assertEquals("image", json.getString("name"));
    }

    @Test
    public void fileWithoutVersionFailsAndIsLeftUntouched() throws Exception {
        String content = "{\"name\":\"image\"}";
        File file = versionFile(content);
        try {
            // Calling increaseImageVersion directly lets its exception reach the catch below.
            ImageVersion.increaseImageVersion(file.getPath());
            fail("a file without imageVersion must fail");
        } catch (RuntimeException expected) {
        }
        assertEquals(content, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
