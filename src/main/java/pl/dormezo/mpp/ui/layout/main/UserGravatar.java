/*
 * Supplies an Image that starts as the theme's user icon and is later switched to a Gravatar URL
 * for the given email. The URL is built on a per-instance single-thread executor. The UI is polled
 * every 500 ms until the task ends, so the change made outside a request reaches the client.
 * Polling is switched off in a finally block whether or not the URL could be built.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.timgroup.jgravatar.Gravatar;
import com.timgroup.jgravatar.GravatarDefaultImage;
import com.timgroup.jgravatar.GravatarRating;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Image;
import com.vaadin.ui.UI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.UITheme;

public class UserGravatar {

    private static final Logger log = LoggerFactory.getLogger(UserGravatar.class);

    /**
     * Each instance runs exactly one task on this executor.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Image image;
    private String email;
    private final UI ui;

    public UserGravatar(final String emailIn) {
        this.email = emailIn;
        image = new Image(null, UITheme.ICON_USER);
        // Captured here because the worker thread has no current UI, so the constructor must run
        // on a UI request thread.
        ui = UI.getCurrent();
        ui.setPollInterval(500);
        executor.submit(new DownloadGravatarTask());
        // Shutdown rejects further tasks but lets the submitted download finish, after which the
        // thread ends.
        executor.shutdown();
    }

    public Image getImage() {
        return image;
    }

    /**
     * Uses the general-audience rating and an identicon fallback for emails with no Gravatar; no
     * image size is set here.
     */
    private String getGravatar80pxUrl(final String emailIn) {
        Gravatar gravatar = new Gravatar();
        gravatar.setRating(GravatarRating.GENERAL_AUDIENCES);
        gravatar.setDefaultImage(GravatarDefaultImage.IDENTICON);
        return gravatar.getUrl(emailIn);
    }

    class DownloadGravatarTask implements Runnable {
        @Override
        public void run() {
            try {
                String gravatarUrl = getGravatar80pxUrl(email);
                log.info("gravatar url: {}", gravatarUrl);
                ExternalResource resource = new ExternalResource(gravatarUrl);
                // UI.access takes the session lock, which is required before changing a component
                // from a non-request thread.
                ui.access(() -> image.setSource(resource));
            } catch (Exception e){
                log.error(e.getMessage(), e);
            }finally {
                // A poll interval of -1 disables polling. Because it runs in finally, polling also
                // stops after a failure.
                ui.access(() -> ui.setPollInterval(-1));
            }
        }
    }
}
