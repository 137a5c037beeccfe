/*
 * Dialog in which the user picks a region version and a start time for a new schedule entry. The
 * grid and the date field are both added to the layout that initBodyComponent creates. The accept
 * button stays hidden until a version is clicked while the date field has a value. accept checks
 * the date, saves through the service, sets result and closes the window. Every close, whether
 * accepted or cancelled, passes result to the handler.
 */
package pl.dormezo.mpp.ui.region.scheduler;

import com.vaadin.shared.ui.datefield.DateTimeResolution;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringValueProvider;
import pl.dormezo.mpp.utils.DateUtil;

public class RegionVersionScheduleAddWindow extends ConfirmDialogBox implements Window.CloseListener {
    private static final long serialVersionUID = -4621758547370883260L;

    private transient RegionService service;
    private VerticalLayout layout;
    private List<RegionVersionDto> versionsToPresent;
    private DateTimeField dateTimeField;
    private Integer selectedVersion;
    private LocalDateTime minimalDateTime;
    /**
     * Stays false unless accept saves, so a cancelled dialog reports false.
     */
    private boolean result = false;
    /**
     * True when no minimal date was given; in that case the earliest-date check in accept is
     * skipped.
     */
    private boolean firstSchedule;

    RegionVersionScheduleAddWindow(RegionService service, MessageBoxResultHandler handler,
                                   List<RegionVersionDto> versionsToPresent,
                                   LocalDateTime minimalDateTime) {
        this.setCaption(Messages.message("region.schedule.selectVersionTitle"));
        this.service = service;
        this.handler = handler;
        this.versionsToPresent = versionsToPresent;
        this.minimalDateTime = setMinimalDateTime(minimalDateTime);
        this.addCloseListener(this);
        // Both helpers add components to layout, so layout must already exist. The grid is added
        // before the date field, so it appears above it.
        initGrid();
        initDateField();
        createDefaultButtons();
        // Hidden until selectVersion sees a click on a version.
        buttonAccept.setVisible(false);
    }

    private LocalDateTime setMinimalDateTime(LocalDateTime minimalDateTime) {
        LocalDateTime dateTime;
        if (Objects.isNull(minimalDateTime)) {
            dateTime = LocalDateTime.now();
            firstSchedule = true;
        } else {
            dateTime = minimalDateTime;
        }
        // One second is added, so a given 10:00:00 becomes 10:00:01. The new entry must then start
        // after the previous entry's validFrom, or a moment after now for a first schedule.
        return dateTime.plusSeconds(1);
    }

    private void initDateField() {
        dateTimeField = new DateTimeField(Messages.message("region.schedule.validFrom"));
        dateTimeField.setWidth(155, Unit.PIXELS);
        dateTimeField.setValue(minimalDateTime);
        dateTimeField.setDateFormat("yyyy-MM-dd HH:mm:ss");
        dateTimeField.setResolution(DateTimeResolution.SECOND);
        layout.addComponent(dateTimeField);
    }

    @Override
    public void accept() {
        // An empty date is always rejected. For a later schedule, a time before minimalDateTime is
        // also rejected; an equal time passes. For a first schedule any non-empty time is
        // accepted.
        if (dateTimeField.getValue() == null
            || (!firstSchedule && dateTimeField.getValue().isBefore(minimalDateTime))) {
            Notification.show(Messages.message("region.schedule.dateCannotBeEarlierThan", DateUtil.printTime(minimalDateTime)),
                Notification.Type.ERROR_MESSAGE);
            return;
        }
        // If the save throws, result stays false and the window remains open.
        saveSchedule();
        result = true;
        Notification.show(Messages.message("region.schedule.scheduleAdded"));
        this.close();
    }

    private void saveSchedule() {
        RegionVersionScheduleDto schedule = createVersionSchedule();
        service.saveSchedule(schedule);
    }

    private RegionVersionScheduleDto createVersionSchedule() {
        RegionVersionScheduleDto schedule = new RegionVersionScheduleDto();
        // Set by selectVersion; accept is only visible after a version click has stored it.
        schedule.setRegionVersionId(selectedVersion);
        schedule.setValidFrom(DateUtil.convertToDate(dateTimeField.getValue()));
        return schedule;
    }


    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        this.setWidth(555, Unit.PIXELS);
        this.setHeight(515, Unit.PIXELS);
    }

    @Override
    protected Component initBodyComponent() {
        layout = Layouts.verticalLayoutWithoutSpacing();
        return layout;
    }

    private void initGrid() {
        Grid<RegionVersionDto> grid = Grids.nestedHyperonGrid();
        grid.setWidth(100, Unit.PERCENTAGE);
        grid.setHeight(350, Unit.PIXELS);
        grid.setItems(versionsToPresent);

        grid.addColumn(RegionVersionDto::getNumber)
            .setCaption(Messages.message("region.number"))
            .setExpandRatio(2);

        grid.addColumn(RegionVersionDto::getDescription)
            .setCaption(Messages.message("region.desc"))
            .setExpandRatio(5);

        grid.addColumn(RegionVersionDto::isActive, new BooleanToYesNoStringValueProvider())
            .setCaption(Messages.message("region.active"))
            .setExpandRatio(2);

        grid.addItemClickListener(this::selectVersion);
        layout.addComponent(grid);
    }

    private void selectVersion(Grid.ItemClick<RegionVersionDto> event) {
        // Double clicks are ignored. Accept is shown only if a date is present at click time;
        // clearing the date afterwards leaves accept visible, and accept then rejects the empty
        // value.
        if (!event.getMouseEventDetails().isDoubleClick()) {
            buttonAccept.setVisible(dateTimeField.getValue() != null);
            selectedVersion = event.getItem().getId();
        }
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        // Runs on every close, including cancel, with the current result.
        if (handler != null) {
            handler.handleResult(result);
        }
    }
}
