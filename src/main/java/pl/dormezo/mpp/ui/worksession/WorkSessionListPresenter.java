/*
 * Drives the work session list view: it turns service headers into SessionListingDto rows, decides
 * in showView whether to create, reuse or filter the view, and navigates through the event bus.
 * Selecting a session opens its element list. Showing parameters or functions collects the codes
 * touched by the selected sessions, builds a serialized filter from them and fires a show event to
 * the parameter or function listing. The presenter is UI scoped and keeps one view in listView,
 * rebuilt only when needed.
 */
package pl.dormezo.mpp.ui.worksession;

import com.google.common.collect.Sets;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.mp.function.listing.FunctionListPresenter;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.filter.JsonFunctionUIFilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.filter.SessionFilters;
import pl.dormezo.mpp.ui.mp.parameter.listing.ParameterListPresenter;
import pl.dormezo.mpp.ui.worksession.elements.WorkSessionElementListPresenter;
import pl.dormezo.mpp.util.ui.filter.MultiCodeFilterComponent;
import pl.dormezo.mpp.util.ui.filter.ParameterFilterComponent;

@UIScope
@SpringComponent
@Navigateable("/sessions")
public class WorkSessionListPresenter implements ShowablePresenter {

    private final EventBus eventBus;
    private final WorkSessionService workSessionService;
    private final FilterSerializator filterSerializator;
    private final ParameterFilterService parameterFilterService;
    private WorkSessionsListView listView;

    /**
     * Maps every header from the service through createListingDto, keeping the service's order.
     */
    List<SessionListingDto> getSessions() {
        return workSessionService.getAllWorkSessionsHeaders().stream()
                .map(this::createListingDto)
                .collect(Collectors.toList());
    }

    private SessionListingDto createListingDto(WorkSession workSession) {
        SessionListingDto dto = new SessionListingDto();
        dto.setUserName(workSession.getUserName());
        dto.setStartDate(convertToLocalDateTime(workSession.getStartDate()));
        dto.setEndDate(convertToLocalDateTime(workSession.getEndDate()));
        dto.setId(workSession.getId());
        dto.setStatus(workSession.getStatus());
        dto.setRemote(workSession.isRemote());
        dto.setDescription(workSession.getDescription());
        return dto;
    }

    /**
     * Converts using the JVM's default time zone, so the same stored instant can show different
     * wall-clock times on servers in different zones; null dates stay null so rows without a date
     * still map.
     */
    private LocalDateTime convertToLocalDateTime(Date date) {
        return date == null ?
                null :
                LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // The checks run in this order: a ParameterFilterDto payload always wins and reuses an
        // existing view. Otherwise, a missing view or a menu click builds a fresh one, and no
        // state from the old view carries over. Any other show just refreshes the current view.
        if (parameters.getOther() instanceof ParameterFilterDto) {
            applyFilter(parameters);
        } else if (isNewOrCalledFromMenu(parameters)) {
            listView = new WorkSessionsListView(this);
        } else {
            listView.refresh();
        }
        UIUtils.setMainContent(listView);
    }

    private void applyFilter(ShowEventParameters parameters) {
        initView();
        // initView guarantees listView is non-null before the deserialized filter is applied to
        // it.
        SessionFilters filter = filterSerializator.deserializeSession(((ParameterFilterDto) parameters.getOther()).getFilter());
        listView.updateFilters(filter);
    }

    private void initView() {
        if (listView == null) {
            listView = new WorkSessionsListView(this);
        }
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Showing sessions never changes the navigation tree path.
        return UpdateTreeParameters.createUnchangedPath();
    }


    void itemSelected(int sessionId) {
        // The session is loaded by id here, and the full object, not the id, is the payload of the
        // show event.
        eventBus.fireEvent(Event.newShowEvent(WorkSessionElementListPresenter.class,
                workSessionService.get(sessionId)));
    }

    private boolean isNewOrCalledFromMenu(ShowEventParameters parameters) {
        return listView == null || parameters.isFireFromMenu();
    }

    List<SessionListingDto> getWorkSessionsHeadersBy(String code, List<MpElementType> types, List<MpOperation> operations) {
        return workSessionService.getWorkSessionsHeadersBy(code, types, operations).stream()
                .map(this::createListingDto)
                .collect(Collectors.toList());
    }

    void showParameters(Set<SessionListingDto> selectedSessions) {
        // Only codes of PARAMETER elements are gathered; the selected rows contribute their ids
        // only.
        Map<String, List<Integer>> paramsCodes = workSessionService.findCodesInSessions(getSelectedSessionsIds(selectedSessions), MpElementType.PARAMETER);
        // With no codes found, no filter is built and no navigation happens; the user only sees a
        // notification.
        if (paramsCodes.isEmpty()) {
            Notification.show(Messages.message("workSession.noParameters"));
            return;
        }
        eventBus.fireEvent(Event.newShowEvent(ParameterListPresenter.class, createParameterFilter(paramsCodes)));
    }

    private List<Integer> getSelectedSessionsIds(Set<SessionListingDto> selectedSessions) {
        return selectedSessions.stream()
                .map(SessionListingDto::getId)
                .collect(Collectors.toList());
    }

    private ParameterFilterDto createParameterFilter(Map<String, List<Integer>> codesAndSessions) {
        ParameterFilterDto filterDto = new ParameterFilterDto();
        filterDto.setSource(this);
        String filter = getFilterValue(codesAndSessions);
        filterDto.setFilter(filter);
        return filterDto;
    }

    private String getFilterValue(Map<String, List<Integer>> codesAndSessions) {
        // The serialized filter has an empty value, four empty ParameterFilterComponents and a
        // multi-code component built from the map keys. For example, a map with keys A and B
        // yields a code component holding A and B. The whole map goes along as well.
        return filterSerializator.serialize(
                "",
                new ParameterFilterComponent(),
                new ParameterFilterComponent(),
                new ParameterFilterComponent(),
                new ParameterFilterComponent(),
                new MultiCodeFilterComponent(Sets.newHashSet(codesAndSessions.keySet()), null),
                codesAndSessions);
    }

    /**
     * Mirrors showParameters for FUNCTION elements, but builds the filter through the function
     * serializer's builder and navigates to the function listing.
     */
    void showFunctions(Set<SessionListingDto> selectedSessions) {
        Map<String, List<Integer>> codes = workSessionService.findCodesInSessions(getSelectedSessionsIds(selectedSessions), MpElementType.FUNCTION);
        if (codes.isEmpty()) {
            Notification.show(Messages.message("workSession.noFunctions"));
            return;
        }
        ParameterFilterDto filterDto = new ParameterFilterDto();
        filterDto.setSource(this);
        String filter = filterSerializator.serializeFunction(new JsonFunctionUIFilterSerializator.Builder()
                .withValue("")
                .withCodes(new pl.dormezo.mpp.ui.filter.component.MultiCodeFilterComponent(Sets.newHashSet(codes.keySet()), null))
                .withCodesAndSessions(codes));
        filterDto.setFilter(filter);
        eventBus.fireEvent(Event.newShowEvent(FunctionListPresenter.class, filterDto));
    }

    String serialize(SessionFilter sessionFilter) {
        return filterSerializator.serialize(sessionFilter);
    }

    Collection<WorkSessionStatus> getStatuses() {
        // The returned list is fixed-size and lists every WorkSessionStatus constant in
        // declaration order.
        return Arrays.asList(WorkSessionStatus.values());
    }

    public WorkSessionListPresenter(EventBus eventBus, WorkSessionService workSessionService, FilterSerializator filterSerializator, ParameterFilterService parameterFilterService) {
        this.eventBus = eventBus;
        this.workSessionService = workSessionService;
        this.filterSerializator = filterSerializator;
        this.parameterFilterService = parameterFilterService;
    }

    /**
     * Exposes the filter service to the view; the presenter itself does not call it.
     */
    public ParameterFilterService getParameterFilterService() {
        return parameterFilterService;
    }

    @Data
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.PACKAGE)
    static class SessionListingDto implements Serializable {

        private static final long serialVersionUID = 5190056960471424690L;
        private int id;
        /**
         * The two dates are transient, so Java serialization drops them and a deserialized row has
         * null dates. Lombok's generated equals and hashCode also skip transient fields, which
         * matters because selected rows are held in a Set.
         */
        private transient LocalDateTime startDate;
        private transient LocalDateTime endDate;
        private WorkSessionStatus status;
        private String userName;
        private String description;
        private boolean remote;
    }

}
