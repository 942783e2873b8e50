/*
 * Holds the resource bundle base name and the key that JarFileUtil.checkWhiteList reads its
 * patterns from.
 */
package io.zennenex.jar;

public enum JarWhiteList {

    INCEPTOR_JAR("inceptor-jar"),
    INCEPTOR_WHITELIST("jarWhitelist");

    private String name;

    private JarWhiteList(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
