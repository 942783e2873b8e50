package io.zennenex.project;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ImageVersion {
    private static Logger logger = Logger.getLogger(ImageVersion.class);

    /**
     * Bumps the last dot-separated number of "imageVersion" in the JSON file and writes the whole
     * object back. A null or empty path only logs an error; any other failure is logged and
     * thrown, so the process ends with an error and the file is left as it was.
     */
    public static void increaseImageVersion(String filePath) {
        if (filePath != null && !"".equals(filePath)) {
            try {
                File file = new File(filePath);
                String content = FileUtils.readFileToString(file, Charset.forName("utf-8"));
                JSONObject jsonObject = JSONObject.parseObject(content);
                String versionString = jsonObject.getString("imageVersion");
                logger.info("image version is " + versionString);
                String[] versionsStrs = versionString.split("\\.");
                if (versionsStrs.length > 0) {
                    int version = Integer.parseInt(versionsStrs[versionsStrs.length - 1]);
                    logger.info(String.format("the last image version is %s", version));
                    // Keeps everything before the last part as written and appends the
                    // incremented value, e.g. "1.2.9" or "1.2.09" becomes "1.2." + 10 = "1.2.10".
                    String newVersion = versionString.substring(0, versionString.lastIndexOf(versionsStrs[versionsStrs.length - 1])) + ++version;
                    logger.info("new version is " + newVersion);
                    jsonObject.put("imageVersion", newVersion);
                    // Reached only after every earlier step succeeded. Any exception above leaves
                    // the file untouched.
                    FileUtils.write(file, jsonObject.toString(), "utf-8");
                }
            } catch (Exception e) {
                logger.error(e.toString());
                throw new RuntimeException(e);
            }
        } else {
            logger.error("please input valid param");
        }
    }

    public static void showUsage() {
        System.out.println("usage:");
        System.out.println("      java -cp imageTool/fast-release-1.0-SNAPSHOT.jar io.zennenex.project.ImageVersion <versionFilePath>");
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            showUsage();
        } else {
            increaseImageVersion(args[0]);
        }
    }
}
