/*
 * Creates one GitLab tag per repository from a map of project titles to commit ids, using the
 * title-to-repository table to find each repository. The constructor builds the client from an
 * access token, and tag then reuses that client for every createTag call.
 */
package io.zennenex.project;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.TagsApi;

public class Tag {

    public GitLabApi gitLabApi;
    /**
     * The server URL comes from the gitlab.server system property and falls back to a built-in
     * default.
     */
    private String gitlabServer = System.getProperty("gitlab.server", "http://172.16.1.41:10080");
    private final Logger logger = Logger.getLogger(Tag.class);

    public Tag(String token) {
        gitLabApi = new GitLabApi(gitlabServer, token);
    }

    public void tag(HashMap<String, String> commitsMap, String tagName) {
        Map<String, String> inceptorProjects = InceptorProjects.getInceptorProjects();
        Set<String> taggedProjects = new HashSet<>();
        TagsApi tagsApi = gitLabApi.getTagsApi();
        for (Map.Entry<String, String> entry : commitsMap.entrySet()) {
            if (inceptorProjects.containsKey(entry.getKey())) {
                try {
                    // When two titles share a repository, only the first one met in the HashMap's
                    // iteration order is tagged, so its commit id is the one used.
                    if (taggedProjects.contains(inceptorProjects.get(entry.getKey()))) {
                        continue;
                    }
                    //打tag
                    logger.info(String.format("开始给项目打tag %s,commit id为%s, tag名称为：%s", inceptorProjects.get(entry.getKey()),entry.getValue(),tagName));
                    tagsApi.createTag(inceptorProjects.get(entry.getKey()), tagName, entry.getValue());
                    taggedProjects.add(inceptorProjects.get(entry.getKey()));
                } catch (GitLabApiException e) {
                    // A failed createTag is only logged and the repository is not recorded, so a
                    // later title mapping to it may retry, and the loop goes on.
                    logger.error(e.toString());
                }

            }
        }
    }
}
