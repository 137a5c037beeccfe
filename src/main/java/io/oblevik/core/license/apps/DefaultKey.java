package io.oblevik.core.license.apps;

/**
 * Enum containing names of default license keys
 * located under resource directory.
 */
public enum DefaultKey {
    PUBLIC("security/key/public", "OblevikPublic.key");

    private final String resourcePath;
    private final String fileName;

    /**
     * Joins directory and file name with "/", giving "security/key/public/OblevikPublic.key" for
     * PUBLIC.
     */
    public String getResourcePath() {
        return resourcePath + "/" + fileName;
    }

    DefaultKey(String resourcePath, String fileName) {
        this.resourcePath = resourcePath;
        this.fileName = fileName;
    }
}
