/*
 * Gathers commit ids keyed by project title from the jars in two install directories and tags the
 * matching GitLab repositories with a single tag name.
 */
package io.zennenex.project;

import io.zennenex.jar.JarFileUtil;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class TagService {
    private static final Logger logger = Logger.getLogger(TagService.class);

    public static void createTag(String token, String tagName) {
        Tag tag = new Tag(token);
        HashMap<String, String> commitMap = JarFileUtil.getJarCommitIdWithTitle(JarFileUtil.getJarsFile("/usr/lib/inceptor/lib"));
        HashMap<String, String> inceptorCommitMap = JarFileUtil.getJarCommitIdWithTitle(JarFileUtil.getJarsFile("/usr/lib/inceptor"));
        // Entries from /usr/lib/inceptor overwrite those from its lib subdirectory when a title
        // appears in both.
        commitMap.putAll(inceptorCommitMap);
        tag.tag(commitMap, tagName);
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            logger.error("please input gitlab access token for create tag");
        } else if (args.length == 2) {
            String token = args[0];
            String tagName = args[1];
            createTag(token, tagName);
        } else {
            logger.error("need two params: gitlabAcessToken  tagName  imageAddress");
        }

    }
}
