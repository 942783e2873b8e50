/*
 * Helpers for finding jars, reading their manifest Build-Revision values, writing those values to
 * a text file, and comparing two md5 listings. getJarsFile collects whitelisted jar paths,
 * getJarCommitId or getJarCommitIdWithTitle turns those paths into maps, and generateFile writes
 * the maps as key:value lines. checkJar reads both listings through parseJarmd5File and counts
 * jars whose hash changed. I/O errors are logged rather than rethrown, so callers can receive
 * partial or empty results.
 */
package io.zennenex.jar;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class JarFileUtil {
    private static Logger logger = Logger.getLogger(JarFileUtil.class);

    /**
     * Returns absolute paths of matching jars, walking subdirectories with no depth limit; a path
     * that is not a directory, or one whose listing fails, gives an empty list.
     */
    public static ArrayList<String> getJarsFile(String dirName) {
        ArrayList<String> jarFiles = new ArrayList<>();
        File file = new File(dirName);
        if (file.isDirectory()) {

            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    // The whitelist is tested against the bare file name, not the path.
                    if (f.isFile() && f.getName().endsWith(".jar") && checkWhiteList(f.getName())) {
                        jarFiles.add(f.getAbsolutePath());
                    }
                    if (f.isDirectory()) {
                        jarFiles.addAll(getJarsFile(f.getAbsolutePath()));
                    }
                }
            }
        }
        return jarFiles;
    }


    /**
     * Reloads the bundle on each call; a missing bundle or key throws MissingResourceException,
     * which getJarsFile does not catch. A blank value admits every jar. Otherwise the value is a
     * list of regexes separated by semicolons, and each must match the whole name through
     * String.matches, so the pattern spark.* admits spark-core.jar but not my-spark.jar.
     */
    private static boolean checkWhiteList(String jarName) {
        ResourceBundle resourceBundle = ResourceBundle.getBundle(
                JarWhiteList.INCEPTOR_WHITELIST.getName());
        String whiteLists = resourceBundle.getString(JarWhiteList.INCEPTOR_JAR.getName());
        if (whiteLists.length() <= 0 || whiteLists.trim().length() <= 0) {
            return true;
        }

        String[] whiteList = whiteLists.split(";");
        for (String s : whiteList) {
            if (jarName.matches(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each jar path to its non-empty Build-Revision manifest value. Jars with no manifest,
     * empty main attributes or no revision are skipped, and unreadable jars are logged and
     * skipped. Each hit prints a dot as progress.
     */
    public static HashMap<String, String> getJarCommitId(List<String> jars) {
        HashMap<String, String> jarMap = new HashMap<>();
        for (String jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                Manifest manifest = file.getManifest();
                if (manifest == null || manifest.getMainAttributes().isEmpty()) {
                    continue;
                }
                String commitID = manifest.getMainAttributes().getValue("Build-Revision");
                if (commitID != null && commitID.length() > 0) {
                    System.out.print(".");
                    jarMap.put(jar, commitID);
                }

            } catch (IOException e) {
                logger.error(e.toString());
            }
        }
        return jarMap;
    }

    /**
     * Works like getJarCommitId but keys by Implementation-Title, falling back to the path when
     * the title is absent. Jars sharing a title collapse to whichever comes last in the list.
     */
    public static HashMap<String, String> getJarCommitIdWithTitle(List<String> jars) {
        HashMap<String, String> jarMap = new HashMap<>();
        for (String jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                Manifest manifest = file.getManifest();
                if (manifest == null || manifest.getMainAttributes().isEmpty()) {
                    continue;
                }
                String jarTitle = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_TITLE);
                String commitID = manifest.getMainAttributes().getValue("Build-Revision");
                if (commitID != null && commitID.length() > 0) {
                    System.out.print(".");
                    if (jarTitle != null) {
                        jarMap.put(jarTitle, commitID);
                    } else {
                        jarMap.put(jar, commitID);
                    }
                }

            } catch (IOException e) {
                logger.error(e.toString());
            }
        }
        return jarMap;
    }

    /**
     * If reading fails, content stays null and is still handed to the parser.
     */
    public static JSONObject readJsonFile(String path) {
        String content = null;
        try {
            File file = new File(path);
            content = FileUtils.readFileToString(file, Charset.defaultCharset());
        } catch (IOException e) {
            logger.error(e.toString());
        }
        return JSONObject.parseObject(content);
    }

    /**
     * Creates the directory with mkdir, which makes one level only and no parents. commitId.txt is
     * written only when the path is a directory and the map is not empty, so an empty map writes
     * no file and prints no count, and a path that is a file gets no output.
     */
    public static void generateFile(String destPath, Map<String, String> commitMap) {
        File destFile = new File(destPath);
        if (destFile.exists() && destFile.isFile()) {
            logger.error(String.format("this output path: %s is a file,not a directory", destPath));
        }

        if (!destFile.exists()) {
            if (!destFile.mkdir()) {
                logger.error("新建输出目录失败！");
            }
        }

        if (destFile.isDirectory() && !commitMap.isEmpty()) {
            try {
                String commitFile = destFile.getAbsolutePath() + File.separator + "commitId.txt";
                // FileWriter truncates any existing commitId.txt and uses the platform default
                // charset.
                BufferedWriter fileWriter = new BufferedWriter(new FileWriter(commitFile));
                for (Map.Entry<String, String> entry : commitMap.entrySet()) {
                    fileWriter.write(String.format("%s:%s", entry.getKey(), entry.getValue()));
                    fileWriter.newLine();
                }
                System.out.print("\n");
                System.out.println(String.format("parsed total %s jar commitId", commitMap.size()));
                fileWriter.close();
                logger.info(String.format("获取的jar包commitId 文件为 %s", "commitId.txt"));
            } catch (IOException e) {
                logger.error(e.toString());
            }
        }
    }

    /**
     * Maps each path to its hash from lines in hash-and-path form, split on single spaces. With
     * the two-space separator, abc  lib/a.jar splits into abc, an empty field and lib/a.jar, so
     * the key is fields[2]. Lines with other field counts, including blank lines, are logged and
     * skipped. A repeated path keeps its last hash, and a missing file gives an empty map.
     */
    public static HashMap<String, String> parseJarmd5File(String filePath) {
        HashMap<String, String> jarMd5Map = new HashMap<>();
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    String[] fields = line.split(" ");
                    if (fields.length == 3) {
                        jarMd5Map.put(fields[2], fields[0]);
                    } else if (fields.length == 2) {
                        jarMd5Map.put(fields[1], fields[0]);
                    } else {
                        logger.error(String.format("the md5 file :%s has incorrect format data!", filePath));
                    }
                }
            } catch (IOException e) {
                logger.error(e.toString());
            }
        }
        return jarMd5Map;
    }

    /**
     * Counts jars present in both listings with different hashes. For example, original a.jar:111
     * and b.jar:222 against new a.jar:111, b.jar:333 and c.jar:444 gives a count of 1 for b.jar.
     * Jars missing from the new listing, or found only in it, are not counted.
     */
    public static void checkJar(String originalFile, String newFile) {
        File original = new File(originalFile);
        File newMd5 = new File(newFile);
        int count = 0;
        logger.info("=========开始私包检测=================");
        // Both files are checked before either is parsed, so one missing file stops the whole
        // check.
        if (!original.exists()) {
            logger.warn(String.format("文件 %s 不存在,停止私包检测", originalFile));
            return;
        }
        if (!newMd5.exists()) {
            logger.warn(String.format("文件 %s 不存在，停止私包检测", newFile));
            return;
        }
        HashMap<String, String> originalJarMd5Map = parseJarmd5File(originalFile);
        HashMap<String, String> newJarMd5Map = parseJarmd5File(newFile);
        for (Map.Entry<String, String> entry : originalJarMd5Map.entrySet()) {
            String originalMd5 = entry.getValue();
            String jar = entry.getKey();
            if (!newJarMd5Map.keySet().contains(jar) || originalMd5.equals(newJarMd5Map.get(jar))) {
                System.out.print(".");
            } else {
                logger.warn(String.format("请注意%s 不是原始image的jar包，被替换过！！！", jar));
                count++;
            }
        }
        System.out.print("\n");
        logger.info(String.format("\n私包检测完成,共有 %s个私包", count));
    }

}
