/*
 * UI-scoped entry point for the snapshot export screen, reachable at the /snapshot navigation
 * path. showView places a new SnapshotExportView in the main content each time it is shown. The
 * view calls back here for profile codes, and ExportTask calls back here to start the export.
 */
package pl.dormezo.mpp.ui.administration.snapshot;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.List;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.snapshot.SnapshotFacade;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.administration.snapshot.component.ConfigurationComponentFactory;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable("/snapshot")
public class SnapshotExportPresenter implements ShowablePresenter {

    private final GuiStorage guiStorage;
    private final SnapshotFacade hyperonSnapshot;
    private final DomainProfileService profileService;

    @Autowired
    public SnapshotExportPresenter(GuiStorage guiStorage, SnapshotFacade hyperonSnapshot, DomainProfileService profileService) {
        this.guiStorage = guiStorage;
        this.hyperonSnapshot = hyperonSnapshot;
        this.profileService = profileService;
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        final SnapshotExportView view = new SnapshotExportView(this, new ConfigurationComponentFactory());
        UIUtils.setMainContent(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return null;
    }

    Future<SnapshotExportResult> createSnapshot(SnapshotConfiguration snapshotConfiguration) {
        // Read from the calling thread; when ExportTask calls this, it has already installed the
        // captured context on its worker thread, so the export runs with the context of the user
        // who opened the dialog.
        final SecurityContext securityContext = SecurityHelper.getSecurityContext();
        // The result comes back through the returned future. JobStopper.working() is passed as the
        // stopper, and the profile code is the one held in GuiStorage at call time.
        return hyperonSnapshot.exportSnapshot(snapshotConfiguration, securityContext, getCurrentProfileCode(), JobStopper.working());
    }

    List<String> getAllProfiles() {
        return profileService.getAllProfilesCodes();
    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    public GuiStorage getGuiStorage() {
        return guiStorage;
    }
}
