package pl.dormezo.mpp.ui.mp.parameter.filter;

/**
 * Serialized form of a domain tree node pinned on the dashboard.
 */
public class DomainFilter {

    private DomainNode domainNode;

    public DomainNode getDomainNode() {
        return domainNode;
    }

    public void setDomainNode(DomainNode domainNode) {
        this.domainNode = domainNode;
    }
}
