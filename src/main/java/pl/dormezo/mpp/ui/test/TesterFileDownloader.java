/*
 * Downloads the data of an AbstractFileResource, setting the file name fresh from that resource on
 * each request before the base class streams it.
 */
package pl.dormezo.mpp.ui.test;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;

import java.io.IOException;

/**
 * File downloader for export of tester results.
 *
 */
public class TesterFileDownloader extends FileDownloader {

    private AbstractFileResource batchTesterFileResource;

    public TesterFileDownloader(AbstractFileResource resource) {
        // The name starts empty because handleConnectorRequest sets the real one on every
        // download.
        super(new StreamResource(resource, ""));
        this.batchTesterFileResource = resource;
    }

    @Override
    public boolean handleConnectorRequest(VaadinRequest request, VaadinResponse response, String path)
            throws IOException {
        StreamResource resource = getResource();
        resource.setFilename(batchTesterFileResource.generateFileName());
        // A cache time of 0 stops the browser from reusing an earlier download.
        resource.setCacheTime(0);

        return super.handleConnectorRequest(request, response, path);
    }

    private StreamResource getResource() {
        // "dl" is the key under which FileDownloader registers the resource passed to its
        // constructor.
        return (StreamResource) getResource("dl");
    }
}
