/*
 * Command-line entry point that parses the shared Client options and runs each requested action in
 * a fixed order: help, output directory, md5 comparison, commit id collection, and image version
 * lookup. The options are independent, so one invocation can run several actions. The commit id
 * actions scan two fixed directories through JarFileUtil, merge the two maps and write them under
 * the output directory. The md5 comparison and the version lookup only log their results.
 */
package io.zennenex.image;

import com.alibaba.fastjson.JSONObject;

import io.zennenex.Client;
import io.zennenex.jar.JarFileUtil;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class ImageTool {
    private static Logger logger = Logger.getLogger(ImageTool.class);

    public static final String inceptorLibPath = "/usr/lib/inceptor/lib";

    public static final String inceptorJarPath = "/usr/lib/inceptor";

    public static final String imageVersionFile = "/usr/lib/inceptor/version.json";

    public static final String md5FilePath = "/usr/lib/inceptor/md5.txt";


    /**
     * Returns the imageVersion field of the version JSON file as a string, or null when the file
     * is absent or reading fails. A missing key makes toString throw inside the try, so that case
     * is logged and also gives null. main ignores the return value; only the log line carries the
     * version.
     */
    private String getImageVersion() {
        String version = null;
        File file = new File(imageVersionFile);
        if (file.exists()) {
            try {
                JSONObject jsonObject = JarFileUtil.readJsonFile(imageVersionFile);
                version = jsonObject.get("imageVersion").toString();
                logger.info(String.format("image 的版本为%s", version));
            } catch (Exception e) {
                logger.error(e.toString());
            }
        } else {
            logger.warn("this image has no version file!!");
        }
        return version;
    }

    public static void main(String[] args) {
        CommandLineParser parser = new DefaultParser();
        ImageTool imageTool = new ImageTool();
        try {
            CommandLine cl = parser.parse(Client.opts, args);
            // Default output directory, relative to the working directory, used unless -o is
            // given.
            String outputPath = "output";
            // Printing help does not stop the run, so any other options given with -h are still
            // processed.
            if (cl.hasOption('h')) {
                Client.printHelp(Client.opts);
            }
            //输出目录
            if (cl.hasOption('o')) {
                outputPath = cl.getOptionValue('o');
            }

            //校验包
            if (cl.hasOption("checkJar")) {
                String[] checkJars = cl.getOptionValues("checkJar");
                if (checkJars.length == 2) {
                    JarFileUtil.checkJar(checkJars[0], checkJars[1]);
                } else {
                    logger.error("wrong params");
                    Client.printHelp(Client.opts);
                }
            }

            //获取jar 包的commitId
            if (cl.hasOption("getCommitId")) {
                HashMap<String, String> commitMap = JarFileUtil.getJarCommitId(JarFileUtil.getJarsFile(inceptorLibPath));
                HashMap<String, String> inceptorCommitMap = JarFileUtil.getJarCommitId(JarFileUtil.getJarsFile(inceptorJarPath));
                // getJarsFile recurses, so the second scan also walks the lib subdirectory again;
                // its jars come back under the same absolute-path keys and putAll simply collapses
                // those duplicates.
                commitMap.putAll(inceptorCommitMap);
                JarFileUtil.generateFile(outputPath, commitMap);
            }

            // Runs after getCommitId and writes the same commitId.txt, so when both options are
            // given this output replaces the first.
            if (cl.hasOption("getCommitIdWithTitle")){
                HashMap<String, String> commitMap = JarFileUtil.getJarCommitIdWithTitle(JarFileUtil.getJarsFile(inceptorLibPath));
                HashMap<String, String> inceptorCommitMap = JarFileUtil.getJarCommitIdWithTitle(JarFileUtil.getJarsFile(inceptorJarPath));

                // Title keys from the second scan win on collisions, since putAll overwrites
                // entries already taken from the lib directory.
                commitMap.putAll(inceptorCommitMap);

                JarFileUtil.generateFile(outputPath, commitMap);
            }

            //获取image 版本
            if (cl.hasOption("getImageVersion")) {
                imageTool.getImageVersion();
            }
        } catch (ParseException e) {
            // A parse failure is only logged, and none of the actions run.
            logger.error(e.toString());
        }


    }

}
