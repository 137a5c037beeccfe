/*
 * Mutable bean with four values that describe a tree node: its full path, a numeric id, a name and
 * a node path code. It is filled from a TreeNode and written as the node of a DomainFilter.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

public class DomainNode {
    private String fullPath;
    private Number id;
    private String name;
    private String nodePath;

    public String getFullPath() {
        return fullPath;
    }

    public Number getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNodePath() {
        return nodePath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setId(Number id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    /**
     * The no-argument constructor lets a node be created empty and then filled through the
     * setters.
     */
    public DomainNode() {
    }

    /**
     * The arguments follow the field order. serialize(TreeNode) passes the full path, item id,
     * caption and node path code in this order.
     */
    public DomainNode(String fullPath, Number id, String name, String nodePath) {
        this.fullPath = fullPath;
        this.id = id;
        this.name = name;
        this.nodePath = nodePath;
    }
}
