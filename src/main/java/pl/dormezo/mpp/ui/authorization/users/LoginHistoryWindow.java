/*
 * Modal window listing one user's login events, newest first, in a grid with a date range filter
 * and a result filter. The grid is built first, then filled from a ListDataProvider the presenter
 * supplies for the user id. When a filter changes, filterChanged installs a predicate on the
 * provider that reads the current filter values from the grid and tests each row's date and
 * result.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.addon.daterangefield.DateRange;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Window;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import pl.dormezo.mpp.domain.LoginEvent;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.authorization.users.UserManagementPresenter.LoginDto;
import pl.dormezo.mpp.ui.component.grid.filter.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;

class LoginHistoryWindow extends Window implements FilterComponentGroup.FilterGroupListener {
	private static final long serialVersionUID = 1357979307121877205L;
	private static final String LOGIN_HISTORY_DATE_ID = "date";
	private static final String LOGIN_HISTORY_RESULT_ID = "result";
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private FilterGrid<LoginDto> grid;
	private transient UserManagementPresenter presenter;
	private ListDataProvider<LoginDto> dataProvider;

	LoginHistoryWindow(UserManagementPresenter presenter, int systemUserId, String caption) {
		super(caption);
		// presenter must be set before createLoginHistoryGrid, which asks it for the login event
		// types offered in the result filter.
		this.presenter = presenter;
		grid = createLoginHistoryGrid();
		dataProvider = presenter.getLoginEventsDataProvider(systemUserId);
		Grid<LoginDto> gridComponent = grid.getGridComponent();
		gridComponent.setDataProvider(dataProvider);

		setContent(gridComponent);
		setModal(true);
		setResizable(false);
		center();
	}

	private FilterGrid<LoginDto> createLoginHistoryGrid() {
		FilterGrid<LoginDto> filterGrid = new FilterGrid<>(this);
		Grid<LoginDto> gridComponent = filterGrid.getGridComponent();
		gridComponent.setWidth(420, Sizeable.Unit.PIXELS);
		gridComponent.setFooterVisible(false);
		gridComponent.setColumnReorderingAllowed(false);
		gridComponent.setSelectionMode(Grid.SelectionMode.NONE);
		addColumns(filterGrid);
		// Sorting by the date column compares the raw date-time values rather than the formatted
		// text, so the newest login comes first.
		gridComponent.sort(LOGIN_HISTORY_DATE_ID, SortDirection.DESCENDING);
		// The range filter yields a begin and an end date, either of which may be empty.
		FilterConfiguration.Builder dateFilterBuilder = new DateFilterConfiguration.Builder().rangeFilter(true).columnId(LOGIN_HISTORY_DATE_ID);
		FilterConfiguration.Builder comboFilterBuilder =
				new ComboBoxFilterConfiguration.Builder<LoginEvent.Type>().values(presenter.getLoginEventTypes())
						.captionGenerator(item -> item.toString()).columnId(LOGIN_HISTORY_RESULT_ID);
		filterGrid.addFilters(dateFilterBuilder.create(), comboFilterBuilder.create());
		return filterGrid;
	}

	private void addColumns(FilterGrid<LoginDto> loginHistoryGrid) {
		Grid<LoginDto> gridComponent = loginHistoryGrid.getGridComponent();
		// Each date-time is shown as text in the yyyy-MM-dd HH:mm:ss pattern; a formatter is
		// created for every cell rendered.
		gridComponent.addColumn(LoginDto::getDateTime,
				dateTime -> dateTime.format(
						DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)
				)
		).setCaption(Messages.message("settings.users.loginHistoryPopup.columnDate"))
				.setId(LOGIN_HISTORY_DATE_ID)
				.setWidth(200D);
		gridComponent.addColumn(LoginDto::getResult)
				.setCaption(Messages.message("settings.users.loginHistoryPopup.columnResult"))
				.setId(LOGIN_HISTORY_RESULT_ID);
	}

	@Override
	public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
		filter();
	}

	private void filter() {
		dataProvider.clearFilters();
		// The predicate calls matchFilter for each row, which reads the filter values from the
		// grid at evaluation time instead of capturing them here.
		dataProvider.setFilter(dto -> matchFilter(dto));
	}

	/**
	 * Starts from true and narrows with each criterion that is set; an empty begin, end or result
	 * leaves that side unchecked. Only the calendar date of a login is compared and both bounds
	 * are inclusive, so with begin and end on the same day every login from that day, 00:00
	 * through 23:59, passes.
	 */
	private boolean matchFilter(LoginDto dto) {
		boolean matchesFilter = true;
		DateRange dateFilter = grid.getFilterValue(LOGIN_HISTORY_DATE_ID);
		LoginEvent.Type resultFilter = grid.getFilterValue(LOGIN_HISTORY_RESULT_ID);
		if (dateFilter.getBeginDate() != null) {
			LocalDate beginDate = dateFilter.getBeginDate();
			LocalDate dtoLocalDate = dto.getDateTime().toLocalDate();
			matchesFilter = isEqualOrAfter(beginDate, dtoLocalDate);
		}
		if (dateFilter.getEndDate() != null) {
			LocalDate endDate = dateFilter.getEndDate();
			LocalDate dtoLocalDate = dto.getDateTime().toLocalDate();
			matchesFilter = matchesFilter && isEqualOrBefore(endDate, dtoLocalDate);
		}
		if (resultFilter != null) {
			// Result types are matched by enum identity.
			matchesFilter = matchesFilter && dto.getResult() == resultFilter;
		}

		return matchesFilter;
	}

	private boolean isEqualOrBefore(LocalDate endDate, LocalDate dtoLocalDate) {
		// Inclusive, so a login dated on endDate still passes.
		return dtoLocalDate.equals(endDate) || dtoLocalDate.isBefore(endDate);
	}

	private boolean isEqualOrAfter(LocalDate beginDate, LocalDate dtoLocalDate) {
		return dtoLocalDate.equals(beginDate) || dtoLocalDate.isAfter(beginDate);
	}
}
