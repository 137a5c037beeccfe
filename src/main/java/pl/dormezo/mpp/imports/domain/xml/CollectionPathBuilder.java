/*
 * Builds collection identifiers as code[type]; the path form adds a leading slash, so ("ADDR",
 * "MAIN") gives "/ADDR[MAIN]". Both return a StringBuilder that callers can extend.
 */
package pl.dormezo.mpp.imports.domain.xml;

public class CollectionPathBuilder {

    /**
     * Throwing here stops instantiation even through reflection; the class only holds static
     * helpers.
     */
    private CollectionPathBuilder() {
        throw new UnsupportedOperationException();
    }

    public static StringBuilder getCollectionPath(String collectionCode, String collectionTypeCode) {
        StringBuilder path = new StringBuilder();
        path.append("/").append(getFullCollectionCode(collectionCode, collectionTypeCode));
        return path;
    }

    public static StringBuilder getFullCollectionCode(String collectionCode, String collectionTypeCode) {
        StringBuilder fullCode = new StringBuilder();
        fullCode.append(collectionCode).append("[").append(collectionTypeCode).append("]");
        return fullCode;
    }
}
