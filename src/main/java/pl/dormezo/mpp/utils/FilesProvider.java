/*
 * Contract for a source of export files. processFile receives a directory and returns file names
 * that BasicExporter resolves against it.
 */
package pl.dormezo.mpp.utils;

import java.util.List;

import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

public interface FilesProvider {
    List<String> processFile(String path);

    void cancel();

    void setProcessProgressListener(ProcessProgressListener listener);
}
