/*
 * Builds slash-terminated tree paths from a parent node plus collection and element codes, with
 * "/" as the root. An element segment is written as collection[code]. The instance form derives
 * parent and element paths and may drop the last segment when the code changed. The static helpers
 * map nodes or strings to query paths, treating null or blank as root.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.oblevik.runtime.model.MpTreeDomain;
import pl.dormezo.mpp.ui.tree.TreeNode;

public class PathResolver {

    private static final Logger log = LoggerFactory.getLogger(PathResolver.class);

    private final String collectionCode;
    private final StringBuilder parentPath;
    private final String elementCode;
    private final boolean codeChange;

    public PathResolver(TreeNode parentNode, String collectionCode, String elementCode,
            boolean codeChange) {
        this.collectionCode = collectionCode;
        this.elementCode = elementCode;
        this.codeChange = codeChange;
        // A null parent node starts from the root "/".
        parentPath = new StringBuilder(parentNode != null ? parentNode.getFullPath() : "/");
    }

    public String getParentPath() {
        StringBuilder path = new StringBuilder(parentPath);
        // A parent path already ending in the collection code is used as is. Otherwise the code is
        // appended, e.g. "/a[1]/" with "c" gives "/a[1]/c/".
        if (!isParentCollection()) {
            path.append(collectionCode);
            path.append("/");
        }
        return path.toString();
    }

    public String getElementPath() {
        // With no element code the parent path itself is the element path.
        if (elementCode == null) {
            return parentPath.toString();
        }
        StringBuilder path;
        if (isParentCollection()) {
            // Drops the trailing "/" before adding the element, e.g. "/a[1]/c/" with "x" gives
            // "/a[1]/c[x]/".
            path = new StringBuilder(parentPath.toString().substring(0, parentPath.length() - 1));
        } else {
            path = initPath();
            path.append(collectionCode);
        }
        path.append("[").append(elementCode).append("]").append("/");
        return path.toString();
    }

    private StringBuilder initPath() {
        StringBuilder path;
        if (!codeChange && !isElementCollection()) {
            path = new StringBuilder(parentPath);
        } else {
            // Removes the last segment, e.g. "/a[1]/c[x]/" becomes "/a[1]/". With collection "c"
            // and a code change to "y", that yields "/a[1]/c[y]/".
            String tmpPath = parentPath.toString().substring(0, parentPath.length() - 1);
            path = new StringBuilder(tmpPath.substring(0, tmpPath.lastIndexOf("/") + 1));
        }
        return path;
    }

    private boolean isParentCollection() {
        return parentPath.toString().endsWith(collectionCode + "/");
    }

    private boolean isElementCollection() {
        return parentPath.toString().endsWith(MpTreeDomain.fullTokenResolver(collectionCode, elementCode) + "/");
    }

    public static String getElementPath(TreeNode node) {
        if (node == null) {
            return "/";
        }
        try {
            // A collection node resolves to its parent's path, or "/" when it has no parent. A
            // NullPointerException falls back to cutting the node's own path.
            return getPathByCollectionControll(node);
        } catch (NullPointerException e) {
            log.error("", e);
            return getPathByManualControll(node);
        }
    }

    private static String getPathByManualControll(TreeNode node) {
        String path = node.getFullPath();
        String fullElementSuffix = "]/";
        // The root, or a path already ending in an element "]/", is returned unchanged.
        if ("/".equals(path) || path.endsWith(fullElementSuffix)) return path;

        // `split` drops a trailing empty token, so "/a[1]/c" and "/a[1]/c/" both become "/a[1]/".
        // A single-token path such as "c" leaves an empty builder and becomes "/".
        String[] pathToken = path.split("/");
        StringBuilder pathWithoutCollection = new StringBuilder();
        for (int i = 0; i < pathToken.length - 1; i++) {
            pathWithoutCollection.append(pathToken[i]).append("/");
        }
        if (!pathWithoutCollection.toString().endsWith("/")) {
            pathWithoutCollection.append("/");
        }
        return pathWithoutCollection.toString();
    }

    private static String getPathByCollectionControll(TreeNode node) {
        if (node.isCollection()) {
            TreeNode parent = node.getParentNode();
            if (parent == null) {
                return "/";
            }
            return parent.getFullPath();
        }
        return node.getFullPath();
    }

    public static String getPath(TreeNode node) { // domyślna wartość ścieżki dla zapytań, node == null - reprezentuje roota.
        if (node == null) {
            return "/";
        }
        return node.getFullPath();
    }

    public static String getPath(CharSequence path) { // domyślna wartość ścieżki dla zapytań, null, "" reprezentują roota.
        if (StringUtils.isBlank(path)) {
            return "/";
        }
        return path.toString();
    }

    public static boolean isRoot(String path) {
        // Null, empty, whitespace-only and "/" all count as root.
        if (StringUtils.isBlank(path)) {
            return true;
        }
        return "/".equals(path);
    }
}
