package pl.dormezo.hyperon.ui.component.factory;

import com.vaadin.ui.Upload;

/**
 * Factory of upload components.
 */
public final class Uploads {

    private Uploads() {
    }

    /**
     * An upload that starts as soon as a file is chosen.
     */
    public static Upload createBasicUpload() {
        Upload upload = new Upload();
        upload.setImmediateMode(true);
        upload.addStyleName("basic-upload");
        return upload;
    }
}
