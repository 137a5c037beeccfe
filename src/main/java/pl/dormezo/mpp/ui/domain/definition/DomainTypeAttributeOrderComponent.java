package pl.dormezo.mpp.ui.domain.definition;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.components.grid.GridRowDragger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.ui.Messages;

/**
 * Displays dialog for configuration of order of groups of domain type attributes and attributes within a single group.
 *
 */
class DomainTypeAttributeOrderComponent extends ConfirmDialogBox {
	private static final Logger log = LoggerFactory.getLogger(DomainTypeAttributeOrderComponent.class); // NOSONAR
	private static final long serialVersionUID = 7591337999357545262L;

	/**
	 * Keeps both the order of groups and the order of attributes within each group.
	 */
	private Map<String, List<String>> groupsAndAttributes;

	private ListDataProvider<String> groupsProvider;

	private ListDataProvider<String> attributesInGroupProvider;

	private String selectedGroup;
	
	/**
	 * Creates the component ordering groups of domain type attributes and attributes within them.
	 * @param groupsAndAttributes domain type attributes groups with attributes.
	 */
	DomainTypeAttributeOrderComponent(Map<String, List<String>> groupsAndAttributes) {
		// The map is kept by reference, so reordering attributes changes the caller's lists in
		// place, and getGroupsAndAttributes returns this same map.
		this.groupsAndAttributes = groupsAndAttributes;
		initLayout();
	}

	@Override
	protected void configureDialogBox() {
		super.configureDialogBox();
		setCaption(Messages.message("domainDefinition.dta.orderDialog.title"));
		setResizable(false);
		setWidth(600, Unit.PIXELS);
		setHeight(500, Unit.PIXELS);
	}
	
	/**
	 * Gets the ordering of groups of attributes.
	 *
	 * @return the group order
	 */
	List<String> getGroupOrder() {
		// The cast holds because the provider was built from an ArrayList. The live list returns
		// the order after dragging.
		return (List<String>) groupsProvider.getItems();
	}
	
	/**
	 * Sets the handler for the message box.
	 *
	 * @param handler the handler for ok/cancel
	 */
	@Override
	protected void setHandler(MessageBoxResultHandler handler) {
		super.setHandler(handler);
	}

	private void initLayout() {
		getLayout().setSpacing(true);
		getLayout().setSizeFull();

		addTitle();

		addGrids();
	}

	private void addGrids() {
		HorizontalLayout gridLayout = new HorizontalLayout();
		gridLayout.setSizeFull();

		gridLayout.addComponent(createGroupsGrid());

		gridLayout.addComponent(createsAttributesInGroupGrid());

		getLayout().addComponent(gridLayout);
		// Lets the grids take all height left below the title labels.
		getLayout().setExpandRatio(gridLayout, 1.0F);
		
	}

	private Grid<String> createGroupsGrid() {
		Grid<String> groupsGrid = Grids.nestedHyperonGrid();
		groupsGrid.setSizeFull();
		groupsGrid.setDataProvider(createGroupDataSource());

		// add column
		groupsGrid.addColumn((group) -> group)
				.setCaption(Messages.message("domainDefinition.dta.group")).setSortable(false);

		groupsGrid.addItemClickListener(event -> {
			updateAttributeTable(event);
			selectedGroup = event.getItem();
		});

		// enabling drag and drop
		GridRowDragger<String> groupsDragger = new GridRowDragger<>(groupsGrid);
		groupsDragger.getGridDropTarget().addGridDropListener(event ->
				buttonAccept.setEnabled(true)
		);

		return groupsGrid;
	}

	private Grid<String> createsAttributesInGroupGrid() {
		Grid<String> attributesInGroupGrid = Grids.nestedHyperonGrid();
		attributesInGroupGrid.setSizeFull();
		attributesInGroupGrid.setDataProvider(createAttributeDataSource());

		// add column
		attributesInGroupGrid.addColumn(attr -> attr )
				.setCaption(Messages.message("domainDefinition.dta.code")).setSortable(false);

		// enabling drag and drop
		GridRowDragger<String> attributesDragger = new GridRowDragger<>(attributesInGroupGrid);
		// The dragger has already reordered the provider's items when the drag ends. Clearing and
		// refilling keeps the map's list instance for the group. selectedGroup is set by the click
		// that filled this grid.
		attributesDragger.getGridDragSource().addGridDragEndListener(event -> {
			// store the new attribute order of the selected group
			List<String> attributes = groupsAndAttributes.get(selectedGroup);
			attributes.clear();
			attributes.addAll(attributesInGroupProvider.getItems());
		});

		return attributesInGroupGrid;
	}

	private ListDataProvider<String> createAttributeDataSource() {
		attributesInGroupProvider = new ListDataProvider<>(new ArrayList<>());
		return attributesInGroupProvider;
	}

	private void updateAttributeTable(Grid.ItemClick<String> event) {
		attributesInGroupProvider.getItems().clear();
		// Copied so that the provider never holds the map's own list. Otherwise the clear at the
		// top would wipe the previous group's stored order, and the drag-end listener would clear
		// the list it then copies from.
		List<String> attributesWithinGroup = new ArrayList<>(groupsAndAttributes.get(event.getItem()));
		attributesInGroupProvider.getItems().addAll(attributesWithinGroup);
		// Items were changed directly on the backing list, so the grid must be told to reload.
		attributesInGroupProvider.refreshAll();
	}

	private ListDataProvider<String> createGroupDataSource() {
		// A mutable copy of the key set, which the groups dragger reorders. The map's key order
		// itself never changes.
		List<String> uniqueGroups = new ArrayList<>(groupsAndAttributes.keySet());
		groupsProvider = new ListDataProvider<>(uniqueGroups);
		return groupsProvider;
	}

	private void addTitle() {
		// title label
		Label title = new Label(Messages.message("domainDefinition.dta.orderDialog.title.label"));
		getLayout().addComponent(title);

		Label hint = new Label(Messages.message("domainDefinition.dta.orderDialog.title.info"));
		getLayout().addComponent(hint);
	}

	public Map<String, List<String>> getGroupsAndAttributes() {
		return groupsAndAttributes;
	}
}
