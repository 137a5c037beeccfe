/*
 * Shared base for region presenters that holds the injected region, version, access and event
 * services and implements region removal. A remove button, in a grid row or on a panel, opens a
 * confirmation dialog naming the region code. Only a confirmed answer calls remove(id), which
 * hands the deletion to the region service together with a GUIVerRemovingController. That
 * controller shows the region list once its process ends. Queries are scoped by the profile code
 * held in GuiStorage.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.ui.Button;

import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.region.RegionVersionService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

public abstract class AbstractRegionPresenter implements ShowablePresenter {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    protected RegionService regionService;

    @Autowired
    protected RegionVersionService regionVersionService;

    @Autowired
    protected AccessByProfileService accessService;

    @Autowired
    protected EventBus eventBus;

    @Autowired
    private GuiStorage guiStorage;

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Region screens leave the navigation tree where it is.
        return UpdateTreeParameters.createUnchangedPath();
    }

    List<RegionVersionDto> getRegionVersionList(Integer regionId) {
        return regionService.getRegionVersion(regionId);
    }

    Button removeGridAction(RegionDto regionDto) {
        Button remove = GridButtons.createRemoveButton();
        // The listener captures this row's code and id, so each grid button removes its own
        // region.
        remove.addClickListener(event -> remove(regionDto.getCode(), regionDto.getId()));
        remove.setDescription(Messages.message("region.remove"));
        return remove;
    }

    Button removePanelButtonAction(String code, Integer id) {
        return PanelButtons.createRemoveButtonWithShortcut(event -> remove(code, id));
    }

    private void remove(String code, Integer id) {
        // The caption is rendered as HTML, so the code is escaped first; a code such as a<b
        // appears as a&lt;b instead of being read as markup.
        ConfirmDialogBox.openConfirmWithCaptionAsHtml(Messages.message("region.deletePopup.title"),
                Messages.message("region.deletePopup.confirmationMessage", StringEscapeUtils.escapeHtml4(code)),
                350, 130, (result) -> {
                    if (result) {
                        remove(id);
                    }
                });
    }

    public void remove(Integer id) {
        log.info("removing region by id: {}", id);
        regionService.removeRegionWithAttachedElements(id, getCurrentProfileCode(),
                new GUIVerRemovingController(() ->
                        eventBus.fireEvent(Event.newShowEvent(RegionListPresenter.class))
                ));

        // Reloads the version cache once the service call returns, so cached version data is
        // rebuilt after the removal request.
        regionVersionService.reloadVersionCache();
    }

    public List<RegionDto> getRegions() {
        return regionService.getAllRegionsForCurrentProfile(getCurrentProfileCode());
    }

    public boolean isHyperonStudioModificationAndWriteAccess() {
        return accessService.containsHyperonStudioModificationAndWriteRights(getCurrentProfileCode());
    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }
}
