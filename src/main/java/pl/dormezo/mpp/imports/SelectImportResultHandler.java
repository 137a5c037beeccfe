package pl.dormezo.mpp.imports;

import java.util.Collection;

/**
 * Result handler of a selection read from a file: gets the codes read and tells what they select.
 */
public interface SelectImportResultHandler extends ImportResultHandler {

    void setStreamList(Collection<String> list);

    Enum<?> getType();
}
