/*
 * Second step of attaching elements: a multi-select dialog listing the versions of one region,
 * optionally narrowed to the versions a given parameter uses. Accepting closes the dialog and runs
 * AttachRegionProcess in a progress window. That process reads the checked rows from versionsGrid
 * and attaches the selectedIds of type objectInstance to those versions through the selection
 * service. The constructor builds the caption and the grid, so the listed versions are fixed once
 * the window is created.
 */
package pl.dormezo.mpp.ui.region.selection;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.component.dialog.AbstractProcess;
import pl.dormezo.hyperon.ui.component.dialog.ProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.converter.BooleanToYesNoStringConverter;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.util.holders.RegionVersionSelectionWindowValueHolder;

@SuppressWarnings("unchecked")
public class RegionVersionSelectionWindow extends ConfirmDialogBox {

    private static final long serialVersionUID = -4621758547370883260L;

    private static final String MESSAGE_KEY_DEFAULT = "region.version.chooseForPopup.title";
    /**
     * Caption key used when a parameter name is set: the default key plus a suffix.
     */
    private static final String MESSAGE_KEY_FROM_MASTER_PARAMETER = MESSAGE_KEY_DEFAULT + ".from.master.parameter";
    /**
     * Shared converter that renders each version's active flag as a yes/no string in the grid.
     */
    private static final transient BooleanToYesNoStringConverter BOOLEAN_CONVERTER = new BooleanToYesNoStringConverter();

    private transient RegionVersionSelectionService selectionService;
    /**
     * Kept apart from the inherited handler and given to the progress window in accept.
     */
    private transient MessageBoxResultHandler messageBoxResultHandler;
    private VerticalLayout layout;
    private Integer regionId;
    private List<Integer> selectedIds;
    private MpElementType objectInstance;
    /**
     * Kept as a field because AttachRegionProcess reads its selection after the dialog has closed.
     */
    private Grid<RegionVersionDto> versionsGrid;
    // can be specified when showing regions on the screen for given parameter name (from master parameter)
    private String parameterName;
    private String currentProfileCode;

    /**
     * Fields are assigned before createCaption and initGrid because both read parameterName and
     * regionId. layout comes from initBodyComponent and must exist before the grid is added.
     */
    public RegionVersionSelectionWindow(RegionVersionSelectionWindowValueHolder valueHolder,
                                        RegionVersionSelectionService selectionService, MessageBoxResultHandler messageBoxResultHandler, String currentProfileCode) {

        super();
        this.selectionService = selectionService;
        this.regionId = valueHolder.getRegionId();
        this.selectedIds = valueHolder.getIds();
        this.objectInstance = valueHolder.getElementType();
        this.messageBoxResultHandler = messageBoxResultHandler;
        this.parameterName = valueHolder.getParameterName();
        this.currentProfileCode = currentProfileCode;

        createCaption(valueHolder.getRegionCode());
        this.versionsGrid = initGrid();
        layout.addComponent(versionsGrid);
    }

    /**
     * Closes first, then builds the progress window. If no security context is available, only a
     * notification is shown and nothing is attached, even though the dialog is already closed.
     */
    @Override
    public void accept() {
        close();
        ProcessProgressWindow progress =
                new ProcessProgressWindow(Messages.message("region.version.selection.progress.title")).withHandler(messageBoxResultHandler);
        SecurityContext sc = SecurityHelper.getSecurityContext();
        if (sc == null) {
            Notification.show(Messages.message("common.autorization.failure"));
            return;
        }
        // AttachRegionProcess is an inner class, so it reads this window's fields when it runs.
        progress.runProgress(new AttachRegionProcess(progress, sc, UI.getCurrent()));
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setWidth(660, Sizeable.Unit.PIXELS);
        setHeight(360, Sizeable.Unit.PIXELS);
    }

    @Override
    protected Component initBodyComponent() {
        layout = new VerticalLayout();
        return layout;
    }

    /**
     * A null or blank parameterName picks the default key. The region code is passed as the
     * message argument.
     */
    private void createCaption(String regionName) {
        String messageKey;
        if (StringUtils.isNotBlank(parameterName)) {
            messageKey = MESSAGE_KEY_FROM_MASTER_PARAMETER;
        } else {
            messageKey = MESSAGE_KEY_DEFAULT;
        }
        setCaption(Messages.message(messageKey, regionName));
    }

    private Grid<RegionVersionDto> initGrid() {
        Grid<RegionVersionDto> grid = Grids.nestedHyperonMultiSelectGrid();
        grid.setSizeFull();

        List<RegionVersionDto> versions = calculateVersionsToShow();
        int howManyRecord = versions.size();
        // Visible rows are clamped to the range 1 to 8: 0 versions give 1 row, 5 give 5, and 12
        // give 8 with scrolling.
        grid.setHeightByRows(howManyRecord > 8 ? 8 : Math.max(howManyRecord, 1));

        grid.setItems(versions);
        grid.addColumn(RegionVersionDto::getNumber).setCaption(Messages.message("region.number")).setExpandRatio(0);

        grid.addColumn(RegionVersionDto::getDescription).setCaption(Messages.message("region.desc")).setSortable(false).setExpandRatio(1);

        grid.addColumn(regionVersionDto -> BOOLEAN_CONVERTER.toDto(regionVersionDto.isActive())).setCaption(Messages.message("region.active")).setExpandRatio(1);

        return grid;
    }

    private List<RegionVersionDto> calculateVersionsToShow() {
        // Disabled versions are already excluded by the service call.
        List<RegionVersionDto> allAvailableVersion = selectionService.getRegionVersionWithoutDisabled(this.regionId);

        if (StringUtils.isNotBlank(parameterName)) {
            List<RegionVersionDto> versionsForParameter = selectionService.getRegionVersionsFromParameter(parameterName);
            // retainAll keeps only versions equal, by equals, to one the parameter uses, and it
            // keeps the region list's order. It changes the list the service returned in place.
            // For example, region versions 1,2,3 and parameter versions 2,3,5 leave 2,3.
            allAvailableVersion.retainAll(versionsForParameter);
        }

        return allAvailableVersion;
    }


    class AttachRegionProcess extends AbstractProcess {

        AttachRegionProcess(ProcessProgressWindow regionDetachProgressWindow, SecurityContext sc, UI ui) {
            super(regionDetachProgressWindow, sc, ui);
        }

        @Override
        protected void preProcess() {
        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            // If no rows are checked, the list is empty and is still passed on.
            List<Integer> selectedVersionIds = getSelectedVersionIds();
            selectionService.attachElementsToVersions(objectInstance, selectedIds, selectedVersionIds, listener, currentProfileCode);

        }

        private List<Integer> getSelectedVersionIds() {
            // Maps each checked grid row to its RegionVersionDto id; order follows the grid's
            // selected set.
            return versionsGrid.getSelectedItems().stream().map(RegionVersionDto::getId)
                    .collect(Collectors.toList());
        }

        @Override
        protected void postProcess() {
        }
    }

}
