package pl.dormezo.mpp.util.ui;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;

import java.io.IOException;

/**
 * File downloader that asks its resource for the file name and content only when the user
 * downloads, so the file may be made after the button was set up.
 */
public class OnDemandFileDownloader extends FileDownloader {

    private static final long serialVersionUID = 1L;

    private final OnDemandStreamResource onDemandStreamResource;

    public OnDemandFileDownloader(OnDemandStreamResource onDemandStreamResource) {
        super(new StreamResource(onDemandStreamResource, ""));
        this.onDemandStreamResource = onDemandStreamResource;
    }

    @Override
    public boolean handleConnectorRequest(VaadinRequest request, VaadinResponse response, String path)
            throws IOException {
        ((StreamResource) getFileDownloadResource()).setFilename(onDemandStreamResource.getFilename());
        return super.handleConnectorRequest(request, response, path);
    }

    /**
     * Content and file name of the download.
     */
    public interface OnDemandStreamResource extends StreamResource.StreamSource {

        String getFilename();
    }
}
