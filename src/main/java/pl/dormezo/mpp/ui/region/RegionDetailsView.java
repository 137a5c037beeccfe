/*
 * Builds the details screen for one region: its base data as an editable form or a read-only
 * summary and, once the region has an id, a grid of its versions. The constructor picks the
 * starting mode from whether the bean has a code. addBody fills mainLayout from scratch, and
 * switchMode flips editMode, clears the layout and runs addBody again, so each mode change
 * rebuilds every component and the binder. Saving goes through the binder to the presenter. A
 * region saved for the first time is looked up again by code and handed to presenter.reload, while
 * an existing one just returns to read mode. Per-row version actions are delegated to
 * RegionDetailsViewActionCellProvider.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.data.BeanValidationBinder;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Grid;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.Sections;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.CaptionGenerator;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringValueProvider;
import pl.dormezo.mpp.utils.DateUtil;

public class RegionDetailsView extends CustomComponent {

	private static final Logger log = LoggerFactory.getLogger(RegionDetailsView.class);
	private static final long serialVersionUID = 239227882350545579L;
	private static final int EDIT_FIELDS_WIDTH = 200;
	/**
	 * Transient, so the presenter is not serialized with the component.
	 */
	private transient RegionDetailsPresenter presenter;
	/**
	 * The region on screen; it is replaced after a first save or a cancel, and in edit mode the
	 * binder writes typed values straight into it.
	 */
	private RegionDto bean;
	/**
	 * Created only by createEditForm, so save and getBean rely on the edit form having been built.
	 */
	private BeanValidationBinder<RegionDto> binder;

	private VerticalLayout mainLayout;
	private boolean editMode;
	private TextField code;
	/**
	 * The code as it was when the edit form was built, captured before the binder can change bean;
	 * cancel uses it to fetch the stored region again.
	 */
	private String originalCode;
	private Grid<RegionVersionDto> grid;

	RegionDetailsView(RegionDetailsPresenter presenter, RegionDto bean) {
		this.presenter = presenter;
		this.bean = bean;
		// A null code marks a region that has never been saved, so a new region opens straight in
		// edit mode.
		this.editMode = isBeanNewObject();
		setSizeFull();
		initLayout();
		setCompositionRoot(mainLayout);
	}

	private boolean isBeanNewObject() {
		return bean.getCode() == null;
	}

	private void initLayout() {
		setWidth(100, Sizeable.Unit.PERCENTAGE);
		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();

		addBody();
	}

	private void addBody() {
		createMainForm();
		createVersionForm();
	}

	private void createMainForm() {
		// Edit mode stacks its fields vertically; read mode uses a two-column grid that
		// createReadForm nests further layouts into.
		Layout basicDataPanel = editMode ? new VerticalLayout() : new GridLayout(2, 1);

		if (editMode) {
			createEditForm((VerticalLayout) basicDataPanel);
		}
		else createReadForm((GridLayout) basicDataPanel);

		AccordionSection section = Sections.newSectionWithBody(basicDataPanel, Messages.message("region.baseSection"));

		// Edit mode always gets Save and Cancel, while read mode gets Edit and Remove only with
		// modification and write access.
		if (editMode) {
			section.addSectionButton(createSaveBtn());
			section.addSectionButton(createCancelBtn());
		}
		else if (presenter.isHyperonStudioModificationAndWriteAccess()) {
			section.addSectionButton(createEditBtn());
			section.addSectionButton(createRemoveBtn());
		}

		mainLayout.addComponent(section);

		// A new region has no version section below it, so the base section is stretched to take
		// all the height.
		if (isBeanNewObject()) {
			basicDataPanel.setSizeFull();
			section.setSizeFull();
			section.setExpandRatio(basicDataPanel, 1f);
			mainLayout.setExpandRatio(section, 1f);
		}
	}

	private void createVersionForm() {
		// Versions belong to a stored region, so without an id neither the grid nor its section is
		// created, and grid stays null.
		if (bean.getId() == null) return;
		createVersionGrid();
		HeaderForActionCell.center(grid);

		AccordionSection section = createBackgroundLayout();
		mainLayout.addComponent(section);
		mainLayout.setExpandRatio(section, 1f);
	}

	private void createVersionGrid() {
		grid = Grids.nestedHyperonGrid();
		grid.setSizeFull();
		grid.setItems(presenter.getRegionVersionList(bean.getId()));

		grid.addColumn(RegionVersionDto::getNumber)
				.setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.number")).setId("number").setExpandRatio(1);

		grid.addColumn(RegionVersionDto::getDescription)
				.setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.desc")).setId("description").setExpandRatio(20);

		grid.addColumn(RegionVersionDto::isActive, new BooleanToYesNoStringValueProvider())
				.setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.active")).setId("active").setExpandRatio(1);

		grid.addColumn(RegionVersionDto::getCreatedDate)
				.setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.createdDate")).setId("createdDate").setExpandRatio(2);

		grid.addColumn(RegionVersionDto::getCreatedBy)
				.setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.createdBy")).setId("createdBy").setExpandRatio(5);

		// One component per row holding the action buttons; it gets a fixed width and is not
		// sortable because it holds buttons rather than values.
		grid.addComponentColumn(new RegionDetailsViewActionCellProvider(presenter, grid, bean)).setCaption("x").setId("x").setSortable(false)
				.setStyleGenerator(r -> "v-align-center").setWidth(155d);

		// Rows start ordered by version number, lowest first.
		grid.sort("number", SortDirection.ASCENDING);
	}

	private AccordionSection createBackgroundLayout() {
		VerticalLayout verticalLayout = new VerticalLayout();
		verticalLayout.setSizeFull();
		verticalLayout.addComponent(grid);
		AccordionSection section = Sections.newSectionWithBody(verticalLayout, Messages.message("region.versionSection"));
		section.setSizeFull();
		return section;
	}


	private void createReadForm(GridLayout basicDataPanel) {
		final GridLayout readLayout = new GridLayout(2, 1);
		readLayout.setMargin(true);
		final GridLayout first = new GridLayout(2, 4);
		first.setSpacing(true);
		// Read mode is entered only for a bean with a code, and this line also needs a non-null
		// id.
		createLabel(first, Messages.message("region.id"), bean.getId().toString());
		createLabel(first, Messages.message("region.code"), bean.getCode());
		createLabel(first, Messages.message("region.createdDate"), DateUtil.printTime(bean.getCreatedDate()));
		createLabel(first, Messages.message("region.createdBy"), bean.getCreatedBy());
		readLayout.addComponent(first);

		final GridLayout second = new GridLayout(2, 1);
		createTextArea(second, Messages.message("region.desc"), bean.getDescription());
		readLayout.addComponent(second);

		basicDataPanel.addComponent(readLayout);
	}

	private void createEditForm(VerticalLayout basicDataPanel) {
		binder = new BeanValidationBinder<>(RegionDto.class);
		originalCode = bean.getCode();
		// From here on, valid field values are written into bean itself, which is why cancel
		// reloads the region instead of reusing bean.
		binder.setBean(bean);

		code = new TextField(Messages.message("region.code"));
		code.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
		binder.bind(code, "code");
		basicDataPanel.addComponent(code);
		basicDataPanel.setExpandRatio(code, 0f);

		// A region the presenter reports as used keeps its code locked, with an explanatory HTML
		// label under the field.
		if (bean.getId() != null && presenter.isRegionUsed(bean.getId())) {
			code.setEnabled(false);
			basicDataPanel.addComponent(new Label(Messages.message("region.code.msg"), ContentMode.HTML));
		}

		final TextArea field = new TextArea(Messages.message("region.desc"));
		field.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
		// Thirteen rows, the same height as the read-only description in createTextArea.
		field.setRows(13);
		binder.bind(field, "description");
		basicDataPanel.addComponent(field);
		basicDataPanel.setExpandRatio(field, 1f);
	}

	private void createLabel(Layout form, String title, String readValue) {
		final Label label = new Label(title + ":");
		label.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
		form.addComponent(label);
		final Label field = new Label(readValue);
		field.setStyleName("boldLabel");
		field.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
		form.addComponent(field);
	}

	private void createTextArea(Layout form, String title, String readValue) {
		final Label label = new Label(title + ":");
		label.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
		final TextArea field = new TextArea();
		// A missing description is shown as an empty string because a Vaadin 8 TextArea rejects
		// null values.
		field.setValue(readValue != null ? readValue : "");
		field.setStyleName("boldLabel");
		field.setReadOnly(true);
		field.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
		field.setRows(13);
		form.addComponent(label);
		form.addComponent(field);
	}

	private Button createSaveBtn() {
		final Button save = PanelButtons.createDefaultSaveButton(event -> save());
		save.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
		return save;
	}

	private void save() {

		// The duplicate-code check runs before bean validation, so a taken code is reported even
		// when other fields are also invalid.
		if (repeatedCode(code.getValue())) {
			Notification.show(Messages.message("region.validation.codeIsUsed"), Notification.Type.ERROR_MESSAGE);
			return;
		}

		// Only a valid binder state reaches the presenter; otherwise the error is logged and shown
		// as a notification.
		if (binder.isValid()) {
			presenter.save(getBean());

			// The id of bean decides the path. A region without an id is fetched again by its code
			// and reloaded through the presenter, and an existing region just switches back to
			// read mode.
			if (wasSaveBrandNew()) {
				bean = presenter.findByCode(bean.getCode());
				presenter.reload(bean);
			}
			else
				switchMode();
		}
		else {
			log.error(Messages.message("common.validation.error"), binder.getValidationStatusHandler());
			Notification.show(Messages.message("common.validation.error"), Notification.Type.ERROR_MESSAGE);
		}
	}

	private boolean repeatedCode(String code) {
		RegionDto existingCode = presenter.findByCode(code);
		// A match with the same id is the region itself. Editing region 5 while keeping code "A"
		// finds region 5 and passes, but a new region (null id) typing an existing code is
		// rejected.
		return existingCode != null && !existingCode.getId().equals(bean.getId());
	}

	private RegionDto getBean() {
		return binder.getBean();
	}

	private Button createEditBtn() {
		final Button edit = PanelButtons.createDefaultEditButton(event -> switchMode());
		edit.setEnabled(hasRightsToEdit());
		return edit;
	}

	private Button createCancelBtn() {
		final Button cancel = PanelButtons.createDefaultCancelButton(event -> cancelButtonEvent());
		cancel.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
		return cancel;
	}

	private void cancelButtonEvent() {
		// For a stored region the original is fetched by the code it had before editing, since the
		// binder has already written the typed changes into bean; a new region is reloaded as it
		// is.
		if (bean.getId() != null)
			bean = presenter.findByCode(originalCode);
		presenter.reload(bean);
	}

	private Button createRemoveBtn() {
		final Button remove = presenter.removePanelButtonAction(bean.getCode(), bean.getId());

		// A button the presenter returned hidden is made visible and disabled instead of being
		// left out.
		if (!remove.isVisible()) {
			remove.setEnabled(false);
			remove.setVisible(true);
		}
		// The final enabled state depends only on write access.
		remove.setEnabled(hasRightsToEdit());

		return remove;
	}

	private void switchMode() {
		editMode = !editMode;
		// Every component is dropped and built again for the new mode, including the version grid.
		mainLayout.removeAllComponents();
		addBody();
	}

	private boolean hasRightsToEdit() {
		return presenter.isHyperonStudioModificationAndWriteAccess();
	}

	private boolean wasSaveBrandNew() {
		return bean.getId() == null;
	}

	/**
	 * Reloads the version grid from the presenter; grid exists only when the region had an id when
	 * the body was built.
	 */
	public void refresh() {
		grid.setItems(presenter.getRegionVersionList(bean.getId()));
	}
}
